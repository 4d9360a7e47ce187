/*
 * Stands in for a procedure call whose outputs the transaction has already cached, so invoking it
 * does no work of its own: invoke hands this request and its inputs to the TransactionContext, and
 * the outputs are held through setOutputValues. Once an underlying ProcedureRequest is attached,
 * the reporting methods (row count, source code, stats, child requests, request type) defer to it
 * and fall back to this request's own data while it is null. The first flag decides whether this
 * request reports the underlying request's stats and children as its own. Cancel and close pass
 * through to every cursor-valued output before finishing.
 */
package com.telrator.server.request;

import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryStats;
import com.telrator.server.repository.Procedure;

import java.util.List;

/**
 * This class represents a procedure whose outputs have been cached by a transaction.
 */
public class TransactionCachedProcedureRequest extends AbstractProcedureRequest {
    /**
     * The request whose cached results this one reuses; null until set, and each method that reads
     * it checks for null first.
     */
    private ProcedureRequest underlyingRequest;
    private Value [] outValues;
    /**
     * When true, stats and child requests come from the underlying request; when false,
     * getRequestType tags the type as coming from the cache.
     */
    private boolean first;

    /**
     * Note this request is never initialized, since it never does any work.
     * @param parentRequest
     * @param tcontext
     * @param dataSourceId
     * @param isInternal
     * @param procedurePath
     * @param procedure
     */
    public TransactionCachedProcedureRequest(Request parentRequest, TransactionContext tcontext, int dataSourceId, boolean isInternal, Path procedurePath, Procedure procedure) {
        super(parentRequest, tcontext, dataSourceId, isInternal, procedurePath, procedure);
    }

    public ProcedureRequest getUnderlyingProcedureRequest() {
        return underlyingRequest;
    }

    public void setUnderlyingProcedureRequest(ProcedureRequest req) {
        this.underlyingRequest = req;
    }

    public boolean isFirst() {
        return first;
    }

    public void setIsFirst(boolean first) {
        this.first = first;
    }

    /** @see Request#invoke(Value[]) */
    public void invoke(Value [] inputParams) {
        try {
            prepareInvoke(inputParams);

            // Looks the results up for these inputs instead of executing the procedure.
            tcontext.getTransactionCachedProcedureResults(this, inputParams);

            setStatus(4);
        } catch (RuntimeException e) {
            // The exception is stored before closing, and the same object is rethrown, so the
            // caller sees the original error after the request is already closed as failed.
            this.exception = e;
            internalClose(REQUEST_STATUS_FAILED);
            throw(this.exception);
        }
    }

    public Value [] getOutputValues() {
        return outValues;
    }

    public void setOutputValues(Value [] outValues) {
        this.outValues = outValues;
    }

    /**
     * @see Request#getNumRowsAffected()
     */
    public int getNumRowsAffected() {
        // Returns -1 when no underlying request is attached.
        if (underlyingRequest == null) return(-1);
        return(underlyingRequest.getNumRowsAffected());
    }

    /**
     * @see Request#cancel()
     */
    public void cancel() {
        try {
            if (outValues != null) {
                for (int i = 0; i<outValues.length; i++) {
                    // 4097 is the base type of cursor-valued outputs
                    if (outValues[i] != null && outValues[i].getBaseType() == 4097) {
                        outValues[i].getTableCursorFactory().cancel();
                    }
                }
            }
        } finally {
            // Runs in finally so the cancel is finished even if cancelling one output cursor
            // throws.
            finishCancel();
        }
    }

    /**
     * @see Request#close(int)
     */
    public void close(int newStatus) {
        // The check and set of status 5 happen under the lock so only one caller goes on to
        // internalClose; a second close returns at once.
        synchronized(this) {
            if (isClosed() || getStatus() == 5) return;
            setStatus(5);
        }
        internalClose(newStatus);
    }

    /**
     * Also called directly from the failure path in invoke, which bypasses the guard in close.
     */
    private void internalClose(int newStatus) {
        setStatus(5);

        if (outValues != null) {
            for (int i = 0; i<outValues.length; i++) {
                if (outValues[i] != null && outValues[i].getBaseType() == 4097) {
                    outValues[i].getTableCursorFactory().close();
                }
            }
        }

        if (underlyingRequest != null) {
            // Copies the underlying request's environment into this one before finishing, so
            // values it set remain visible after close.
            getEnvironment().copyFrom(underlyingRequest.getEnvironment());
        }

        finishClose(newStatus);
    }

    /**
     * Returns the underlying request's source code if one exists, otherwise our own source code.
     * @return String
     */
    public String getSourceCode() {
        if (underlyingRequest == null) return(super.getSourceCode());
        else return(underlyingRequest.getSourceCode());
    }

    public QueryStats getQueryStats() {
        if (underlyingRequest != null && isFirst()) {
            return(new QueryStats(underlyingRequest));
        }
        return new QueryStats(this);
    }

    public List<RequestInfo> getChildRequests() {
        if (underlyingRequest != null && isFirst()) {
            return(underlyingRequest.getChildRequests());
        }
        return(null);
    }

    public String getRequestType() {
        if (underlyingRequest == null) return("Cached procedure that has not been invoked yet.");
        String str = underlyingRequest.getRequestType();
        // For example, an underlying type "Call" becomes "Call (from transaction cache)" when this
        // is not the first request.
        if (isFirst()) return(str);
        else return(str + " (from transaction cache)");
    }
}
