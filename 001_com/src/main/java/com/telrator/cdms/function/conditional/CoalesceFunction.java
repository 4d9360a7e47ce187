/*
 * Returns the first non-null argument, scanning left to right, or null when every argument is null
 * or there are none.
 */
package com.telrator.cdms.function.conditional;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class CoalesceFunction extends AbstractFunction{
    public CoalesceFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue,
            QueryExecutionContext qec) throws FunctionException {
        // Stays null if the loop finds nothing.
        outValue.setNull();
        for (int i=0; i<paramCols.length; i++){
            Value inValue =values[paramCols[i]];
            if (!inValue.isNull()){
                // The break stops at the first hit, e.g. (null, 5, 7) gives 5 and 7 is never
                // looked at.
                outValue.copyFrom(inValue);
                break;
            }
        }
    }
}
