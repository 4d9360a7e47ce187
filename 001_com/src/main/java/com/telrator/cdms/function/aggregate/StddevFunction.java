/*
 * Computes STDDEV as the square root of the result of the VARIANCE parent class, so it keeps that
 * class's handling of nulls, of the single-value case (0) and of overflow errors.
 */
package com.telrator.cdms.function.aggregate;

import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class StddevFunction extends VarianceFunction {

    // the constructor
    public StddevFunction(int identifier) {
        super(identifier);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    // executes an aggregate STDDEV function
    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
            throws FunctionException {
        super.compute(values, paramCols, outValue, qec);
        // A null output (no values yet) stays null instead of taking a root.
        if (!outValue.isNull())
            outValue.setDouble(Math.sqrt(outValue.getDouble()));
    }
}
