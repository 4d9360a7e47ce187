package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.StringTokenizer;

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
        // StringTokenizer treats every delimiter character as a separate delimiter and skips empty
        // fields. So "a,,b" split on "," gives "b" at index 2.
        StringTokenizer tok = new StringTokenizer(string, delimiterValue.toString());
        int index = 1;
        String s;
        // Indexes are 1-based. An index below 1 throws before scanning, and one past the last
        // field leaves null.
        if (indexValue.getLong() < 1) {
            throw new FunctionException(3952062, new Object[] { stringValue, delimiterValue, indexValue });
        }
        while (tok.hasMoreTokens()) {
            s = tok.nextToken();
            if (index++ == indexValue.getLong()) {
                output.setString(s);
                break;
            }
        }
    }


}
