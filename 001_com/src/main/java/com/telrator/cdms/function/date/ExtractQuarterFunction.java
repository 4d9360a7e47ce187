/*
 * Maps a date, timestamp or string argument to its calendar quarter, 1 to 4, derived from the
 * month. Strings are parsed by DateFunctionUtil. A time gives 1, and null input or any other type
 * leaves the result null.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.Calendar;

public class ExtractQuarterFunction extends AbstractFunction implements FunctionConstants {
	/**
	 * Constructor
	 */
	public ExtractQuarterFunction(final int identifier) {
		super(identifier);
	}

	/**
	 * Special ExtractQuarterFunction implementation.
	 */
	@Override
	public void compute(final Value[] values, final int[] paramCols, final Value outValue, final QueryExecutionContext qec)
			throws FunctionException {
		outValue.setNull();

		final Value input = values[paramCols[0]];
		if (input.isNull())
			return;

		switch (input.getBaseType()) {

			case 261: // date
			case 262: // timestamp
				// Dividing the month by three and rounding up groups the months in threes: month 5
				// gives 1.67, so quarter 2, and month 12 gives exactly 4.
				outValue.setLong((int) Math.ceil(input.getMonth() / 3.0));
				break;

			case 267: { // string
				final String arg = input.toString();
				final Integer month = DateFunctionUtil.extractDatePart(input.toString(), Calendar.MONTH);
				if (month == null)
					throw new FunctionException(3953123, new Object[] {"QUARTER", arg});
				outValue.setLong((int) Math.ceil(month / 3.0));
				break;
			}

			case 268: // time
				outValue.setLong(1);
				break;

			default:
				break;
		}
	}
}
