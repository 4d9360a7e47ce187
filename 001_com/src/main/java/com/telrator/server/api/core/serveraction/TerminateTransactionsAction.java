/*
 * Rolls back active transactions by id. The active transactions are copied once into a map keyed
 * by transaction id. Every requested id is checked against that map, and only then is each found
 * transaction rolled back. A transaction whose session user matches the caller needs nothing more;
 * any other triggers an effective-right check for 512. A reply message is added after the
 * rollbacks.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.ApiException;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.security.AuthorizationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TerminateTransactionsAction extends AbstractServerAction
{
    private static final String NAME = "TerminateTransactions";
    private static final String ATTR_TRANSACTION_IDS = "transactionIds";

    private static final AuthorizationManager azm =
        AuthorizationManager.Provider.getInstance();

    public TerminateTransactionsAction()
    {
        super(NAME);
    }

    protected AttributeDefList createAttributeDefs()
    {
        AttributeDefList defs = new AttributeDefList();
        AttributeDef delayDef = new AttributeDef(ATTR_TRANSACTION_IDS, 27,
            2, getAnnotation(NAME + "." + ATTR_TRANSACTION_IDS));
        delayDef.setRequired(true);
        defs.add(delayDef);
        return defs;
    }

    protected void doServerAction(final TransactionContext tcontext, final Request request, final AttributeList attrs,
                                  final List<MessageEntry> messages) throws Exception
    {
        long[] transactionIds = (long[])getAttributeValue(attrs, ATTR_TRANSACTION_IDS);
        // A null array gives a NotFound error naming transactionIds, before the active list is
        // read.
        if (transactionIds == null) {
            throw new ApiException("NotFound", 9901056,
                new Object[] { ATTR_TRANSACTION_IDS });
        }

        List<TransactionContext> transactions = TransactionManager.getActiveTransactions();
        // One snapshot feeds both loops, so each id resolves to the same transaction in the check
        // and in the rollback; ids absent from it are skipped in both.
        Map<Long, TransactionContext> transactionMap = new HashMap<Long, TransactionContext>();
        for (TransactionContext transaction : transactions) {
            transactionMap.put(transaction.getId(), transaction);
        }

        // Verify user permission to terminate all transactions
        IdentityService iservice = IdentityService.Provider.getInstance();
        int user = iservice.getUserIdInContext();
        for (long transactionId : transactionIds) {
            TransactionContext transaction = transactionMap.get(transactionId);
            // we only allow users to terminate their own transactions without a permission
            if (transaction != null && transaction.getSession().getUserId() != user) {
                // The check uses the repository connection of tcontext, the transaction running
                // this action, not that of the transaction being inspected. It can run once per
                // foreign id; for example, three ids owned by others give three checks.
                azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 512);
            }
        }

        // Roll back the transactions
        for (long transactionId : transactionIds) {
            TransactionContext transaction = transactionMap.get(transactionId);
            if (transaction != null) {
                transaction.rollback();
            }
        }

        // reply message
        MessageEntry entry = new MessageEntry("9901131", NAME, "Transaction(s) rolled back", null);
        messages.add(entry);
    }

    public int requiredRight()
    {
        return 512;
    }
}
