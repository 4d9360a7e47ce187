/*
 * Returns the signed number of days, with a fractional part, from the second argument to the
 * first, as a BigDecimal. compute reads both arguments and turns each into a LocalDateTime through
 * getLocalDateTime. It then builds a Joda Period split into days down to millis and folds the
 * smaller fields into a fraction of a day. A null in either argument yields a null result.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;

import org.joda.time.DurationFieldType;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class DaysBetweenFunction extends AbstractFunction implements FunctionConstants {
	/**
	 * Constructor
	 */
	public DaysBetweenFunction(final int identifier) {
		super(identifier);
	}

	@Override
	public void compute(final Value[] values, final int[] paramCols, final Value outValue, final QueryExecutionContext qec)
			throws FunctionException {
		// Cleared first so that the early return on a null argument leaves a null result.
		outValue.setNull();

		final Value param0 = values[paramCols[0]];
		final Value param1 = values[paramCols[1]];
		if (param0.isNull() || param1.isNull())
			return;

		final LocalDateTime date1 = getLocalDateTime(param0);
		final LocalDateTime date2 = getLocalDateTime(param1);

		// The Period runs from date2 to date1, so the result is positive when the first argument
		// is later. Months and years are left out of the field list so that every whole day stays
		// in getDays.
		Period period = new Period(date2, date1, PeriodType.forFields(new DurationFieldType[] {
				DurationFieldType.days(),
				DurationFieldType.hours(),
				DurationFieldType.minutes(),
				DurationFieldType.seconds(),
				DurationFieldType.millis()
		}));

		// Each field is divided by its count per day; for example 2 days and 12 hours gives 2 +
		// 12/24 = 2.5.
		final double fractional = (period.getHours() / 24d) + (period.getMinutes() / 1440d)
				+ (period.getSeconds() / 86400d) + (period.getMillis() / 8.64e7);
		// The double constructor keeps the exact binary value, so fractions such as a third of a
		// day carry many digits.
		final BigDecimal result = new BigDecimal(period.getDays() + fractional);
		outValue.setBigDecimal(result);
	}

	/**
	 * Strings containing a colon are parsed as timestamps and all other strings as dates at
	 * midnight; any other base type throws IllegalArgumentException.
	 */
	private static LocalDateTime getLocalDateTime(final Value input) {
		switch (input.getBaseType()) {

			case 261: // date
				return new LocalDateTime(input.getYear(), input.getMonth(), input.getDayOfMonth(), 0, 0);

			case 262: // timestamp
				return input.getLocalTimestamp();

			case 267: { // string
				final String s = input.toString();
				if (s.indexOf(':') > -1) {
					// datetime
					final Value v = JdbcDataTypes.TIMESTAMP.createDefaultValue();
					v.setString(s);
					return v.getLocalTimestamp();
				}
				// date
				final Value v = JdbcDataTypes.DATE.createDefaultValue();
				v.setString(s);
				return new LocalDateTime(v.getYear(), v.getMonth(), v.getDayOfMonth(), 0, 0);
			}

			default:
				throw new IllegalArgumentException();
		}
	}
}
