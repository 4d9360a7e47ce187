/*
 * Converts a date, timestamp or time into whole seconds since the Unix epoch, treating the value
 * as UTC wall-clock time. Null input and other base types leave the result null.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ExtractEpochFunction extends AbstractFunction implements FunctionConstants {

	/**
	 * Midnight UTC on the epoch day; a time-of-day value is placed on this day, so a time gives
	 * its seconds since midnight.
	 */
	private static final DateTime EPOCH = new DateTime(0L, DateTimeZone.UTC);

	/**
	 * Constructor
	 */
	public ExtractEpochFunction(final int identifier) {
		super(identifier);
	}

	/**
	 * Special ExtractEpochFunction implementation.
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
				// A date counts from its start of day in UTC, so the day after the epoch gives
				// 86400.
				outValue.setLong(input.getLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis() / 1000);
				break;

			case 262: // timestamp
				// Integer division truncates toward zero, so a value 1500 ms before the epoch
				// becomes -1, not -2.
				outValue.setLong(input.getLocalTimestamp().toDateTime(DateTimeZone.UTC).getMillis() / 1000);
				break;

			case 268: // time
				outValue.setLong(input.getLocalTime().toDateTime(EPOCH).getMillis() / 1000);
				break;
		}
	}
}
