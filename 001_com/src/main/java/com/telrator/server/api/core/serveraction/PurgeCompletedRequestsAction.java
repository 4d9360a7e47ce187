/*
 * Takes no attributes; asks the RequestManager provider instance to purge all dead requests and
 * then appends a fixed confirmation MessageEntry. The confirmation is added only after
 * purgeAllDeadRequests returns, so an exception there leaves the message list untouched.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;

import java.util.List;

public class PurgeCompletedRequestsAction
    extends AbstractServerAction 
{
    private static final String NAME = "PurgeCompletedRequests";

    public PurgeCompletedRequestsAction() {
        super(NAME);
    }

    @Override
    protected AttributeDefList createAttributeDefs() {
        return new AttributeDefList();
    }

    @Override
    protected void doServerAction(TransactionContext tcontext, Request request,
                                  AttributeList attrs, List<MessageEntry> messages) throws Exception {
        // The manager is looked up through its Provider on every call rather than held in a field.
        RequestManager manager =
            RequestManager.Provider.getInstance();
        manager.purgeAllDeadRequests();

        MessageEntry entry = new MessageEntry("9901131", NAME, "Old completed requests cleared", null);
        messages.add(entry);
    }

    @Override
    public int requiredRight() {
        return 512;
    }
}
