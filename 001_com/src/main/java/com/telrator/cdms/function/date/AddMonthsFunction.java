package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * ADD_MONTHS(d, n): the date or timestamp n months after d. The last day of a month gives the
 * last day of the target month; another day past the target month's end gives its last day.
 * Text is read as a date or a timestamp first.
 */
public class AddMonthsFunction extends AbstractFunction implements FunctionConstants {

	public AddMonthsFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(final Value[] row, final int[] paramColumns, final Value outValue,
			            final QueryExecutionContext qec) throws FunctionException
	{
		outValue.setNull();
		final Value months = row[paramColumns[1]];
		Value input = row[paramColumns[0]];
		if (input.isNull() || months.isNull())
			return;
		input = DateFunctionUtil.convertStringValue(input);
		final int n = months.getInteger();
		switch (input.getBaseType()) {
			case 261: { // date
				final LocalDate d = input.getLocalDate();
				LocalDate r = d.plusMonths(n);
				if (d.getDayOfMonth() == d.dayOfMonth().getMaximumValue())
					r = r.dayOfMonth().withMaximumValue();
				outValue.setLocalDate(r);
				break;
			}
			case 262: { // timestamp
				final LocalDateTime d = input.getLocalTimestamp();
				LocalDateTime r = d.plusMonths(n);
				if (d.getDayOfMonth() == d.dayOfMonth().getMaximumValue())
					r = r.dayOfMonth().withMaximumValue();
				outValue.setLocalTimestamp(r);
				break;
			}
			default:
				throw new FunctionException(3953121, new Object[] {input.toString()});
		}
	}
}
