/*
 * Server action with no attributes that flushes the cache of the repository obtained from the
 * RepositoryManager provider, then reports success with code 9901131.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.List;

public class ClearRepositoryCacheAction
extends AbstractServerAction
{
	private static final String NAME = "ClearRepositoryCache";

    public ClearRepositoryCacheAction()
    {
    	super(NAME);
    }

	@Override
	protected AttributeDefList createAttributeDefs()
	{
		// An empty list, not null, so validation is handed to AttributeDefList.validate with
		// nothing declared.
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
		final RepositoryManager rm = RepositoryManager.Provider.getInstance();

		rm.getRepository().flushCache();

		// report success to the client
		final MessageEntry entry = new MessageEntry("9901131", NAME, "Repository cache cleared", null);
		// The success entry uses the action name as its type and the shared success code 9901131.
		messages.add(entry);
	}

	@Override
	public int requiredRight()
	{
		return 512;
	}
}
