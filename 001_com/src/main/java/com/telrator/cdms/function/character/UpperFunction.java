/*
 * Upper-cases the first argument's string form into the output, returning null for a null input.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class UpperFunction extends AbstractFunction implements FunctionConstants {

    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.UpperFunction");

	public UpperFunction(int identifier) {
		super(identifier);
	}

	@Override
	public void compute(Value[] values, int[] paramCols, Value outValue,
			QueryExecutionContext qec) throws FunctionException {

		// Cleared before the null check so that a null input leaves a null result instead of
		// whatever the output held before.
		outValue.setNull();
		Value inValue = values[paramCols[0]];

		if (inValue.isNull()) {
			return;
		}

		// toUpperCase without a Locale uses the JVM default locale, so results can depend on the
		// server's locale settings.
		outValue.setString(inValue.toString().toUpperCase());
	}
}
