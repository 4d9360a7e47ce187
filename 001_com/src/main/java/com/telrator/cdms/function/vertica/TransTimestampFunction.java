package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.sql.Timestamp;

/**
 * Returns the timestamp at which the current transaction started, as a TIMESTAMP.
 * <p>
 * <b>Signature:</b> <code>TRANSACTION_TIMESTAMP()</code><br>
 * <b>Returns:</b> <code>TIMESTAMP</code><br>
 * <b>Category:</b> Date & Time<br>
 */
public class TransTimestampFunction extends AbstractFunction {

    public TransTimestampFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] argumentIndices, Value result, QueryExecutionContext context) throws FunctionException {
        result.setNull();
        // The function takes no arguments. The value comes from the transaction context, and the
        // Timestamp constructor reads it as milliseconds since the epoch.
        Timestamp ts = new Timestamp(context.getTransactionContext().getStartTime());
        result.setTimestamp(ts);
    }

}
