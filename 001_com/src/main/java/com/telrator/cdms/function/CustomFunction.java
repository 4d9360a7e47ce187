/*
 * Runs a repository procedure as a scalar function. init looks the procedure up through the
 * transaction's repository connection and builds a reusable input value array. Each compute call
 * then opens a procedure request, copies the arguments into that array, invokes the procedure, and
 * copies the first output value into the result. init must run before compute, because compute
 * reads both fields that init sets.
 */
package com.telrator.cdms.function;

import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.repository.Procedure;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.Request;

/**
 * Atomic custom functions
 * 
 */
public class CustomFunction extends AbstractFunction implements FunctionConstants
{
    static private Logger logger = Logger.getLogger(CustomFunction.class.getName());
    private int functionRepoId;
    private Procedure proc;
    /**
     * Input buffer sized from the procedure's input signature; compute overwrites it on every call
     * instead of allocating new values.
     */
    private Value[] inValues;

    public CustomFunction(int identifier, int functionRepoId)
    {
        super(identifier);
        this.functionRepoId = functionRepoId;
    }

    /**
     * The copy carries only the two identifiers, so it has no procedure or buffer and needs its
     * own init before compute.
     */
    public Object clone()
    {
        return new CustomFunction(this.id, this.functionRepoId);
    }

    /**
     * Initialization on the first usage after the engine started.
     * 
     * @param qec
     */
    public void init(QueryExecutionContext qec)
    {
        proc = (Procedure) qec.getTransactionContext().getRepositoryConnection().getResource(functionRepoId);
        inValues = proc.getSignatureDataType().getInputType().createValueArray();
    }

    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
        throws FunctionException
    {
        if (logger.isDebug()) {
            logger.debug("Execute function '" + proc.getName() + "'");
        }

        RequestManager reqManager = RequestManager.Provider.getInstance();
        // A new request is created for every call, with no authorization check.
        ProcedureRequest func = reqManager.createProcedureRequestNoAuthCheck(qec.getRequest(),
            qec.getTransactionContext(), Integer.MIN_VALUE, proc.getPath(), proc);
        try {
            // Copies by position from values[0] onward, one entry per signature input, so values
            // must hold at least inValues.length entries.
            for (int i=0; i<inValues.length; i++)
                inValues[i].copyFrom(values[i]);
            func.invoke(inValues);
            Value[] outputValues = func.getOutputValues();
            // Only the first output value becomes the function result.
            outValue.copyFrom(outputValues[0]);
            // 6: normal close
            func.close(Request.REQUEST_STATUS_SUCCESS);
        } catch (RuntimeException e) {
            // 7: close after an error
            func.close(Request.REQUEST_STATUS_FAILED);
            // Rethrown after closing with failed status, so the request is closed on both the
            // success path and the error path.
            throw e;
        }
    }
}
