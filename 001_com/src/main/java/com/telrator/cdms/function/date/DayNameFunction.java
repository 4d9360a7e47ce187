/*
 * Returns the English weekday name for one argument, or null when it is null. An argument of base
 * type 267 is first converted through its text into a fresh date or timestamp value. The day of
 * week is then read and mapped to a name.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * <p>DAYNAME function: returns the English name of the day of the week.</p>
 */
public class DayNameFunction extends AbstractFunction {
    
    public DayNameFunction(int identifier) {
        super(identifier);
    }       
    
    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();
        Value value  = values[paramCols[0]];
        if (value.isNull()){
            return;
        }
        if (value.getBaseType() == 267){
       	    // Text containing a time separator is parsed as a timestamp, otherwise as a date
       	    String text = value.toString();
       	    // setString on the fresh value does the parsing, so "2021-01-01", which has no colon,
       	    // goes through the date value.
       	    Value v = (text.indexOf(':') > -1) ? JdbcDataTypes.TIMESTAMP.createDefaultValue() : JdbcDataTypes.DATE.createDefaultValue();
    	    v.setString(text);
    	    value = v;
        }
        // Base type 261 reads getLocalDate and every other base type reads getLocalTimestamp; the
        // switch below treats the result as 1 for Monday through 7 for Sunday.
        int dow = value.getBaseType() == 261 ? value.getLocalDate().getDayOfWeek() : value.getLocalTimestamp().getDayOfWeek();
        switch(dow){
            case 1: outValue.setString("Monday"); break;
            case 2: outValue.setString("Tuesday"); break;
            case 3: outValue.setString("Wednesday"); break;
            case 4: outValue.setString("Thursday"); break;
            case 5: outValue.setString("Friday"); break;
            case 6: outValue.setString("Saturday"); break;
            case 7: outValue.setString("Sunday"); break;
        }
    }     
}
