/*
 * Server action that sends back its required message attribute as an information entry with code
 * 9901094, placing the optional prefix in front when one is given.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.List;

public class EchoAction
extends AbstractServerAction
{
	private static final String NAME = "Echo";

	private static final String ATTR_MESSAGE = "message";
	private static final String ATTR_PREFIX = "prefix";

	public EchoAction()
	{
		super(NAME);
	}

	@Override
	protected AttributeDefList createAttributeDefs()
	{
		final AttributeDefList defs = new AttributeDefList();
		AttributeDef def;
		// required
		def = new AttributeDef(ATTR_MESSAGE, 9, 2, getAnnotation(NAME+"."+ATTR_MESSAGE));
		def.setRequired( Boolean.TRUE);
		defs.add(def);
		// optional
		def = new AttributeDef(ATTR_PREFIX, 9, 2, getAnnotation(NAME+"."+ATTR_PREFIX));
		def.setRequired(Boolean.FALSE);
		defs.add(def);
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
		// Read straight from attrs, since neither attribute declares a default; prefix may be
		// absent.
		final String message = (String)attrs.getValue(ATTR_MESSAGE);
		final String prefix = (String)attrs.getValue(ATTR_PREFIX);
		String formattedMessage;
		// Example: message "hi" with prefix "test" gives "test: hi"; with no prefix the result is
		// just "hi".
		if (prefix == null)
			formattedMessage = message;
		else
			formattedMessage = prefix + ": " + message;

		final MessageEntry entry = new MessageEntry("9901094", "Information", formattedMessage, null);
		messages.add(entry);
	}

	@Override
	public int requiredRight()
	{
		return 0;
	}
}
