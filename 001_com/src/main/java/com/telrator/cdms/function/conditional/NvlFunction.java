/*
 * Two-argument null fallback on the Oracle-style base: returns the second argument when the first
 * is null, otherwise the first.
 */
package com.telrator.cdms.function.conditional;

import com.telrator.cdms.function.AbstractOracleFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class NvlFunction extends AbstractOracleFunction implements FunctionConstants{
    private static Logger logger = Logger.getLogger(NvlFunction.class.getName());
    public NvlFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue,
            QueryExecutionContext qec) throws FunctionException {
        Value left=values[paramCols[0]];
        Value right=values[paramCols[1]];

        nullifyEmptyString(values);

        // The right side is copied as is, so when both arguments are null the result is null.
        if (left.isNull()){
            outValue.copyFrom(right);
        }
        else{
            outValue.copyFrom(left);
        }
    }
}
