package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.HashSet;
import java.util.Set;

public class LtrimFunction
            extends AbstractFunction
            implements FunctionConstants {

  @SuppressWarnings("unused")
  private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.LtrimFunction");

  public LtrimFunction(int identifier) {
    super(identifier);
  }

  @Override
  public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
      throws FunctionException {
    outValue.setNull();
    Value firstParam = values[paramCols[0]];

    Value secondParam = null;
    // The trim set exists only when more than one parameter column is given; otherwise the
    // whitespace form below runs.
    if (paramCols.length != 1)
      secondParam = values[paramCols[1]];
    // if first param is null; return null (already set)
    // if second param is null; return null (already set)
    // otherwise, spaces are trimmed from first param
    if (firstParam.isNull() || (paramCols.length==2 && (secondParam != null) && secondParam.isNull()))
      return; // return (already set) NULL.

    // input params are non-null
    if (paramCols.length == 1) {
      // The one-argument form strips characters for which Character.isWhitespace is true, a
      // different test from String.trim.
      String inValue = firstParam.toString();
      int n;
      for (n = 0; n < inValue.length(); n++)
        if (!Character.isWhitespace(inValue.charAt(n)))
          break;

      // Reuses the input when nothing was stripped.
      if (n > 0)
        outValue.setString(new String(inValue.substring(n)));
      else
        outValue.setString(inValue);
    } else if ((secondParam != null) && !secondParam.isNull()) {
      String input = firstParam.toString();
      String trimChars = secondParam.toString();

      boolean isCaseInSensitive = qec.getQueryMetaInfo().enableExecEnvCaseSensitivityForCharFunctions() && !qec.getQueryMetaInfo().isComparisonsCaseSensitive();

      if(isCaseInSensitive) {
        trimChars = trimChars.toLowerCase();
      }

      // Stays empty when the input is empty or every character is in the set, giving an empty
      // string rather than null.
      String output = "";

      Set<Character> characterSet = new HashSet<>();

      for(char c : trimChars.toCharArray()) {
        characterSet.add(c);
      }

      for(int i = 0; i < input.length(); i++) {
        // Each input character is lowercased to match the lowercased set, while the output keeps
        // the input's case: "xXab" with set "x" gives "ab" when case-insensitive, "Xab" otherwise.
        char c = (isCaseInSensitive) ? Character.toLowerCase(input.charAt(i)) : input.charAt(i);

        if(!characterSet.contains(c)) {
          output = input.substring(i);
          break;
        }
      }
      outValue.setString(output);
    } else {
      return;
    }
  }
}
