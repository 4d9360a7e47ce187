/*
 * Verifies the caller's session, then calls FileRegenerator.regenerateFiles with false and appends
 * a "files regenerated" MessageEntry once both steps succeed.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.config.FileRegenerator;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.List;

public class RegenerateFilesAction
    extends AbstractServerAction
{
    private static final String NAME = "RegenerateFiles";

    public RegenerateFilesAction() {
        super(NAME);
    }

    @Override
    protected AttributeDefList createAttributeDefs() {
        return new AttributeDefList();
    }

    @Override
    protected void doServerAction(TransactionContext tcontext, Request request,
                                  AttributeList attrs, List<MessageEntry> messages) throws Exception {
        // This runs before regeneration, so if verifySession throws, no files are regenerated and
        // no message is added.
        ServerApi.verifySession(tcontext);

        // The false argument is passed as is, and tcontext is not handed to the regenerator.
        FileRegenerator.regenerateFiles(false);

        MessageEntry entry = new MessageEntry("9901131", NAME, "files regenerated", null);
        messages.add(entry);
    }

    @Override
    public int requiredRight() {
        return 128;
    }
}
