/*
 * Computes VARIANCE as the sample variance of the parent class, except that a single value gives 0
 * instead of null.
 */
package com.telrator.cdms.function.aggregate;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class VarianceFunction extends VarianceSampFunction implements FunctionConstants {

    // the constructor
    public VarianceFunction(int identifier) {
        super(identifier);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    // executes an aggregate VARIANCE function
    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
            throws FunctionException {
        super.compute(values, paramCols, outValue, qec);
        // count stays 1 after one value, even when later rows are null, so those calls also output
        // 0.
        if (count == 1)
            outValue.setDouble(0);
    }
}
