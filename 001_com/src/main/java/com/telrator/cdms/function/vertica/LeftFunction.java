/*
 * Returns the leading characters of a string argument, with the count given by the integer second
 * argument; a null in either argument gives a null result.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class LeftFunction
extends AbstractFunction
{
  public LeftFunction(int identifier)
  {
    super(identifier);
  }

  public void compute(Value[] parameters, int[] parameterColumns, Value output, QueryExecutionContext qec)
  throws FunctionException
  {
    output.setNull();

    // Get String parameter
    Value strValue = parameters[parameterColumns[0]];
    if (strValue.isNull())
      return;

    // Get INT parameter
    Value intValue = parameters[parameterColumns[1]];
    if (intValue.isNull())
      return;

    String str = strValue.toString();
	int startOffset = intValue.getInteger();
 
	// A count past the string's length returns the whole string, so 'abc' with 5 gives 'abc'. A
	// negative count raises a FunctionException carrying both arguments.
	if (startOffset > str.length())
	{
		output.setString(str);
		return;
	}
	else if (startOffset < 0)
		throw new FunctionException(
				3952060,
				new Object[]{strValue, intValue});

    // Here 0 <= count <= length, so substring(0, count) takes the first count characters; 'hello'
    // with 2 gives 'he'.
    StringBuilder sb = new StringBuilder(str.substring(0, intValue.getInteger()));
    output.setString(sb.toString());
  }
}
