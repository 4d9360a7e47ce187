package com.telrator.server.dbchannel;

import com.telrator.common.logging.Logger;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.TransactionContext;

/**
 * Internal helper record class for managing the ref count mechanisms
 * for atomic commit transactions initiated through a
 * statement/procedure request created from the auto commit.
 */
public class TransactionContextRef {
    private TransactionContext tcontext;
    private ProcedureRequest procRequest;
    /**
     * Starts at 1 for the creating request; every incrRefCount must be matched by exactly one
     * decrRefCountForCommit.
     */
    private int refCount;
    /**
     * This is the close status used when the last reference is released; 7 turns the final commit
     * into a rollback.
     */
    private int status;

    private static final Logger logger = Logger.getLogger(TransactionContextRef.class);

    public TransactionContextRef(TransactionContext tcontext, ProcedureRequest procRequest) {
        this.tcontext = tcontext;
        this.procRequest = procRequest;
        this.refCount = 1;
    }

    public void incrRefCount() {
        this.refCount++;
    }

    /**
      * Decrement the ref count for the TransactionContext that was created
      * for auto commit processing associated with a statement/procedure
      * request.  If all the references to that auto commit have been closed
      * then close the corresponding statement/procedure request and commit
      * the changes, or roll them back if the status is 7.
      */
    public void decrRefCountForCommit(int closeStatus) {
        this.refCount--;

        // once status 7 is recorded it is kept
        if (this.status != closeStatus && this.status != 7)
            this.status = closeStatus;

        // Only the release that brings the count to exactly zero acts. The request is closed
        // first, then the transaction is finished, and a failure to close is logged without
        // stopping the commit or rollback.
        if (this.refCount == 0) {
            if (this.procRequest != null) {
                try {
                    this.procRequest.close(this.status);
                } catch (Exception ex) {
                    logger.log("Error closing request during auto commit", ex);
                }
            }
            if (this.tcontext != null) {
                if (this.status == 7)
                    this.tcontext.rollback();
                else
                    this.tcontext.commit();
            }
        }
    }

    TransactionContext getTransactionContext() {
        return this.tcontext;
    }
}
