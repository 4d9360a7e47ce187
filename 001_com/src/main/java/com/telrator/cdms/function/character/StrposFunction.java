/*
 * Returns the 1-based position of the second argument within the first, or 0 if it is absent, with
 * null when any parameter is null. The argument order is the reverse of the position function in
 * this package.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class StrposFunction extends AbstractFunction implements FunctionConstants {
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.StrposFunction");

    public StrposFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
            throws FunctionException {
        // verify the values are non-null. If any are null, then return null.
        for (int ndx = 0; ndx < paramCols.length; ndx++) {
            // Every entry of paramCols is checked, not only the first two; outValue is set to null
            // only here, and otherwise setInteger writes the result.
            if (values[paramCols[ndx]].isNull()) {
                outValue.setNull();
                return;
            }
        }

        Value param0 = values[paramCols[0]];
        Value param1 = values[paramCols[1]];

        String string1 = param0.toString();
        String string2 = param1.toString();
        if (qec.getQueryMetaInfo().enableExecEnvCaseSensitivityForCharFunctions()
                && !qec.getQueryMetaInfo().isComparisonsCaseSensitive()) {
            string1 = string1.toLowerCase();
            string2 = string2.toLowerCase();
        }
        // strpos("hello", "lo") gives 3 + 1 = 4, and an empty second argument gives 0 + 1 = 1.
        int startIndex = string1.indexOf(string2) + 1;

        outValue.setInteger(startIndex, false);

    }
}
