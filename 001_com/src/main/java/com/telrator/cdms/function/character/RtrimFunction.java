/*
 * Removes trailing characters from the first argument: with one parameter through
 * StringUtil.rtrim, and with two by stripping trailing characters that appear in the second
 * argument. A null input gives null, and so does a null second argument when exactly two
 * parameters are given.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.StringUtil;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.HashSet;
import java.util.Set;

public class RtrimFunction extends AbstractFunction implements FunctionConstants {

    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.RtrimFunction");

    public RtrimFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
            throws FunctionException {
        outValue.setNull();

        Value param0 = values[paramCols[0]];
        Value param1 = null;
        // The branch depends on paramCols.length, not values.length.
        if (paramCols.length != 1) {
            param1 = values[paramCols[1]];
        }

        if (param0.isNull() || (paramCols.length == 2 && param1 != null && param1.isNull())) {
            return;
        }

        // Either branch stores text equal to the result of rtrim.
        if (paramCols.length == 1) {
            String inValue = param0.toString();
            String newValue = StringUtil.rtrim(inValue);
            if (!inValue.equals(newValue)) {
                StringBuffer buf = new StringBuffer();
                buf.append(newValue);
                outValue.setString(buf.toString());
            } else {
                outValue.setString(inValue);
            }
        } else if (param1 != null && !param1.isNull()) {
            String input = param0.toString();
            String trimChars = param1.toString();
            // Folding applies only when the execution-environment flag is on and comparisons
            // ignore case; then the set and each scanned character are lowercased, while the kept
            // prefix keeps its original case.
            boolean isCaseInSensitive =
                    qec.getQueryMetaInfo().enableExecEnvCaseSensitivityForCharFunctions()
                            && !qec.getQueryMetaInfo().isComparisonsCaseSensitive();

            if (isCaseInSensitive) {
                trimChars = trimChars.toLowerCase();
            }

            // Stays empty when every character is in the set, so "xx" trimmed by "x" gives the
            // empty string.
            String output = "";
            Set<Character> characterSet = new HashSet<>();
            for (char c : trimChars.toCharArray()) {
                characterSet.add(c);
            }

            // Scans from the end to the first character not in the set and keeps everything up to
            // it: "abcxx" with "x" stops at 'c' (i = 2) and gives "abc".
            for (int i = input.length() - 1; i >= 0; i--) {
                char c = isCaseInSensitive ? Character.toLowerCase(input.charAt(i)) : input.charAt(i);
                if (!characterSet.contains(c)) {
                    output = input.substring(0, i + 1);
                    break;
                }
            }
            outValue.setString(output);
        }
    }
}
