/*
 * Returns the hour field of a time, timestamp or interval, negated for a negative interval. For a
 * string, it parses the hour out through DateFunctionUtil. Null input and other base types yield
 * null.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.Calendar;

public class ExtractHourFunction extends AbstractFunction implements FunctionConstants {
	/**
	 * Constructor
	 */
	public ExtractHourFunction(final int identifier) {
		super(identifier);
	}

	/**
	 * Special ExtractHourFunction implementation.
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
				// Only intervals can be negative. The sign is set here and the case falls into the
				// shared getHour branch below.
				if (input.isNegative())
					sign = -1;
				// falls through

			case 262: // timestamp
			case 268: // time
				outValue.setInteger(sign * input.getHour(), true);
				break;

			case 267: { // string
				final String arg = input.toString();
				final Integer hour = DateFunctionUtil.extractTimePart(arg, Calendar.HOUR_OF_DAY);
				// A string with no readable hour raises an error naming the HOUR field and the
				// original text, rather than returning null.
				if (hour == null)
					throw new FunctionException(3953124, new Object[] {"HOUR", arg});
				outValue.setInteger(hour, false);
				break;
			}
		}
	}
}
