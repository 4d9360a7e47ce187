/*
 * Right-pads the first argument to a target length taken from the second, using the optional third
 * argument as the pad string or a single space by default. The length is converted according to
 * its base type and clamped to the output type's maximum length. The padded text is then cut to
 * exactly that length, which also shortens inputs longer than the target.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractOracleFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;

public class RpadFunction extends AbstractOracleFunction implements FunctionConstants {
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.RpadFunction");

    public RpadFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
            throws FunctionException {
        outValue.setNull();
        // Runs before the null checks, so those checks see any change nullifyEmptyString makes to
        // values.
        nullifyEmptyString(values);

        Value param0 = values[paramCols[0]];
        Value param1 = values[paramCols[1]];
        if (param0.isNull() || param1.isNull()) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        String padding = " ";

        if (paramCols.length == 3) {
            Value param2 = values[paramCols[2]];
            // A null pad string gives null, just as a null input or length does.
            if (param2.isNull()) {
                return;
            }

            padding = param2.toString();
        }

        sb.append(param0.toString());

        // Apply the standard rules for numeric conversion to the length of the resulting string.
        int targetLength = 0;
        // A base type not listed leaves targetLength at 0, which ends in substring(0, 0) and so
        // the empty string.
        switch (param1.getBaseType()) {
        case 263:
            // Values above LpadFunction.MAX_INT_AS_DECIMAL clamp to Integer.MAX_VALUE, negatives
            // become -1, and the rest round half up, so 4.5 becomes 5.
            BigDecimal bd = param1.getBigDecimal();
            targetLength = bd.compareTo(LpadFunction.MAX_INT_AS_DECIMAL) > 0 ? Integer.MAX_VALUE
                    : bd.compareTo(BigDecimal.valueOf(0)) < 0 ? -1 : bd.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            break;
        case 264:
            targetLength = Math.round(param1.getFloat()); // float and double will be rounded for specified length
            break;
        case 265:
            // Longs outside the int range clamp to Integer.MAX_VALUE above and -1 below; negatives
            // within range stay negative and also give the empty string.
            targetLength = param1.getLong() > Integer.MAX_VALUE ? Integer.MAX_VALUE
                    : param1.getLong() < Integer.MIN_VALUE ? -1 : param1.getInteger();
            break;
        }

        if (targetLength < 0) {
            // A negative target length yields an empty string.
            outValue.setString("");
            return;
        }

        // Truncate anything longer than the output type.
        targetLength = Math.min(targetLength, ((PrimitiveDataType) outValue.getDataType()).getMaxLength());

        int lengthDiff = targetLength - sb.length();

        // Compute a padding string that will be at least the size of the difference.
        int padTimes = lengthDiff / padding.length();
        // padTimes rounds up: "ab" padded to 7 with "xyz" has lengthDiff 5, and 5 / 3 = 1 with
        // remainder 2 gives 2 copies, so "abxyzxyz" is cut to "abxyzxy". When the input is already
        // longer, lengthDiff is negative, the loop does not run, and substring trims the input.
        if (lengthDiff % (padding.length()) != 0) {
            padTimes++;
        }

        for (int i = 0; i < padTimes; i++) {
            sb.append(padding);
        }

        if (targetLength == sb.length()) {
            outValue.setString(sb.toString());
        } else {
            outValue.setString(sb.substring(0, targetLength));
        }
    }
}
