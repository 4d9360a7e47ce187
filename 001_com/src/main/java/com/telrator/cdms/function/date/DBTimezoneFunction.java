/*
 * Implements DBTIMEZONE: the JVM default zone's offset from UTC at the moment of the call, so the
 * result changes across daylight-saving shifts.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.TimeZone;

/**
 * DBTIMEZONE: the server's time zone as its current offset from UTC, "+HH:MM" or "-HH:MM".
 */
public class DBTimezoneFunction extends AbstractFunction implements FunctionConstants {

	public DBTimezoneFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(final Value[] row, final int[] paramColumns, final Value outValue,
			            final QueryExecutionContext qec) throws FunctionException
	{
		// getOffset is in milliseconds; dividing by 60000 drops any seconds.
		final int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
		final int abs = Math.abs(offsetMinutes);
		// Sign and magnitude are split, so -330 minutes gives "-05:30".
		outValue.setString(String.format("%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", abs / 60, abs % 60));
	}
}
