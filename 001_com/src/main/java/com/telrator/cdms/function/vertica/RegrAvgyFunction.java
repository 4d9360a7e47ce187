package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.aggregate.AvgFunction;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * Uses the same NULL filter as RegrAvgxFunction, but passes the full parameterColumns array to
 * AvgFunction, not a single column.
 */
public class RegrAvgyFunction
extends AvgFunction
implements FunctionConstants
{
  /**
   * This stays null until a row with both arguments arrives. clone resets it so copies share no
   * state.
   */
  protected Value previous;
  
  public RegrAvgyFunction(int identifier)
  {
    super(identifier);
  }

  public Object clone() throws CloneNotSupportedException
  {
    RegrAvgyFunction f = (RegrAvgyFunction) super.clone();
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
    // A row with a NULL argument is not fed to AvgFunction. It repeats the remembered value when
    // there is one.
    if( exp2.isNull() || exp1.isNull() ){
    	//if we have a previous value, use it.
    	if( previous != null ){
    		output.copyFrom(previous);
    	}  
    	return;
    }
    if( previous == null ){
  	    previous = output.getDataType().createValue();
    }
    //otherwise calculate the average by calling AvgFunction
    super.compute(parameters, parameterColumns, output, qec);
    previous.copyFrom(output);
   
  }
}
