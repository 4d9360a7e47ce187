/*
 * Returns the text captured by one group of the first regex match in a string, using group 1
 * unless a third argument gives the index. The compiled pattern is cached on the instance with its
 * source and recompiled only when the regex text changes. No match gives an empty string, while a
 * null input or regex gives a null result.
 */
package com.telrator.cdms.function.hive;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExpExtractFunction extends AbstractFunction {
    private String lastRegex = null;
    private Pattern p = null;

    public RegExpExtractFunction(int identifier) {
        super(identifier);
    }

    private String evaluate(String s, String regex, Integer extractIndex) {
        // The p == null test forces compilation on the first call, whatever the regex is.
        if (!regex.equals(lastRegex) || p == null) {
            lastRegex = regex;
            p = Pattern.compile(regex);
        }

        Matcher m = p.matcher(s);
        if (m.find()) {
            MatchResult mr = m.toMatchResult();
            // Example: "foo123" with "([a-z]+)(\d+)" and index 2 gives "123". A group that did not
            // take part in the match yields null, and an index beyond the group count throws
            // IndexOutOfBoundsException.
            return mr.group(extractIndex);
        }
        return "";
    }

    private String evaluate(String s, String regex) {
        return evaluate(s, regex, 1);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();

        Value param0 = values[paramCols[0]];
        Value param1 = values[paramCols[1]];
        if (!param0.isNull() && !param1.isNull()) {
            // Any argument count other than two or three leaves the result null.
            switch (paramCols.length) {
                case 2:
                    outValue.setString(evaluate(param0.toString(), param1.toString()));
                    break;

                case 3:
                    outValue.setString(evaluate(param0.toString(), param1.toString(), values[paramCols[2]].getInteger()));
                    break;

                default:
                    // do nothing
                    break;

            }
        }
    }

}
