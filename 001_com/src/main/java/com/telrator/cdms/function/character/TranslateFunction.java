/*
 * Maps each character of the first argument through a table built from the second and third
 * arguments: the character at position j of the second becomes the character at position j of the
 * third, or is deleted when the third is shorter. Null arguments give null, and an empty input
 * gives the empty string.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.HashMap;
import java.util.Map;

public class TranslateFunction extends AbstractFunction implements FunctionConstants {
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.TranslateFunction");

    public TranslateFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
            throws FunctionException {

        // When there are not exactly three parameters, outValue is left as it was, not set to null.
        if (paramCols.length != 3) {
            return;
        }

        outValue.setNull();

        Value param0 = values[paramCols[0]];
        Value param1 = values[paramCols[1]];
        Value param2 = values[paramCols[2]];
        if (param0.isNull() || param1.isNull() || param2.isNull()) {
            return;
        }

        String input = param0.toString();
        if (input.length() == 0) {
            outValue.setString("");
            return;
        }

        String toReplaceStr = param1.toString();
        String replacementStr = param2.toString();

        // Folding applies only when the execution-environment flag is on and comparisons ignore
        // case; the keys and the looked-up input characters are lowercased, but the replacement
        // characters are not.
        boolean isCaseInSensitive =
                qec.getQueryMetaInfo().enableExecEnvCaseSensitivityForCharFunctions()
                        && !qec.getQueryMetaInfo().isComparisonsCaseSensitive();

        if (isCaseInSensitive) {
            toReplaceStr = toReplaceStr.toLowerCase();
        }

        char c;

        Map<Character, String> characterMap = new HashMap<>();
        int replacementLen = replacementStr.length();

        for (int j = 0; j < toReplaceStr.length(); j++) {
            c = toReplaceStr.charAt(j);
            // The first occurrence of a character maps to the replacement at the same position.
            if (!characterMap.containsKey(c)) {
                // Later duplicates are ignored, so "aa" against "xy" maps 'a' to "x";
                // translate("abcab", "abc", "x") maps a to "x" and b and c to "", giving "xx".
                characterMap.put(c, j < replacementLen ? Character.toString(replacementStr.charAt(j)) : "");
            }
        }

        char c2;
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            c2 = isCaseInSensitive ? Character.toLowerCase(input.charAt(i)) : input.charAt(i);
            if (characterMap.containsKey(c2)) {
                output.append(characterMap.get(c2));
            } else {
                // Unmapped characters are copied in their original case, even when the lookup used
                // the lowercased form.
                output.append(input.charAt(i));
            }
        }
        outValue.setString(output.toString());
    }
}
