/*
 * Accumulates the regression intercept as aBoth minus slope times aSecond over rows, where the
 * slope comes from the inherited RegrSlopeFunction.compute. Two extra AvgFunction instances keep
 * running averages: avg1 is passed both columns and avg2 only the second. A row with either
 * argument null is fed to none of these accumulators and repeats the last result held in previous.
 * Clone replaces the averaging instances and clears previous so each copy starts fresh.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.aggregate.AvgFunction;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class RegrInterceptFunction
extends RegrSlopeFunction 
{
  protected AvgFunction avg1;
  protected AvgFunction avg2;
  protected Value previous;

  public RegrInterceptFunction(int identifier)
  {
    super(identifier);
    avg1 = new AvgFunction(identifier);
    avg2 = new AvgFunction(identifier);
  }

  public Object clone() throws CloneNotSupportedException
  {
    RegrInterceptFunction f = (RegrInterceptFunction) super.clone();
    f.avg1 = new AvgFunction(getIdentifier());
    f.avg2 = new AvgFunction(getIdentifier());
    f.previous = null;
    return f;
  }

  public void compute(Value[] parameters, int[] parameterColumns, Value output, QueryExecutionContext qec)
    throws FunctionException
  {
    output.setNull();
    // if its a null array type we cant proceed
    if( output.getBaseType() == 266 ){
    	return;
    }
    Value exp1 = parameters[parameterColumns[0]]; //compare against for null
    Value exp2 = parameters[parameterColumns[1]];
    if( exp2.isNull() || exp1.isNull() ){
    	//if we have a previous value, use it.
    	if( previous != null ){
    		output.copyFrom(previous);
    	}  
    	return;
    }
    // previous is created on the first non-null row, typed like output, so null rows before it
    // leave output null.
    if( previous == null ){
  	    previous = output.getDataType().createValue();
    }
    //otherwise calculate the slope by calling RegrSlopeFunction
    super.compute(parameters, parameterColumns, output, qec);
    //otherwise use slope and calc avg(y)-slope*avg(x)
    //use subfunctions avg
    Value aBoth = output.getDataType().createValue();  
    Value aSecond = output.getDataType().createValue(); 
    // Both averages are fed on every non-null row, even when the slope is null, so their running
    // state stays in step with the slope's.
    avg1.compute(parameters, parameterColumns, aBoth, qec);
    avg2.compute(parameters, new int[]{parameterColumns[1]}, aSecond, qec);
    // If any part is null, both output and previous become null, so a later null row also reports
    // null.
    if( output.isNull() || aBoth.isNull() || aSecond.isNull() ){
        output.setNull();
        previous.setNull();
        return;
    }
    // With aBoth 10, slope 2 and aSecond 3 the result is 10 - 2*3 = 4, which is also kept in
    // previous for later null rows.
    double result = aBoth.getDouble() - ( output.getDouble() * aSecond.getDouble() );
    output.setDouble(result);
    previous.setDouble(result);
  }
}
