/*
 * Accumulates a squared correlation over rows from three sub-aggregates: var1 fed both columns,
 * var2 only the second column, and corr both columns. Rows where either argument is null are not
 * fed to them and repeat the last result kept in previous, which stays unset until the first
 * non-null row. The result follows a fixed ladder. It is null when the second column's variance is
 * 0 and 1 when var1's result is 0. When var1's result is positive it is the squared correlation,
 * and otherwise null.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.aggregate.AggregateFunction;
import com.telrator.cdms.function.aggregate.CorrFunction;
import com.telrator.cdms.function.aggregate.VariancePopFunction;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * Implements the REGR_R2 function.
 * 
 */
public class RegrR2Function
extends AggregateFunction
{
  protected VariancePopFunction var1;
  protected VariancePopFunction var2;
  protected CorrFunction corr;
  protected Value previous;

  public RegrR2Function(int identifier)
  {
    super(identifier);
    var1 = new VariancePopFunction(identifier);
    var2 = new VariancePopFunction(identifier);
    corr = new CorrFunction(identifier);
  }

  public Object clone() throws CloneNotSupportedException
  {
    // super.clone copies field references, so new sub-aggregates are needed for the copy to start
    // from empty state rather than share the original's running values.
    RegrR2Function f = (RegrR2Function) super.clone();
    f.var1 = new VariancePopFunction(getIdentifier());
    f.var2 = new VariancePopFunction(getIdentifier());
    f.corr = new CorrFunction(getIdentifier());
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
    //use subfunctions variance
    var1.compute(parameters, parameterColumns, output, qec);
    Value varianceY0 = output.getDataType().createValue();
    var2.compute(parameters, new int[]{parameterColumns[1]}, varianceY0, qec);
    Value corrOut = output.getDataType().createValue();
    corr.compute(parameters, parameterColumns, corrOut, qec);
    //Compute (regr_corr(e1,e2) ** 2), if VARPOP(e2) <> 0
    if( varianceY0.getDouble() == 0 ){
        //Otherwise return NULL.
        output.setNull();
        // previous becomes null as well, so a following row with a null argument also reports
        // null.
        previous.setNull();
        return;
    }
    
    //Otherwise if VARPOP(e1,e2) = 0 return 1.
    if( output.getDouble() == 0 ){
        // A zero var1 result yields 1 even when the correlation could not be formed.
        output.setDouble(1d);
        previous.setDouble(1d);
        return;
    }

    //Otherwise if VARPOP(e1,e2) > 0 and VARPOP(e2) <> 0 compute (regr_corr(e1,e2) ** 2)
    if( output.getDouble() > 0 && varianceY0.getDouble() != 0 ){
        // A correlation of -0.8 gives 0.64, which is also copied into previous.
        double result = Math.pow(corrOut.getDouble(),2);
        output.setDouble(result);
        previous.setDouble(result);
        return;
    }
    //Otherwise, return NULL
    output.setNull();
    // Reached when var1's result is negative; the result and previous both become null.
    previous.setNull();
  }
}
