/*
 * Counts the rows in which both arguments are non-null, across calls on one instance, and writes
 * the running total to output after every call. The counter lives in the instance, so clone resets
 * it to give each copy its own count.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.aggregate.AggregateFunction;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * Implements the REGR_COUNT function.
 *
 */
public class RegrCountFunction
extends AggregateFunction
implements FunctionConstants 
{
  protected long counter;

  public RegrCountFunction(int identifier)
  {
    super(identifier);
  }

  public Object clone() throws CloneNotSupportedException
  {
    RegrCountFunction f = (RegrCountFunction) super.clone();
    f.counter = 0;
    return f;
  }

  public void compute(Value[] parameters, int[] parameterColumns, Value output, QueryExecutionContext qec)
  throws FunctionException
  {
	  //if either parameters[parameterColumns[0]] or parameters[parameterColumns[1]] is null the row is not counted
	  Value param1 = parameters[parameterColumns[0]];
	  Value param2 = parameters[parameterColumns[1]];
	  if( param1.isNull() || param2.isNull() ){
		  // A row with a null still writes the current total, so rows (1,2), (null,3), (4,5) give
		  // outputs 1, 1, 2.
		  output.setLong(counter);
		  return;
	  }
	  output.setLong(++counter);
  }

  /**
   * Returns the same running total that compute writes to output.
   */
  public long getCount()
  {
    return counter;
  }
}
