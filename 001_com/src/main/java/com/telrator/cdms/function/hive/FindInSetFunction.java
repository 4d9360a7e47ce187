/*
 * Returns the 1-based position of the first argument in the comma-separated list held by the
 * second, or 0 when it is absent. Either argument being null gives a null result.
 */
package com.telrator.cdms.function.hive;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class FindInSetFunction extends AbstractFunction {

    public FindInSetFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();

        Value param0 = values[paramCols[0]];
        Value param1 = values[paramCols[1]];
        if (!param0.isNull() && !param1.isNull()) {
            // The result is preset to 0 so that a loop that finds nothing leaves "not found".
            outValue.setInteger(0, false);

            // Matching is exact and case-sensitive, e.g. "b" in "a,b,c" gives 2. split drops
            // trailing empty entries, so "a,b," has two entries.
            String[] set = param1.toString().split(",");
            for (int i = 0; i < set.length; i++) {
                if (set[i].equals(param0.toString())) {
                    outValue.setInteger(i + 1, false);
                    return;
                }
            }
        }
    }
}
