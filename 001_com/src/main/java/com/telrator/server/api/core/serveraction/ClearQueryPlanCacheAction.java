/*
 * Server action with no attributes. It flushes the query engine's plan cache, then its
 * prepared-statement cache, then the script engine's script cache, and adds no message on success.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.qe.QueryEngine;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptEngine;

import java.util.List;

public class ClearQueryPlanCacheAction extends AbstractServerAction
{
	private static final String NAME = "ClearQueryPlanCache";

	public ClearQueryPlanCacheAction()
	{
		super(NAME);
	}

	@Override
	protected AttributeDefList createAttributeDefs()
	{
		// Null rather than an empty list: validateAttributes then rejects any supplied attribute.
		// Because null is not cached, getAttributeDefs calls this method again each time.
		return null; // no attributes
	}

	@Override
	protected void doServerAction(
			final TransactionContext tcontext,
			final Request request,
			final AttributeList attrs,
			final List<MessageEntry> messages)
	throws Exception
	{
		QueryEngine.getInstance().flushQueryPlanCache();

		QueryEngine.getInstance().flushPreparedStatementCache();

		ScriptEngine.getInstance().flushScriptCache();
	}

	@Override
	public int requiredRight()
	{
		return 512;
	}

}
