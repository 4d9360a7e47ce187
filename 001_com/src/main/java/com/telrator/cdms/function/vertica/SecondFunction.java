/*
 * Extracts the seconds field of the argument, choosing the path by base type. Types 262 and 268
 * read getSeconds directly, and 272 does the same but negates the result for a negative value.
 * Type 267 parses its text with DateFunctionUtil.extractTimePart and throws if no part is found. A
 * null argument or any other base type leaves the output null.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.date.DateFunctionUtil;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class SecondFunction extends AbstractFunction {
    public SecondFunction(int id) { super(id); }

    public void compute(Value[] args, int[] argIndexes, Value output, QueryExecutionContext qec) throws FunctionException {
        output.setNull();
        Value arg = args[argIndexes[0]];
        if (arg.isNull()) return;

        // Stays 1 except for a negative base-type-272 value, where a getSeconds result of 15
        // becomes -15.
        int sign = 1;
        int seconds;
        switch (arg.getBaseType()) {
        case 262:
        case 268:
            break;
        case 267:
            // parse the seconds part out of the text form
            String date = arg.toString();
            Integer sec = DateFunctionUtil.extractTimePart(date, 13);
            if (sec != null) {
                output.setInteger(sec, false);
            } else {
                throw new FunctionException(3953124, new Object[] {"SECOND",date});
            }
            // Returns here so the shared getSeconds path below is skipped for parsed text.
            return;
        case 272:
            if (arg.isNegative()) {
                sign = -1;
            }
            break;
        // Any unlisted base type returns with the null set at the start.
        default: return;
        }
        seconds = arg.getSeconds();
        seconds = seconds * sign;
        output.setLong(seconds);
    }
}
