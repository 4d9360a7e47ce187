/*
 * Replaces every occurrence of the second argument in the first with the third through
 * StringUtil.replaceAll, and returns null if any argument is null. Whether matching ignores case
 * comes straight from the query's comparison setting, without the execution-environment flag that
 * the position, trim and translate functions here also check.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.StringUtil;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class ReplaceFunction extends AbstractFunction implements FunctionConstants {
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.ReplaceFunction");

    public ReplaceFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
            throws FunctionException {
        outValue.setNull();

        Value param0 = values[paramCols[0]];
        Value param1 = values[paramCols[1]];
        Value param2 = values[paramCols[2]];

        if (param0.isNull() || param1.isNull() || param2.isNull()) {
            return;
        }

        outValue.setString(StringUtil.replaceAll(param0.toString(), param1.toString(), param2.toString(), qec
                .getQueryMetaInfo().isComparisonsCaseSensitive(), false));
    }
}
