package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * This function has two forms that perform differently.
 *
 * In first form, you do not specify a value to be trimmed. The function removes both the leading and trailing white
 * space characters. This function is null safe.
 *
 * In the second form, you pass in a string of characters that the function uses to trim the leading and trailing values.
 * Given an input string value and leading string of characters to trim, the function compares characters from the
 * string value to the characters in the trim value string. If a character in the string does not match any in the
 * trim value string, then the function stops trimming left. After this, it compares trailing characters and removes
 * them in an identical manner.
 *
 */
public class TrimFunction extends AbstractFunction implements FunctionConstants {

    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.TrimFunction");

    public TrimFunction(int identifier) {
		super(identifier);
	}

	@Override
	public void compute(Value[] values, int[] paramCols, Value outValue,
			QueryExecutionContext qec) throws FunctionException {

		// Null is the result whenever an argument is null, since the early returns below leave it
		// as set here.
		outValue.setNull();

		Value inValue = values[paramCols[0]];

        // Two-argument form: the second argument is the set of characters to strip from both ends.
        if (paramCols.length==2) {     // if trim function is called with 2 args
            Value trimValue = values[paramCols[1]];

            if (trimValue.isNull())
                return;
            if (inValue.isNull())
                return;

            String toRemove = trimValue.toString();
            // An empty trim set strips nothing, so the input is copied through unchanged.
            if (toRemove.length() == 0)  {
                outValue.copyFrom(inValue);
                return;
            }

            // For end users, the menu "Enable execution environment case sensitivity for character functions"
            // + "Comparisons are case sensitive" will determine casesensitive or not for
            // caseSensitive and trim(,)
            boolean caseSensitive = qec.getQueryMetaInfo().enableExecEnvCaseSensitivityForCharFunctions() &&
                 !qec.getQueryMetaInfo().isComparisonsCaseSensitive();

            // make the trimString case insensitive
            if (caseSensitive) {
                toRemove=toRemove.toLowerCase();
            }

            StringBuilder buf = new StringBuilder(inValue.toString());

            boolean hasString = false;
            // Finds the first character not in the trim set and deletes everything before it. For
            // example, "xxabcxx" with "x" gives "abcxx".
            for(int index=0; index < buf.length(); index++) {
                char c;
                // make the buf case insensitive
                if (caseSensitive) {
                    c = Character.toLowerCase(buf.charAt(index));
                } else {
                    c = buf.charAt(index);
                }

                int found = toRemove.indexOf(c);
                if (found < 0) {
                    buf.delete(0, index);
                    hasString = true;
                    break;
                }
            }

            // Every character was in the trim set, or the input was empty, so the result is an
            // empty string rather than null.
            if (!hasString) {
                outValue.setString("");
                return;
            }


            // At least one character outside the trim set is known to exist, so this loop always
            // breaks. It cuts everything after the last such character, so "abcxx" becomes "abc".
            for(int index=buf.length()-1; index > -1; index--) {
                char c;
                // make the buf case insensitive
                if (caseSensitive) {
                    c = Character.toLowerCase(buf.charAt(index));
                } else {
                    c = buf.charAt(index);
                }
                int found = toRemove.indexOf(c);
                if (found < 0) {
                    buf.delete(index+1, buf.length());
                    break;
                }
            }

            outValue.setString(buf.toString());
            return;

        }

        if (inValue.isNull()) {
		    return;
		}

        // One-argument form: String.trim removes characters up to U+0020 at both ends.
        String oldValue = inValue.toString();
        String newValue = oldValue.trim();
        // Both branches store the same text. An unchanged input is stored as it is.
        if (!oldValue.equals(newValue)) {
            StringBuilder buf = new StringBuilder();
            buf.append(newValue);
            outValue.setString(buf.toString());
        } else {
            outValue.setString(oldValue);
        }

	}
}
