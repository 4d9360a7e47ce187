package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.LocalDateTime;

/**
 * DATEADD(part, n, d): d with n units of the named part added. Parts (case ignored): YEAR (YY,
 * YYYY), QUARTER (QQ, Q), MONTH (MM, M), DAYOFYEAR (DY, Y), DAY (DD, D), WEEK (WK, WW), WEEKDAY
 * (DW), HOUR (HH), MINUTE (MI, N), SECOND (SS, S), MILLISECOND (MS). A date stays a date unless a
 * time part is added; text is read as a date or a timestamp first.
 */
public class DateAdd2Function extends AbstractFunction implements FunctionConstants {

	public DateAdd2Function(final int id) {
		super(id);
	}

	@Override
	public void compute(final Value[] row, final int[] paramColumns, final Value outValue,
			            final QueryExecutionContext qec) throws FunctionException
	{
		outValue.setNull();
		final Value partVal = row[paramColumns[0]];
		final Value numVal = row[paramColumns[1]];
		Value input = row[paramColumns[2]];
		if (partVal.isNull() || numVal.isNull() || input.isNull())
			return;
		input = DateFunctionUtil.convertStringValue(input);
		final LocalDateTime d;
		if (input.getBaseType() == 261)
			d = input.getLocalDate().toLocalDateTime(org.joda.time.LocalTime.MIDNIGHT);
		else if (input.getBaseType() == 262)
			d = input.getLocalTimestamp();
		else
			throw new FunctionException(3953121, new Object[] {input.toString()});

		final int n = numVal.getInteger();
		final String part = partVal.toString().trim().toUpperCase();
		final LocalDateTime r;
		if (part.equals("YEAR") || part.equals("YY") || part.equals("YYYY"))
			r = d.plusYears(n);
		else if (part.equals("QUARTER") || part.equals("QQ") || part.equals("Q"))
			r = d.plusMonths(3 * n);
		else if (part.equals("MONTH") || part.equals("MM") || part.equals("M"))
			r = d.plusMonths(n);
		else if (part.equals("DAYOFYEAR") || part.equals("DY") || part.equals("Y") || part.equals("DAY")
				|| part.equals("DD") || part.equals("D") || part.equals("WEEKDAY") || part.equals("DW"))
			r = d.plusDays(n);
		else if (part.equals("WEEK") || part.equals("WK") || part.equals("WW"))
			r = d.plusWeeks(n);
		else if (part.equals("HOUR") || part.equals("HH"))
			r = d.plusHours(n);
		else if (part.equals("MINUTE") || part.equals("MI") || part.equals("N"))
			r = d.plusMinutes(n);
		else if (part.equals("SECOND") || part.equals("SS") || part.equals("S"))
			r = d.plusSeconds(n);
		else if (part.equals("MILLISECOND") || part.equals("MS"))
			r = d.plusMillis(n);
		else
			throw new FunctionException(3953172, new Object[] {"DATEADD", partVal.toString()});

		if (outValue.getBaseType() == 261)
			outValue.setLocalDate(r.toLocalDate());
		else
			outValue.setLocalTimestamp(r);
	}
}
