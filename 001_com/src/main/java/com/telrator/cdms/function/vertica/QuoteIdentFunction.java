/*
 * Returns the text of its argument passed through ParserUtil.convert, or null when the argument is
 * null.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class QuoteIdentFunction
extends AbstractFunction
{
  public QuoteIdentFunction(int identifier)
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

    // Any value type is accepted; toString supplies the text handed to the converter, and its
    // result becomes the output string.
    String str = strValue.toString();

    output.setString(ParserUtil.convert(str));
  }
}
