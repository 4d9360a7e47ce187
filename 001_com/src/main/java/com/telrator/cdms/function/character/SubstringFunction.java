/*
 * Returns the part of the first argument that starts at a 1-based position and spans an optional
 * length; a start before 1 counts positions that lie ahead of the first character. Out-of-range
 * requests give the empty string, and a negative length throws an IllegalArgumentException.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class SubstringFunction extends AbstractFunction implements FunctionConstants {
    @SuppressWarnings("unused")
    private static Logger logger = Logger.getLogger(SubstringFunction.class.getName());

    public SubstringFunction(int identifier) {
        super(identifier);
    }

    @SuppressWarnings("boxing")
    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
            throws FunctionException {
        outValue.setNull();

        Value param0 = values[paramCols[0]];
        Value param1 = values[paramCols[1]];
        Value param2 = paramCols.length == 3 ? values[paramCols[2]] : null;

        // param2 is the object held in values, so the zero is written into the caller's array
        // entry itself.
        if (param2 != null && param2.getDataType().getBaseType() == 265 && param2.isNull()) {
            param2.setLong(0); // treat null like zero
        }

        // An argument of base type 266 gives null, and this is checked before the null tests.
        if (param0.getDataType().getBaseType() == 266
                || param1.getDataType().getBaseType() == 266
                    || (param2 != null && param2.getDataType().getBaseType() == 266)) {
            return;
        }

        if (param0.isNull() || param1.isNull()) {
            return;
        }

        String input = param0.toString();
        int inputLen = input.length();
        long begin = param1.getLong() - 1; // conform to Java
        long len;
        if (param2 != null && !param2.isNull()) {
            len = param2.getLong();
        } else {
            // Without a length the end lies past the input: for ("hello", -1), begin is -2 and len
            // is 6 + 1 = 7, so totalLen 5 returns all of "hello".
            len = inputLen + 1;
            if (param1.getLong() < 0) {
                // The source string is counted from the end, so we need to add more to the length.
                len += Math.abs(param1.getLong());
            }
        }

        long totalLen = begin + len;
        if (len > 0 && begin > 0 && totalLen < 0) {  // guard against overflow
            totalLen = Long.MAX_VALUE;
        }
        // A negative length, as in ("hello", 2, -1), gives totalLen 0, which is less than begin 1.
        if (totalLen < begin) {
            // a negative length is an error
            String msg = "Data exception-substring error: invalid 2nd argument (" + param1.getLong()
                    + ") and 3rd argument (" + (param2 == null ? null : param2.getLong()) + ")";
            throw new IllegalArgumentException(msg);
        }

        // ("hello", 2, 3) gives begin 1 and totalLen 4, so substring(1, 4) is "ell"; ("hello", -1,
        // 4) gives totalLen 2 with begin clamped to 0, so "he"; a start past the end, as in
        // ("hello", 7, 2), gives the empty string.
        if (begin <= inputLen && totalLen >= 1) {

            // clamp negative start indices to the beginning of the input
            begin = Math.max(begin, 0);
            // From here len holds the end index, capped at the input length, rather than a length.
            len = Math.min(totalLen, inputLen);

            String newValue = input.substring((int) begin, (int) len);
            if (!input.equals(newValue)) {
                StringBuffer buf = new StringBuffer();
                buf.append(newValue);
                outValue.setString(buf.toString());
            } else {
                outValue.setString(input);
            }
        } else {
            outValue.setString(""); // an out-of-range request yields the empty string
        }

    }
}
