/*
 * Returns the month number of a date, timestamp or interval, or parses it from a string through
 * DateFunctionUtil. The result is negated for a negative interval. Null input and other base types
 * leave the result null.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.Calendar;

public class MonthFunction extends AbstractFunction implements FunctionConstants {
	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.date.MonthFunction");

	/**
	 * Constructor
	 */
	public MonthFunction(final int identifier) {
		super(identifier);
	}

	/**
	 * Special MonthFunction implementation.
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
			case 262: // timestamp
				// sign is still 1 on this path, so dates and timestamps give the month exactly as
				// read.
				outValue.setInteger(sign * input.getMonth(), true);
				break;

			// Only a negative interval flips the sign, giving a negative month count.
			case 271: // interval
				if (input.isNegative())
					sign = -1;
				outValue.setInteger(sign * input.getMonth(), true);
				break;

			case 267: { // string
				final String arg = input.toString();
				final Integer month = DateFunctionUtil.extractDatePart(arg, Calendar.MONTH);
				// An unparseable string raises an error naming MONTH and the input text.
				if (month == null)
					throw new FunctionException(3953123, new Object[] {"MONTH", arg});
				outValue.setInteger(month, false);
				break;
			}
		}
	}
}
