/*
 * Reverses the string form of its single argument, returning NULL for a NULL input.
 */
package com.telrator.cdms.function.hive;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class ReverseFunction extends AbstractFunction 
{
    public ReverseFunction(int identifier)
    {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue,QueryExecutionContext qec) throws FunctionException 
    {
        outValue.setNull();

        Value param0 = values[paramCols[0]];
        if (param0.isNull()) {
            return;
        }

        StringBuilder input = new StringBuilder(param0.toString());
        // StringBuilder.reverse keeps surrogate pairs in order, so "abc" becomes "cba" and a
        // character outside the Basic Multilingual Plane stays intact.
        input.reverse();
        outValue.setString(input.toString());
    }
}
