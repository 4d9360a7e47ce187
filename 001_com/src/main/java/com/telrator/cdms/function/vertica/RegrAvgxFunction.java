package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.aggregate.AvgFunction;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * Averages the second argument over the rows where both arguments are non-NULL.
 */
public class RegrAvgxFunction
extends AvgFunction
implements FunctionConstants
{
  /**
   * This stays null until a row with both arguments arrives. clone resets it, so each copy starts
   * fresh.
   */
  protected Value previous;
  
  public RegrAvgxFunction(int identifier)
  {
    super(identifier);
  }

  public Object clone() throws CloneNotSupportedException
  {
    RegrAvgxFunction f = (RegrAvgxFunction) super.clone();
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
    // A row with a NULL argument adds nothing to the average. It repeats the remembered value if
    // one exists, and otherwise gives NULL.
    if( exp2.isNull() || exp1.isNull() ){
    	//if we have a previous value, use it.
    	if( previous != null ){
    		output.copyFrom(previous);
    	}  
    	return;
    }
    // Only the second column is handed to AvgFunction, so the first column serves solely as a NULL
    // filter.
    if( previous == null ){
  	    previous = output.getDataType().createValue();
    }
    //otherwise calculate the average by calling AvgFunction
    super.compute(parameters, new int[]{parameterColumns[1]}, output, qec);
    previous.copyFrom(output);
   
  }
}
