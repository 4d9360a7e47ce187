/*
 * Verifies the caller's session, then resets the system namespace inside a separate transaction
 * created on the request's session. The reset is committed on success. Any exception is logged and
 * rethrown. The finally block rolls back the sibling transaction whenever it is not finished. No
 * MessageEntry is added.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.logging.Logger;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;

import java.util.List;

public class ResetSystemNamespaceAction
    extends AbstractServerAction {

    private static final String NAME = "ResetSystemNamespace";
    
    private static final Logger logger =
        Logger.getLogger(ResetSystemNamespaceAction.class);

    public ResetSystemNamespaceAction() {
        super(NAME);
    }

    @Override
    protected AttributeDefList createAttributeDefs() {
        // Returns null rather than an empty AttributeDefList, unlike the parameterless actions
        // that build an empty list.
        return null;
    }
    
    @Override
    protected void doServerAction(TransactionContext tcontext,
                                  Request request,
                                  AttributeList attrs,
                                  List<MessageEntry> messages)
        throws Exception 
    {
        ServerApi.verifySession(tcontext);

        // The reset runs in this new transaction rather than in tcontext; its numeric arguments
        // are passed as given.
        TransactionContext siblingContext =
            TransactionManager.createTransaction(request.getSession(), 
            1, 0);
        // This call sits outside the try, so if it throws, the rollback in the finally block is
        // not reached.
        siblingContext.getRepositoryConnection();

        try {
            ResourceApi.resetSystemNamespace(siblingContext);
            siblingContext.commit();
        }
        catch (Exception e) {
            logger.log("Error resetting system namespace.", e);
            throw e;
        }
        finally {
            if (!siblingContext.isFinished()) {
                logger.log("Error resetting system namespace: Transaction not finished, rollback initiated.");
                siblingContext.rollback();
            }
        }
    }

   @Override
    public int requiredRight() {
        return 8;
    }

}
