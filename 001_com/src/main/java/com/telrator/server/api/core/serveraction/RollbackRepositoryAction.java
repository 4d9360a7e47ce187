/*
 * Calls rollbackRepositoryVersion on the repository from the RepositoryManager provider and then
 * asks ServerApi.shutdown to stop the server, logging each step at info level. It takes no
 * attributes, since createAttributeDefs returns null, and adds no MessageEntry.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.logging.Logger;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.List;

public class RollbackRepositoryAction 
    extends AbstractServerAction 
{
    private static final String NAME =
        "RollbackRepository";
    
    private static final Logger logger =
        Logger.getLogger(RollbackRepositoryAction.class);
    
    public RollbackRepositoryAction() {
        super(NAME);
    }
    
    @Override
    protected AttributeDefList createAttributeDefs() {
        return null;
    }

    @Override
    protected void doServerAction(TransactionContext tcontext, 
        Request request, AttributeList attrs, List<MessageEntry> messages) 
        throws Exception 
    {
        logger.info("Requesting repository rollback");
        RepositoryManager repoManager =
            RepositoryManager.Provider.getInstance();
        // Shutdown is requested only if this returns normally; if it throws, the exception
        // propagates and shutdown is not called.
        repoManager.getRepository().rollbackRepositoryVersion();
        logger.info("Shutting down server");
        // Both numeric arguments are passed as 0L, together with the caller's transaction context
        // and request.
        ServerApi.shutdown(tcontext, 0L, 0L, request);
    }

    @Override
    public int requiredRight() {
        return 640;
    }

}
