/*
 * Returns the seconds of a time, timestamp or interval as a decimal that carries its fraction; a
 * string gives only its whole seconds. The decimal is built as text: the integer seconds, then a
 * point and the fraction. The fraction is padded to a fixed width and its trailing zeros are
 * removed. Null input and other types leave the result null.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;
import java.util.Calendar;

public class ExtractSecondFunction extends AbstractFunction implements FunctionConstants {
	/**
	 * Constructor
	 */
	public ExtractSecondFunction(final int identifier) {
		super(identifier);
	}

	/**
	 * Special ExtractSecondFunction implementation.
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

			case 262: // timestamp
			case 268: { // time
				// Milliseconds are padded to three digits, so 5 s and 50 ms become "5.05", while
				// 500 ms becomes "5.5".
				final int seconds = input.getSeconds();
				String s = Integer.toString(seconds);
				int milli = input.getMilliseconds();
				if (milli != 0) {
					s += ".";
					if (milli < 10)
						s += "00";
					else if (milli < 100)
						s += "0";
					// Runs only when milli is non-zero, so the loop ends. Stripping after the
					// padding leaves the leading zeros in place.
					while (milli % 10 == 0)
						milli /= 10;
					s += milli;
				}
				outValue.setBigDecimal(new BigDecimal(s));
				break;
			}

			case 267: { // string
				final String arg = input.toString();
				final Integer second = DateFunctionUtil.extractTimePart(arg, Calendar.SECOND);
				if (second == null)
					throw new FunctionException(3953124, new Object[] {"SECOND", arg});
				// String input goes through DateFunctionUtil and yields whole seconds only, with
				// no fraction.
				outValue.setInteger(second, false);
				break;
			}

			case 272: { // interval
				if (input.isNegative())
					sign = -1;
				// Nanoseconds are padded to nine digits, so 3 s and 1234 ns give "3.000001234".
				int nano = input.getNanoSeconds();
				final int seconds = input.getSeconds();
				// The sign from isNegative is written as a leading minus, since the BigDecimal is
				// parsed from this text.
				String s = (sign < 0 ? "-" : "") + Integer.toString(seconds);
				if (nano != 0) {
					s += ".";
					if (nano < 10)
						s += "00000000";
					else if (nano < 100)
						s += "0000000";
					else if (nano < 1000)
						s += "000000";
					else if (nano < 10000)
						s += "00000";
					else if (nano < 100000)
						s += "0000";
					else if (nano < 1000000)
						s += "000";
					else if (nano < 10000000)
						s += "00";
					else if (nano < 100000000)
						s += "0";
					while (nano % 10 == 0)
						nano /= 10;
					s += nano;
				}
				outValue.setBigDecimal(new BigDecimal(s));
				break;
			}
		}
	}
}
