/*
 * Moves a date, timestamp or string argument to the last day of its month, keeping its type and
 * its time of day. Strings with a colon are treated as timestamps and all others as dates. Null
 * input and other types give a null result.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class LastDayFunction extends AbstractFunction implements FunctionConstants {
	/**
	 * Constructor
	 */
	public LastDayFunction(final int identifier) {
		super(identifier);
	}

	/**
	 *	Special LastDayFunction implementation.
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
				// withMaximumValue picks the length of that month, so the 10th of a February in a
				// leap year becomes the 29th.
				outValue.setLocalDate(input.getLocalDate().dayOfMonth().withMaximumValue());
				break;

			case 262: // timestamp
				outValue.setLocalTimestamp(input.getLocalTimestamp().dayOfMonth().withMaximumValue());
				break;

			case 267: { // string
				final String s = input.toString();
				if (s.indexOf(':') > -1) {
					// datetime
					final Value v = DataTypeFactory.DATA_TYPE_DATETIME.createDefaultValue();
					v.setString(s);
					// The result is a timestamp, and the parsed time of day is kept.
					outValue.setLocalTimestamp(v.getLocalTimestamp().dayOfMonth().withMaximumValue());
				}
				else {
					// date
					final Value v = DataTypeFactory.DATA_TYPE_DATE.createDefaultValue();
					v.setString(s);
					// The parsed value is changed in place and then copied, so the output takes
					// the date type of the parsed value.
					v.setLocalDate(v.getLocalDate().dayOfMonth().withMaximumValue());
					outValue.copyFrom(v);
				}
				break;
			}
		}
	}
}
