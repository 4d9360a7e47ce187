/*
 * Returns a timestamp built from the start time of the current request held in the query execution
 * context, ignoring every argument.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.sql.Timestamp;

public class StmtTimestampFunction extends AbstractFunction {
    public StmtTimestampFunction(int id) { super(id); }

    public void compute(Value[] args, int[] argIndexes, Value output, QueryExecutionContext qec) throws FunctionException {
        output.setNull();
        // The value comes from the request, not from the clock at the time of this call.
        output.setTimestamp(new Timestamp(qec.getRequest().getStartTime()));
    }
}
