/*
 * Contract the server calls to run a Java built-in procedure. Stateful implementations are cloned
 * per lookup by the factory and also receive initialize, cancel and close calls.
 */
package com.telrator.server.api;

import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

public interface BuiltInProcedure
{

    int invoke(Request request, TransactionContext tcontext,
               Value[] inputParameters, Value[] outputValues);

    BuiltInProcedureInfo getBuiltInProcedureInfo();

    boolean isStateful();

    boolean isTransactionCached();

    // Methods that may only be called on stateful procedures.

    void cancel();
    void close();
    void initialize();
    Object clone();

}
