/*
 * Server action with no attributes that resets ServerProfile and then adds a "reset" message with
 * code 9901131.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.request.Request;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.request.TransactionContext;

import java.util.List;

public class ClearServerProfileAction extends AbstractServerAction
{

    private static final String NAME = "ClearServerProfile";

    public ClearServerProfileAction()
    {
        super(NAME);
    }

	@Override
	protected AttributeDefList createAttributeDefs()
	{
		// An empty list rather than null, so validation goes through AttributeDefList.validate.
		return new AttributeDefList();
	}

	@Override
	protected void doServerAction(
			final TransactionContext tcontext,
			final Request request,
			final AttributeList attrs,
			final List<MessageEntry> messages)
	throws Exception
	{
		// reset is called on the ServerProfile class itself, not on anything taken from this
		// request's context.
		ServerProfile.reset();
		final MessageEntry entry = new MessageEntry("9901131", NAME, "reset", null);
		messages.add(entry);
	}

	@Override
	public int requiredRight()
	{
		return 512;
	}
}
