/*
 * Runs a procedure request by calling invokeTest or invoke on the given inputs. When discardResult
 * is set, run reads the outputs itself, reads every row of each qualifying cursor output, and then
 * closes the request as succeeded or failed. Otherwise the request is left open for its results to
 * be read elsewhere.
 */
package com.telrator.server.api.core.execute;

import com.telrator.common.logging.Logger;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;

public class InvokerRunnable extends CompositeRunnable {
    static Logger logger = Logger.getLogger(InvokerRunnable.class);
    ProcedureRequest request;
    Value[] inputs;
    int uid;
    private boolean testReturnType;
    private boolean discardResult;
    
    public InvokerRunnable(ProcedureRequest request, Value[] inputs, int uid, boolean testReturnType, boolean discardResult)
    {
        // The name passed to the base class includes the request id; uid is passed to the base
        // class and also kept here.
        super("API Invoker for Request " + request.getRequestId(), uid);
        this.request = request;
        this.inputs = inputs;
        this.uid = uid;
        this.testReturnType = testReturnType;
        this.discardResult = discardResult;
    }
    
    @Override
    public void run()
    {
        if (this.testReturnType) {
            this.request.invokeTest(inputs);
        }
        else {
            this.request.invoke(inputs);
        }
        if (discardResult) {
            Throwable exception = null;
            try {
                Value[] outValues;
                try {
                    outValues = request.getOutputValues();
                } catch (Throwable t) {
                    exception = t;
                    // If the outputs cannot be read, the return still passes through the finally
                    // block, which closes the request as failed.
                    return;
                }
                for (int i = 0; i < outValues.length; i++) {
                    // Because && binds tighter than ||, every output of base type 4097 is drained,
                    // while base type 4098 is drained only with subtype 4225 or 4229; all other
                    // outputs are skipped.
                    if (!(outValues[i].getBaseType() == 4097 || outValues[i].getBaseType() == 4098
                            && (outValues[i].getSubType() == 4225 || outValues[i].getSubType() == 4229))) {
                        continue;
                    }
                    // Drain the cursor so the results are consumed
                    TableCursor tc = outValues[i].getTableCursor();
                    Value[] row = tc.createValueArray();
                    try {
                        while(tc.next(row));
                    } catch (Throwable t) {
                        // A failure while draining is recorded rather than rethrown, and later
                        // outputs are still drained; the request then closes as failed.
                        exception = t;
                    }
                }
            } finally {
                if (exception == null) {
                    request.close(Request.REQUEST_STATUS_SUCCESS);
                } else {
                    request.close(Request.REQUEST_STATUS_FAILED);
                }
            }
        }
    }
}
