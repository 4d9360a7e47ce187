/*
 * Returns the day of the year for a date or timestamp argument, from 1 up to 365, or 366 in leap
 * years. Null input and any other base type give a null result.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class ExtractDoyFunction extends AbstractFunction implements FunctionConstants {
	/**
	 * Constructor
	 */
	public ExtractDoyFunction(final int identifier) {
		super(identifier);
	}

	/**
	 * Special ExtractDoyFunction implementation.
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
				// Read from Joda's LocalDate, so the first of January is day 1 and counting is
				// one-based.
				outValue.setInteger(input.getLocalDate().getDayOfYear(), true);
				break;

			case 262: // timestamp
				outValue.setInteger(input.getLocalTimestamp().getDayOfYear(), true);
				break;
		}
	}
}
