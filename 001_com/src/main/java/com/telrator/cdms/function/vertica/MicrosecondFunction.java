package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * Returns the microseconds from a timestamp as an integer value between 0 and 999,999.
 * 
 *
 */
public class MicrosecondFunction
extends AbstractFunction
{
  public MicrosecondFunction(int identifier)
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

    switch(paramValue.getBaseType()){
        case 261:
           //should return 0
        	output.setLong(0);
            return;
        // A string is parsed as a timestamp first. Only if that throws is it parsed as a time, and
        // a failure there propagates to the caller.
        case 267:
            //may be either a time or date, try parsing as either
            String strVal = paramValue.toString();
            paramValue = JdbcDataTypes.TIMESTAMP.createValue();
            try{
            	paramValue.setString(strVal);
            }catch(Exception exp){
            	//was likely a time
            	paramValue = JdbcDataTypes.TIME.createValue();
                paramValue.setString(strVal);
            }
	        break;
	    // Other base types are read directly with getNanoSeconds.
	    default:
	          break;
    }
    // Integer division truncates. For example, 123,456,789 nanoseconds gives 123456 microseconds.
    int nanos = paramValue.getNanoSeconds();
    //convert to microseconds
    int microseconds = nanos/1000;
    output.setLong(microseconds);
  }
}
