/*
 * Returns the seconds field with its fraction, as a count of milliseconds, for time, timestamp and
 * interval values, negated for a negative interval. Dates, other types and null input leave the
 * result null.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class ExtractMillisecondFunction extends AbstractFunction implements FunctionConstants {
	/**
	 * Constructor
	 */
	public ExtractMillisecondFunction(final int identifier) {
		super(identifier);
	}

	/**
	 * Special ExtractMillisecondFunction implementation.
	 */
	@Override
	public void compute(final Value[] values, final int[] paramCols, final Value outValue, final QueryExecutionContext qec)
			throws FunctionException {
		outValue.setNull();

		final Value input = values[paramCols[0]];
		if (input.isNull())
			return;

		int sign = 1;
		switch (input.getBaseType()) {

			case 272: // interval
				if (input.isNegative())
					sign = -1;
			// falls through

			case 262: // timestamp
			case 268: // time
				// For example, 12 s and 345 ms give 12 * 1000 + 345 = 12345.
				outValue.setInteger(
						sign * (input.getSeconds() * 1000 + input.getMilliseconds()), true);
				break;
		}
	}
}
