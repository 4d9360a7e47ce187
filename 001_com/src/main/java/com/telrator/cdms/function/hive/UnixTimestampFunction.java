/*
 * Returns Unix time in whole seconds, chosen by argument count: none reads the current clock, one
 * parses a date string with the formatter's current pattern, and two apply the second argument as
 * the pattern before parsing. One SimpleDateFormat is kept per instance and applyPattern changes
 * it for every later call, so a one-argument call after a two-argument call parses with the last
 * pattern applied. Parse failures and invalid patterns yield NULL.
 */
package com.telrator.cdms.function.hive;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Implement HQL unix_timestamp function.
 *
 */
public class UnixTimestampFunction extends AbstractFunction implements FunctionConstants
{
    //The SimpleDateFormat used for parsing dates
    private final SimpleDateFormat formatter;


    public UnixTimestampFunction(int identifier)
    {
        super(identifier);
        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Take no args and returns now's unix timestamp (number of seconds since 1970-01-01 00:00:00).
     */
    private Long evaluate() {
        java.util.Date date = new java.util.Date();
        // Integer division drops the milliseconds toward zero: a getTime() of 1500 gives 1, and
        // -1500 gives -1.
        return (date.getTime()/1000);
    }

    /**
     * Converts time scalar to unix timestamp seconds using the formatter's current pattern.
     */
    private Long evaluate(String dateText) {
        try {
            // parse reads from the start of the text and may stop before its end, so characters
            // trailing a complete date can be ignored.
            java.util.Date date = formatter.parse(dateText.toString());
            return (date.getTime()/1000);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Converts time scalar to unix timestamp seconds using the pattern defined by pattern.
     */
    private Long evaluate(String dateText, String patternText) {
        try {
            // applyPattern throws on an invalid pattern; the formatter then keeps its previous
            // pattern and NULL is returned.
            formatter.applyPattern(patternText);
        } catch (Exception e) {
            return null;
        }
        return evaluate(dateText);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue,QueryExecutionContext qec) throws FunctionException 
    {
        outValue.setNull();
        
        Value param0;
        Value param1;

        // Argument counts other than 0, 1 or 2 match no case, so the result stays NULL.
        switch (paramCols.length) 
        {
            case 0:
                outValue.setLong(evaluate());
                break;
                
            case 1:
                param0 = values[paramCols[0]];
                
                if (param0.isNull()) {
                    return;
                }

                Long v1 = evaluate(param0.toString());
                if (v1 == null) {
                    return;
                }

                outValue.setLong(v1.longValue());
                break;
                
            case 2:
                param0 = values[paramCols[0]];
                param1 = values[paramCols[1]];
                
                if (param0.isNull() || param1.isNull()) {
                    return;
                }

                Long v2 = evaluate(param0.toString(), param1.toString());
                if (v2 == null) {
                    return;
                }

                outValue.setLong(v2.longValue());
                break;
        }
    }
    
}
