/*
 * Operations run on a transaction's work units; compensateTransaction deserializes logged ones and
 * calls compensate.
 */
package com.telrator.server.request;

public interface TransactionWorkUnit {


    public void commit(TransactionContext tcontext);

    public void rollback(TransactionContext tcontext);

    public boolean canCompensate(TransactionContext tcontext);

    public void compensate(TransactionContext tcontext);


}
