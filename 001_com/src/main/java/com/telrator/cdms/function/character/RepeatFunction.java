/*
 * Repeats the first argument's string as many times as the second argument's numeric value, capped
 * at the output type's maximum length. The switch only checks that the second argument's base type
 * is accepted, and the count itself is then read with getDouble.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class RepeatFunction extends AbstractFunction implements FunctionConstants {
    @SuppressWarnings("unused")
    private static Logger logger = Logger.getLogger(RepeatFunction.class.getName());

    public RepeatFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
            throws FunctionException {
        outValue.setNull();

        Value param0 = values[paramCols[0]];
        Value param1 = values[paramCols[1]];

        double repeatCount = 0.0;

        if (param0.isNull() || param1.isNull()) {
            return;
        }

        String input = param0.toString();

        // check the 2nd arg type if it can be converted to a number
        switch (param1.getBaseType()) {
        // Base types 263, 264 and 265 pass without a check; 267 must parse as a double, and any
        // other base type throws an IllegalArgumentException with the same message.
        case 263:
        case 264:
        case 265:
            break;
        case 267:
            try {
                repeatCount = Double.parseDouble(param1.toString());
            }
            catch (NumberFormatException ex) {
                String msg = "Invalid 2nd argument: \"" + param1.toString() + "\" could not be converted to a number.";
                throw new IllegalArgumentException(msg);
            }
            break;
        default:
            String msg = "Invalid 2nd argument: \"" + param1.toString() + "\" could not be converted to a number.";
            throw new IllegalArgumentException(msg);
        }

        repeatCount = param1.getDouble();

        // Truncate anything longer than the output type.
        int maxLength = ((PrimitiveDataType) outValue.getDataType()).getMaxLength();

        StringBuffer repeatString = new StringBuffer();
        // An empty input, or a count of zero or less, gives the empty string, not null.
        if (input.length() > 0) {
            // The loop stops once the buffer reaches maxLength, and a fractional count adds one
            // more copy: "ab" with a count of 2.5 is appended at i = 0, 1 and 2, because 2 < 2.5.
            for (int i = 0; i < repeatCount && repeatString.length() < maxLength; i++) {
                repeatString.append(input);
            }
            // The last copy can run past the limit; with maxLength 5 the "ababab" above is cut to
            // "ababa".
            if (repeatString.length() > maxLength) {
                repeatString.setLength(Math.max(maxLength, 0));
            }
        }

        outValue.setString(repeatString.toString());

    }
}
