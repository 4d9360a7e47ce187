/*
 * Returns the week number of a date, timestamp or string argument; null input and other base types
 * yield null. Dates and timestamps use Joda's ISO week of the weekyear. Strings go through
 * DateFunctionUtil with Calendar.WEEK_OF_YEAR.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.Calendar;

public class ExtractWeekFunction extends AbstractFunction implements FunctionConstants {
	/**
	 * Constructor
	 */
	public ExtractWeekFunction(final int identifier) {
		super(identifier);
	}

	/**
	 * Special ExtractWeekFunction implementation.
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
				// ISO weeks start on Monday, and week 1 is the week holding the year's first
				// Thursday. So a day in early January can fall in week 52 or 53.
				outValue.setInteger(input.getLocalDate().getWeekOfWeekyear(), true);
				break;

			case 262: // timestamp
				outValue.setInteger(input.getLocalTimestamp().getWeekOfWeekyear(), true);
				break;

			case 267: { // string
				final String arg = input.toString();
				final Integer weekOfYear = DateFunctionUtil.extractDatePart(input.toString(), Calendar.WEEK_OF_YEAR);
				if (weekOfYear == null)
					throw new FunctionException(3953123, new Object[] {"WEEK", arg});
				outValue.setInteger(weekOfYear, false);
				break;
			}
		}
	}
}
