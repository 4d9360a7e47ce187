/*
 * Returns the 1-based position of the first argument inside the second, or 0 when it does not
 * occur; a null argument gives null.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class PositionFunction extends AbstractFunction {

    public PositionFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
            throws FunctionException {
        outValue.setNull();

        Value param0 = values[paramCols[0]];
        Value param1 = values[paramCols[1]];
        if (param0.isNull() || param1.isNull()) {
            return;
        }

        String arg1 = param0.toString();

        // An empty search string yields 1 without reading the second argument.
        if (arg1.length() == 0) {
            outValue.setLong(1);
        } else {
            String arg2 = param1.toString();
            // Both strings are lowercased only when the execution-environment flag is on and
            // comparisons ignore case.
            if (qec.getQueryMetaInfo().enableExecEnvCaseSensitivityForCharFunctions()
                    && !qec.getQueryMetaInfo().isComparisonsCaseSensitive()) {
                arg1 = arg1.toLowerCase();
                arg2 = arg2.toLowerCase();
            }
            // indexOf returns -1 when the text is absent, so adding 1 gives 0; for example "lo" in
            // "hello" gives 3 + 1 = 4.
            outValue.setLong(arg2.indexOf(arg1) + 1);
        }

    }
}
