/*
 * Returns the 1-based position of the nth occurrence of a needle in a haystack, or 0 when there is
 * none. A positive start searches forward from that position, and a negative start searches
 * backward from a point counted from the end. The start and occurrence count are optional and
 * default to 1. A null argument gives null, and both strings are lowered first when the context
 * asks for case-insensitive character functions.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractOracleFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class InstrFunction
        extends AbstractOracleFunction
        implements FunctionConstants {
  @SuppressWarnings("unused")
  private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.InstrFunction");

  public InstrFunction(int identifier) {
    super(identifier);
  }

  @Override
  public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
      throws FunctionException {
    outValue.setNull();
    nullifyEmptyString(values);
    if (values[paramCols[0]].isNull() || values[paramCols[1]].isNull()) // eg. If the source is null, we return null.
      return;
    String haystack = values[paramCols[0]].toString();
    String needle = values[paramCols[1]].toString();
    int startPosition = 1;
    int nthAppearance = 1;
    if (paramCols.length > 2) {
      if (values[paramCols[2]].isNull())
        return;
      startPosition = values[paramCols[2]].getInteger();
    }
    if (paramCols.length > 3) {
      if (values[paramCols[3]].isNull())
        return;
      nthAppearance = values[paramCols[3]].getInteger();
    }
    // An occurrence count below 1 raises an error instead of giving null.
    if (nthAppearance < 1)
      throw new FunctionException(3952040, new Object[] {nthAppearance});


    boolean isCaseInSensitive = qec.getQueryMetaInfo().enableExecEnvCaseSensitivityForCharFunctions()
        && !qec.getQueryMetaInfo().isComparisonsCaseSensitive();
    if (isCaseInSensitive) {
      haystack = haystack.toLowerCase();
      needle = needle.toLowerCase();
    }
    // The 'find' cursor, standardized to zero-based offset from the string.
    if (startPosition > 0) {
      int times = 0;
      // After each match position moves one past it, so the next indexOf can find an overlapping
      // occurrence, and after the nth match it equals the 1-based index. Example: 'abab', needle
      // 'ab', start 1, n 2 match at 0 and 2, giving 3.
      int position = startPosition - 1;
      while (times < nthAppearance) {
        position = haystack.indexOf(needle, position);
        if (position > -1) {
          times++;
          position++;
        } else
          break;
      }
      outValue.setInteger((position == -1) ? 0 : position, true); // Oracle uses 1-based offsets.
      return;
    } else if (startPosition == 0 || (startPosition < -haystack.length())) {
      outValue.setInteger(0, true); // either no appearance or no appearance possible
      return;
    } else {// negative position
      boolean looped = false;
      // position is set one past the 0-based index that the negative start names. Example: 'abab',
      // needle 'ab', start -1 gives position 4, and lastIndexOf from 3 finds 2, so the result is
      // 3.
      int position = haystack.length() + startPosition + 1;
      for (int times = 0; times < nthAppearance; times++) {
        position = haystack.lastIndexOf(needle, position - 1);
        if (position < 0)
          break; // not found
      }
      // A failed search leaves position at -1, which is reported as 0.
      outValue.setInteger(position + 1, true); // Oracle uses 1-based offsets.
      return;
    }
  }

}
