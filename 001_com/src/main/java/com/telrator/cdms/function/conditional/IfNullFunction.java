/*
 * Two-argument null fallback: returns the first argument unless it is null, otherwise the second.
 */
package com.telrator.cdms.function.conditional;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class IfNullFunction extends AbstractFunction implements FunctionConstants{
    private static Logger logger = Logger.getLogger(IfNullFunction.class.getName());

    public IfNullFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue,
            QueryExecutionContext qec) throws FunctionException {
        Value left=values[paramCols[0]];
        Value right=values[paramCols[1]];

        // The right side is copied as is, so a null right gives a null result.
        outValue.copyFrom(!left.isNull() ? left : right);
    }
}
