package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * INITCAP(s): each word with its first letter in upper case and the rest in lower case; a word is
 * a run of letters and digits.
 */
public class InitCapFunction extends AbstractFunction implements FunctionConstants {

	public InitCapFunction(int identifier) {
		super(identifier);
	}

	@Override
	public void compute(Value[] values, int[] paramCols, Value outValue,
			QueryExecutionContext qec) throws FunctionException {
		outValue.setNull();
		Value firstParam = values[paramCols[0]];
		if (firstParam.isNull())
			return;

		String s = firstParam.toString();
		StringBuilder sb = new StringBuilder(s.length());
		boolean inWord = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			sb.append(inWord ? Character.toLowerCase(c) : Character.toUpperCase(c));
			inWord = Character.isLetterOrDigit(c);
		}
		outValue.setString(sb.toString());
	}
}
