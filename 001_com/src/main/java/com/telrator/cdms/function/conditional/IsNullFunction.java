/*
 * Returns the first non-null argument, left to right, or null if none; same scan as
 * CoalesceFunction but on the Oracle-style base.
 */
package com.telrator.cdms.function.conditional;

import com.telrator.cdms.function.AbstractOracleFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class IsNullFunction extends AbstractOracleFunction implements FunctionConstants{
    public IsNullFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue,
            QueryExecutionContext qec) throws FunctionException {
        // Preset so that an all-null or empty argument list yields null.
        outValue.setNull();
        for (int i=0; i<paramCols.length; i++){
            Value inValue =values[paramCols[i]];
            if (!inValue.isNull()){
                outValue.copyFrom(inValue);
                // Returns at the first non-null value, so later arguments are never read.
                return;
            }
        }
    }
}
