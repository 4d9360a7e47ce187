/*
 * Evaluates a regex search as a boolean: compute takes the subject from the first parameter and
 * the pattern from the second, and evaluate reports whether any part of the subject matches. The
 * compiled Pattern and its source text stay on the instance, so consecutive calls with the same
 * regex skip recompiling.
 */
package com.telrator.cdms.function.hive;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implement HQL regex function- otherwise known as 
 *  matcher = pattern.matcher("foobar");
 *  matcher.find();
 * 
 * This implementation uses Java's regex.
 *
 */
public class RegexpFunction extends AbstractFunction 
{
    private String lastRegex = new String();
    private Pattern p = null;

    public RegexpFunction(int identifier)
    {
        super(identifier);
    }

    private boolean evaluate(String s, String regex)
    {
        // An empty regex yields false without compiling, so the cached pattern is left as it was.
        if (regex.isEmpty())
        {
            return false;
        }

        // Recompile only when the regex differs from the previous call
        if (!regex.equals(lastRegex) || (p==null))
        {
            lastRegex = regex;
            p = Pattern.compile(regex.toString());
        }
        
        Matcher m = p.matcher(s.toString());
        // find(0) resets the matcher and scans from index 0 for any match, not a whole-string
        // match: subject "foobar" with regex "oba" gives true.
        return m.find(0);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue,QueryExecutionContext qec) throws FunctionException 
    {
        // NULL is set first so a NULL subject or pattern returns NULL rather than false.
        outValue.setNull();
        
        Value param0 = values[paramCols[0]];
        Value param1 = values[paramCols[1]];
        
        if (param0.isNull() || param1.isNull()) {
            return;
        }
        outValue.setBoolean(evaluate(param0.toString(), param1.toString()));
    }
}
