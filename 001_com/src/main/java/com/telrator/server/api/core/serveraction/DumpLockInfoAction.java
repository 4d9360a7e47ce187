/*
 * Server action with no attributes that returns the text from RWLock.getLockInfo as one message,
 * with code 9901131 and the action name as its type. The name carries the unsupported-action
 * prefix.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.RWLock;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.List;

public class DumpLockInfoAction
extends AbstractServerAction 
{
    private static final String NAME = ServerApi.UNSUPPORTED_ACTION_PREFIX + "DumpLockInfo";

	public DumpLockInfoAction()
	{
		super(NAME);
	}

	@Override
	protected AttributeDefList createAttributeDefs()
	{
        final AttributeDefList defs = new AttributeDefList();
        
        return defs;
	}

	@Override
	protected void doServerAction(
			final TransactionContext tcontext,
			final Request request,
			final AttributeList attrs,
			final List<MessageEntry> messages)
	throws Exception
	{
        // The lock report becomes the message text as is, with no further formatting.
        String info = RWLock.getLockInfo();
        
        MessageEntry entry = new MessageEntry("9901131", NAME, info, null);
        messages.add(entry);
	}

	@Override
	public int requiredRight()
	{
		return 256;
	}
}
