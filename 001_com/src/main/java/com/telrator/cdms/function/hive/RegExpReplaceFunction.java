/*
 * Replaces every match of a regex in the input with a replacement string, caching the compiled
 * pattern and the last replacement on the instance. The replacement goes through
 * Matcher.appendReplacement, so $n refers to a captured group and a backslash escapes the next
 * character. A null argument gives a null result.
 */
package com.telrator.cdms.function.hive;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExpReplaceFunction extends AbstractFunction {
    /**
     * The initial empty strings combine with the p == null test so that the first call always
     * compiles, even for an empty regex.
     */
    private String lastRegex = new String();
    private Pattern p = null;

    private String lastReplacement = new String();
    private String replacementString = "";

    public RegExpReplaceFunction(int identifier) {
        super(identifier);
    }

    public String evaluate(String s, String regex, String replacement) {
        if (!regex.equals(lastRegex) || p == null) {
            lastRegex = regex;
            p = Pattern.compile(regex.toString());
        }

        Matcher m = p.matcher(s.toString());
        if (!replacement.equals(lastReplacement)) {
            lastReplacement = replacement;
            replacementString = replacement.toString();
        }

        StringBuffer sb = new StringBuffer();
        // Each match is replaced in order, then appendTail copies the rest, e.g. "a1b22" with
        // "\d+" and "#" gives "a#b#".
        while (m.find()) {
            m.appendReplacement(sb, replacementString);
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();

        Value param0 = values[paramCols[0]];
        Value param1 = values[paramCols[1]];
        // All three columns are read at once, so this function always needs exactly the input, the
        // regex and the replacement.
        Value param2 = values[paramCols[2]];
        if (!param0.isNull() && !param1.isNull() && !param2.isNull()) {
            outValue.setString(evaluate(param0.toString(), param1.toString(), param2.toString()));
        }
    }

}
