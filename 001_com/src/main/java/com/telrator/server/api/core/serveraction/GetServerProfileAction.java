/*
 * Takes no attributes, reads ServerProfile.getProfileString and returns it as the text of one
 * MessageEntry; the action requires right value 256.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.request.Request;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.request.TransactionContext;

import java.util.List;

public class GetServerProfileAction
extends AbstractServerAction
{
	private static final String NAME = "GetServerProfile";

	public GetServerProfileAction() {
		super(NAME);
	}

	@Override
	protected AttributeDefList createAttributeDefs() {
		return new AttributeDefList();
	}

	@Override
	protected void doServerAction(TransactionContext tcontext, Request request,
								  AttributeList attrs, List<MessageEntry> messages) throws Exception {

		//TODO: restrict permission to view this profile?

		String info = ServerProfile.getProfileString();
		// The profile string is passed through unchanged as the message text. The message code is
		// the same one the other actions here use; only the source name and the text differ.
		MessageEntry entry = new MessageEntry("9901131", NAME, info, null);
		messages.add(entry);
	}

	@Override
	public int requiredRight() {
		return 256;
	}
}
