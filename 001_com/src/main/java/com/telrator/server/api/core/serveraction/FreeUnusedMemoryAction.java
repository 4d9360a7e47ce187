/*
 * Defines a parameterless server action that calls StatusReporter.logStatus with true and then
 * appends one MessageEntry carrying the fixed text "All unused memory freed" to the caller's
 * message list.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.services.StatusReporter;

import java.util.List;

public class FreeUnusedMemoryAction
	extends AbstractServerAction
{
	private static final String NAME = "FreeUnusedMemory";

	public FreeUnusedMemoryAction() {
		super(NAME);
	}

	@Override
	protected AttributeDefList createAttributeDefs() {
		return new AttributeDefList();
	}

	@Override
	protected void doServerAction(TransactionContext tcontext, Request request,
								  AttributeList attrs, List<MessageEntry> messages) throws Exception {
		// The message is added only after this call returns; if it throws, the exception
		// propagates and no message is produced.
		StatusReporter.logStatus(true);

		MessageEntry entry = new MessageEntry("9901131", NAME, "All unused memory freed", null);
		messages.add(entry);
	}

	@Override
	public int requiredRight() {
		return 0; //TODO: more appropriate right?
	}
}
