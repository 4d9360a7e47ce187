/*
 * Computes the seconds elapsed since midnight for a time or timestamp argument and writes them as
 * a long. A value of base type 267 is first rebuilt from its text, parsed as a timestamp and, if
 * that throws, as a time. The resulting base type then picks the branch. Any other type leaves the
 * output null.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Returns the number of seconds since midnight of the given time or timestamp value.
 * 
 *
 */
public class MidnightSecondsFunction
extends AbstractFunction
{
  public MidnightSecondsFunction(int identifier)
  {
    super(identifier);
  }

  public void compute(Value[] parameters, int[] parameterColumns, Value output, QueryExecutionContext qec)
  throws FunctionException
  {
    output.setNull();
    Value paramValue = parameters[parameterColumns[0]];
    if (paramValue.isNull())
      return;
    if(paramValue.getBaseType() == 267){
        //may be either a time or date, try parsing as either
        String strVal = paramValue.toString();
        paramValue = JdbcDataTypes.TIMESTAMP.createValue();
        try{
        	paramValue.setString(strVal);
        }catch(Exception exp){
        	//was likely a time
        	paramValue = JdbcDataTypes.TIME.createValue();
            // Text that fails both parses lets this second exception propagate out of compute.
            paramValue.setString(strVal);
        }
    }
    Period period = null;
    switch(paramValue.getBaseType()){
        case 268:
        	LocalTime localTime = paramValue.getLocalTime();
        	// PeriodType.seconds() folds hours and minutes into a single seconds field, so
        	// 01:02:03 gives 3723.
        	period = new Period(LocalTime.MIDNIGHT, localTime, PeriodType.seconds());
    		output.setLong(period.getSeconds());
            break;
        case 262:
	        LocalDateTime localDateTime = paramValue.getLocalTimestamp();
	        // Midnight of the same day is found by zeroing the time fields, so a timestamp at
	        // 10:00:30 gives 36030.
	        LocalDateTime midnight = localDateTime.withTime(0, 0, 0, 0);
	        period = new Period(midnight, localDateTime, PeriodType.seconds());
	        output.setLong(period.getSeconds());
	        break;
	    default:
	          break;
    }
  }
}
