/*
 * Trims characters from both ends of a string. With one parameter column it strips whitespace
 * through String.trim. With two, it removes leading and trailing characters found in the set
 * spelled out by the second argument, lowering both sides first when the query context asks for
 * case-insensitive character functions. A null argument gives null, and an input made wholly of
 * set characters gives the empty string.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.HashSet;
import java.util.Set;

public class BtrimFunction
        extends AbstractFunction
        implements FunctionConstants {
  @SuppressWarnings("unused")
  private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.BtrimFunction");

  public BtrimFunction(int identifier) {
    super(identifier);
  }

  @Override
  public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
      throws FunctionException {
    // The output starts as null, so each early return below yields null without another write.
    outValue.setNull();
    Value firstParam = values[paramCols[0]];

    Value secondParam = null;

    // The trim set exists only when paramCols holds more than one entry; otherwise the whitespace
    // form below runs.
    if (paramCols.length != 1) {
      secondParam = values[paramCols[1]];
    }

    if (firstParam.isNull() || (paramCols.length == 2 && (secondParam != null) && secondParam.isNull()))
      return; // a param is null, and the output param is NULL (already set).

    // input params are non-null
    if (paramCols.length == 1) {
      String inValue = firstParam.toString();
      // String.trim removes leading and trailing characters whose code is at or below the space
      // character.
      String newValue = inValue.trim();
      // do not construct a new string if there is no modification
      if (!inValue.equals(newValue)) {
        StringBuilder buf = new StringBuilder();
        buf.append(newValue);
        outValue.setString(buf.toString());
      } else {
        outValue.setString(inValue);
      }
      return;
    } else if ((secondParam != null) && !secondParam.isNull()) {
      String input = firstParam.toString();
      String trimChars = secondParam.toString();

      // Folding applies only when the context enables it for character functions and comparisons
      // are not case sensitive; the set and each input character are then lowered, so 'X' in the
      // set strips both 'x' and 'X'.
      boolean isCaseInSensitive = qec.getQueryMetaInfo().enableExecEnvCaseSensitivityForCharFunctions()
          && !qec.getQueryMetaInfo().isComparisonsCaseSensitive();

      if (isCaseInSensitive) {
        trimChars = trimChars.toLowerCase();
      }

      // left stays -1 unless some character falls outside the set, and right defaults to the last
      // index.
      int left = -1;
      int right = input.length() - 1;

      Set<Character> characterSet = new HashSet<>();

      for (char c : trimChars.toCharArray()) {
        characterSet.add(c);
      }

      // Trim leading
      for (int i = 0; i < input.length(); i++) {
        char c = (isCaseInSensitive) ? Character.toLowerCase(input.charAt(i)) : input.charAt(i);

        if (!characterSet.contains(c)) {
          left = i;
          break;
        }
      }

      // Every character was in the set, as with input 'xxx' and set 'x', so the result is empty
      // rather than a substring.
      if (left == -1) {
        outValue.setString("");
        return;
      }

      // Trim trailing
      for (int i = input.length() - 1; i >= 0; i--) {
        char c = (isCaseInSensitive) ? Character.toLowerCase(input.charAt(i)) : input.charAt(i);

        if (!characterSet.contains(c)) {
          right = i;
          break;
        }
      }

      // Example: input 'xxabcyx' with set 'xy' gives left 2 and right 4, so the substring is
      // 'abc'.
      outValue.setString(input.substring(left, right + 1));
      return;
    }

    return;
  }
}
