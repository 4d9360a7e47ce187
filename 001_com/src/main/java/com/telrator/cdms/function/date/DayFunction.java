/*
 * Computes a day-of-month number from one argument, returning null when it is null. For base types
 * 261, 262 and 272, the value's getDayOfMonth is used, negated for a negative 272 value. For base
 * type 267, the string form is parsed by DateFunctionUtil.extractDatePart, and a parse that yields
 * null raises a FunctionException. Any other base type leaves the output null.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.Calendar;

/**
 * <p>DAY function: returns the day of the month.</p>
 */
public class DayFunction extends AbstractFunction implements FunctionConstants {
    
    @SuppressWarnings("hiding")
    private static Logger logger = Logger.getLogger(DayFunction.class.getName());    
    
    public DayFunction(int identifier) {
        super(identifier);
    }       
    
    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();
        Value value  = values[paramCols[0]];
        if (value.isNull()){
            return;
        }
        
        int sign = 1;
        
        switch (value.getBaseType()) {
            case 272:
                // Negative intervals yield a negative day count
                if (value.isNegative()) {sign = -1;}
            // There is no break after 272: it falls into this shared branch carrying sign, so a
            // negative value whose getDayOfMonth is 3 gives -3.
            case 261:
            case 262:
                outValue.setInteger(sign * value.getDayOfMonth(), true);
                break;
            case 267:
                String arg = value.toString();
                Integer day = DateFunctionUtil.extractDatePart(arg, Calendar.DAY_OF_MONTH);
                if (day == null){
                	throw new FunctionException(3953123, new Object[]{"DAY", arg});
                }
                outValue.setLong(day);
                break;                
            default:
              break;
        }
    }     
}
