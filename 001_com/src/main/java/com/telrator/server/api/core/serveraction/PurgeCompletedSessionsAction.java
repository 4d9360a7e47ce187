/*
 * Takes no attributes; gets the SessionManager from its Provider, calls purgeCompletedSessions and
 * then appends a fixed confirmation MessageEntry. Like the request and transaction purges, it
 * requires right value 512.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.SessionManager;

import java.util.List;

public class PurgeCompletedSessionsAction
    extends AbstractServerAction 
{
    private static final String NAME = "PurgeCompletedSessions";

    public PurgeCompletedSessionsAction() {
        super(NAME);
    }

    @Override
    protected AttributeDefList createAttributeDefs() {
        return new AttributeDefList();
    }

    @Override
    protected void doServerAction(TransactionContext tcontext, Request request,
                                  AttributeList attrs, List<MessageEntry> messages) throws Exception {
        
        SessionManager sessManager =
            SessionManager.Provider.getInstance();
        // If the purge throws, the exception propagates out of doServerAction and the confirmation
        // below is never added; the manager is fetched fresh on each call.
        sessManager.purgeCompletedSessions();

        MessageEntry entry = new MessageEntry("9901131", NAME, "Old completed sessions cleared", null);
        messages.add(entry);
    }

    @Override
    public int requiredRight() {
        return 512;
    }
}
