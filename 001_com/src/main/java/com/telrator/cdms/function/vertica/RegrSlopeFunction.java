/*
 * Accumulates the regression slope, covariance over the second column's variance, using its own
 * covar and var sub-aggregates. The inherited covariance compute is not used. output doubles as
 * scratch space: it first receives the covariance, which is saved in a local, then the variance.
 * Null-argument rows skip both sub-aggregates and replay previous. Clone gives each copy new
 * sub-aggregates and clears previous.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.aggregate.CovarPopFunction;
import com.telrator.cdms.function.aggregate.VariancePopFunction;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class RegrSlopeFunction
extends CovarPopFunction  
{
  protected CovarPopFunction covar;
  protected VariancePopFunction var;
  protected Value previous;
  
  public RegrSlopeFunction(int identifier)
  {
    super(identifier);
    covar = new CovarPopFunction(identifier);
    var = new VariancePopFunction(identifier);
  }

  public Object clone() throws CloneNotSupportedException
  {
    RegrSlopeFunction f = (RegrSlopeFunction) super.clone();
    f.covar = new CovarPopFunction(getIdentifier());
    f.var = new VariancePopFunction(getIdentifier());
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
    if( exp1.isNull() || exp2.isNull() ){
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
    covar.compute(parameters, parameterColumns, output, qec);
    double covarianceVal = 0.0d;
    // isNull records a null covariance because output is about to be overwritten by the variance
    // call.
    boolean isNull = false;
    if( output.isNull() ){
		isNull = true;
	}else{
		covarianceVal = output.getDouble();
	}
    var.compute(parameters, new int[]{parameterColumns[1]}, output, qec);
    // A null covariance or variance makes both output and previous null, so later null rows also
    // report null.
    if( output.isNull() || isNull ){
        	output.setNull();
        	previous.setNull();
    		return;
    }
    //Otherwise if VARPOP(e2) is 0, return 0
    if( output.getDouble() == 0 ){
    	 output.setDouble( 0d );
    	 previous.setDouble( output.getDouble() );
    	 return;
    }
    //Otherwise return COVARPOP(e1,e2) / VARPOP(e2).
    output.setDouble(covarianceVal / output.getDouble());
    //update previous
    previous.setDouble(output.getDouble());
  }
}
