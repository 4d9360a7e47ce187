package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class LocateFunction
extends AbstractFunction
{

  @SuppressWarnings("unused")
  private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.InstrFunction");

  public LocateFunction(int identifier)
  {
    super(identifier);
  }

  @Override
  public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
      throws FunctionException
  {

    outValue.setNull();

    // Copy the character values to Strings.
    //
    if(values[paramCols[0]].isNull() || values[paramCols[1]].isNull()) // eg. If either arg is null, we return null.
      return;
    // The arguments are reversed: the first is the search string, the second the string searched.
    String haystack = values[paramCols[1]].toString();
    String search = values[paramCols[0]].toString();
    // A longer search string cannot match, so 0 is returned without searching.
    if(search.length() > haystack.length())
    {
      outValue.setLong(0);
      return;
    }

    int startPosition = 1; // 1-based offsets from SQL standard

    if(paramCols.length > 2)
    {
      if(values[paramCols[2]].isNull())
        return; // a null start position gives null.
      startPosition = Math.max(values[paramCols[2]].getInteger(), 1);	// zero and negative start positions are treated as 1.
      if(startPosition > haystack.length()){
        outValue.setLong(0);
        return; // a start beyond the string finds nothing.
      }
    }

    // Case folding applies only when the environment flag is on and comparisons are not case
    // sensitive.
    boolean isCaseInSensitive = qec.getQueryMetaInfo().enableExecEnvCaseSensitivityForCharFunctions() && !qec.getQueryMetaInfo().isComparisonsCaseSensitive();
    if(isCaseInSensitive) {
      haystack = haystack.toLowerCase();
      search = search.toLowerCase();
    }

    // The 'find' cursor, standardized to zero-based offset from the string.
    int position = startPosition - 1;
    // An empty search string matches at the start position itself. LOCATE of 'b' in "abcb" from 3
    // searches from index 2, finds 3 and returns 4.
    position = haystack.indexOf(search, position);
    outValue.setLong(position == -1 ? 0 : position + 1); // result is a 1-based offset.

  }
}
