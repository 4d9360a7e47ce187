/*
 * Returns the rightmost N characters of the first argument's string form, where N is the second
 * argument read as an integer. A null in either argument gives null, and an N longer than the
 * string returns the whole string. A negative N throws a FunctionException.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class RightFunction extends AbstractFunction {
    public RightFunction(int id) { super(id); }

    public void compute(Value[] args, int[] argIndexes, Value output, QueryExecutionContext qec) throws FunctionException {
        // Set first so both early returns on null input leave a null result.
        output.setNull();
        Value rightValue = args[argIndexes[0]];
        if (rightValue.isNull()) return;

        Value leftValue = args[argIndexes[1]];
        if (leftValue.isNull()) return;

        String right = rightValue.toString();
        int left = leftValue.getInteger();
        // For "abc" with 5, the whole string "abc" is returned before the negative check runs.
        if (left > right.length()) {
            output.setString(right); return;
        }
        if (left < 0) {
            throw new FunctionException(3952061, new Object[] { rightValue, leftValue });
        }
        // For "hello" with 3 the substring runs from 5 - 3 = 2 to 5, giving "llo"; 0 gives an
        // empty string.
        output.setString(new StringBuilder(right.substring(right.length() - leftValue.getInteger(), right.length())).toString());
    }
}
