/*
 * Returns the English name of the month of a date, timestamp or string argument. A string is first
 * parsed into a timestamp when it holds a colon, and into a date otherwise. The month number is
 * then read through Joda and mapped to a name by the switch. Null input leaves the result null.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.DateTimeConstants;

public class MonthNameFunction extends AbstractFunction {
	/**
	 * Constructor
	 */
	public MonthNameFunction(final int identifier) {
		super(identifier);
	}

	@Override
	public void compute(final Value[] values, final int[] paramCols, final Value outValue, final QueryExecutionContext qec)
			throws FunctionException {
		outValue.setNull();

		Value input = values[paramCols[0]];
		if (input.isNull())
			return;

		// string input is parsed as a timestamp or a date
		if (input.getBaseType() == 267) {
			final String s = input.toString();
			final Value v = (s.indexOf(':') > -1) ? JdbcDataTypes.TIMESTAMP.createDefaultValue()
					: JdbcDataTypes.DATE.createDefaultValue();
			v.setString(s);
			input = v;
		}

		// Any base type other than date is read as a timestamp, so strings must be converted above
		// before this point.
		final int month = (input.getBaseType() == 261) ? input.getLocalDate().getMonthOfYear()
				: input.getLocalTimestamp().getMonthOfYear();

		// Joda numbers the months 1 to 12, one per case. The names are fixed English text and do
		// not depend on any locale.
		switch (month) {
			case DateTimeConstants.JANUARY:
				outValue.setString("January");
				break;
			case DateTimeConstants.FEBRUARY:
				outValue.setString("February");
				break;
			case DateTimeConstants.MARCH:
				outValue.setString("March");
				break;
			case DateTimeConstants.APRIL:
				outValue.setString("April");
				break;
			case DateTimeConstants.MAY:
				outValue.setString("May");
				break;
			case DateTimeConstants.JUNE:
				outValue.setString("June");
				break;
			case DateTimeConstants.JULY:
				outValue.setString("July");
				break;
			case DateTimeConstants.AUGUST:
				outValue.setString("August");
				break;
			case DateTimeConstants.SEPTEMBER:
				outValue.setString("September");
				break;
			case DateTimeConstants.OCTOBER:
				outValue.setString("October");
				break;
			case DateTimeConstants.NOVEMBER:
				outValue.setString("November");
				break;
			case DateTimeConstants.DECEMBER:
				outValue.setString("December");
				break;
		}
	}
}
