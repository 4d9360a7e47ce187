/*
 * Returns the field at a 1-based index after splitting the first argument on the second. The
 * result is null when any argument is null or when the index passes the last field, and an index
 * below 1 throws. The loop cuts fields left to right with indexOf and stops at the requested index
 * or after the last field.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class SplitPartFunction extends AbstractFunction {
    public SplitPartFunction(int id) { super(id); }

    public void compute(Value[] args, int[] argIndexes, Value output, QueryExecutionContext qec) throws FunctionException {
        output.setNull();
        Value stringValue = args[argIndexes[0]];
        Value delimiterValue = args[argIndexes[1]];
        Value indexValue = args[argIndexes[2]];
        if (stringValue.isNull() || delimiterValue.isNull() || indexValue.isNull()) {
            return;
        }
        String string = stringValue.toString();
        // The whole delimiter string separates fields and empty fields are kept. So "a,,b" split
        // on "," gives "" at index 2.
        String delimiter = delimiterValue.toString();
        int start = 0;
        int index = 1;
        String s;
        // Checked before the loop, so an index of 0 or below never scans the string.
        if (indexValue.getLong() < 1) {
            throw new FunctionException(3952062, new Object[] { stringValue, delimiterValue, indexValue });
        }
        while (true) {
            // An empty delimiter never matches, so the whole string is the only field: index 1
            // returns it and any higher index returns null.
            int end = delimiter.isEmpty() ? -1 : string.indexOf(delimiter, start);
            s = end < 0 ? string.substring(start) : string.substring(start, end);
            // index numbers the field just cut, so "a,b,c" with index 3 passes fields 1 and 2 and
            // returns "c".
            if (index++ == indexValue.getLong()) {
                output.setString(s);
                break;
            }
            // No further delimiter means the last field has just been checked, so a larger index
            // leaves the output null.
            if (end < 0) {
                break;
            }
            // Skips the full delimiter length, so with "::" the next field starts two characters
            // past the match.
            start = end + delimiter.length();
        }
    }


}
