/*
 * Returns the seconds field plus its fraction, as a count of microseconds, for time, timestamp and
 * interval values, negated for a negative interval. A date gives 0. Other types and null input
 * stay null.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class ExtractMicrosecondFunction extends AbstractFunction implements FunctionConstants {
	/**
	 * Constructor
	 */
	public ExtractMicrosecondFunction(final int identifier) {
		super(identifier);
	}

	/**
	 * Special ExtractMicrosecondFunction implementation.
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

			case 261: // date
				outValue.setLong(0L);
				break;

			case 272: // interval
				if (input.isNegative())
					sign = -1;
			// falls through

			case 262: // timestamp
			case 268: // time
				// Seconds and milliseconds are both scaled to microseconds, so 12 s and 345 ms
				// give 12,345,000. Digits finer than a millisecond are not included.
				outValue.setLong(
						sign * (input.getSeconds() * 1000000 + input.getMilliseconds() * 1000));
				break;
		}
	}
}
