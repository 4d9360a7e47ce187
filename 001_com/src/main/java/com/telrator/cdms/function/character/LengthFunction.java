/*
 * Returns the character count of the first argument's text as a long, or null when that argument
 * is null.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.StringUtil;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class LengthFunction
extends AbstractFunction
implements FunctionConstants
{

  @SuppressWarnings("unused")
  private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.LengthFunction");

  public LengthFunction(int identifier)
  {
    super(identifier);
  }

  @Override
  public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
      throws FunctionException
  {
    outValue.setNull();

    Value firstParam = values[paramCols[0]];

    // If any param is null then we return null.
    //
    if(firstParam.isNull())
      return;
    // When the query is set to ignore trailing spaces, the text is first right-trimmed by
    // StringUtil.rtrim, so 'ab  ' would count 2 rather than 4.
    if (qec.getQueryMetaInfo().getIgnoreTrailingSpaces()) {
      outValue.setLong(StringUtil.rtrim(firstParam.toString()).length());
    } else {
      // String.length counts UTF-16 code units, so a character outside the basic plane counts as
      // 2.
      outValue.setLong(firstParam.toString().length());
    }
  }
}
