/*
 * Wraps the argument's text as a single-quoted literal, doubling each embedded single quote, and
 * returns null for a null argument.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class QuoteLiteralFunction
extends AbstractFunction
{
  public QuoteLiteralFunction(int identifier)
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

    String str = strValue.toString();

    // double every single quote and wrap the result in single quotes
    String find = "'";
	// For it's the result is 'it''s'. The indexOf check skips the replace when no quote is
	// present, and a lone quote has no regex meaning, so replaceAll matches it literally.
	output.setString("'" + (str.indexOf('\'') > -1 ? str.replaceAll(find, "''") : str) + "'");
  }
}
