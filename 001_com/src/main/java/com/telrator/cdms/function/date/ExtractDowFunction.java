/*
 * Returns the day of the week of a date or timestamp, numbered 1 for Sunday through 7 for
 * Saturday. Null input and other base types leave the result null.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.DateTimeConstants;

public class ExtractDowFunction extends AbstractFunction implements FunctionConstants {
	/**
	 * Constructor
	 */
	public ExtractDowFunction(final int identifier) {
		super(identifier);
	}

	/**
	 * Special ExtractDowFunction implementation.
	 */
	@Override
	public void compute(final Value[] values, final int[] paramCols, final Value outValue, final QueryExecutionContext qec)
			throws FunctionException {
		outValue.setNull();

		final Value input = values[paramCols[0]];
		if (input.isNull())
			return;

		switch (input.getBaseType()) {

			case 261: { // date
				int day = input.getLocalDate().getDayOfWeek();
				// Joda numbers Monday 1 to Sunday 7. Adding one and wrapping 8 back to 1 moves
				// Sunday to 1, so Monday becomes 2 and Saturday, Joda 6, becomes 7.
				if (++day == DateTimeConstants.DAYS_PER_WEEK + 1)
					day = 1;
				outValue.setInteger(day, true);
				break;
			}

			case 262: { // timestamp
				int day = input.getLocalTimestamp().getDayOfWeek();
				if (++day == DateTimeConstants.DAYS_PER_WEEK + 1)
					day = 1;
				outValue.setInteger(day, true);
				break;
			}
		}
	}
}
