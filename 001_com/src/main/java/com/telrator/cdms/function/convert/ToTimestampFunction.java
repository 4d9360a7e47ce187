/*
 * Converts its first argument to a timestamp, choosing the route by base type. 261 and 262 values
 * are set directly. 263, 264 and 265 numbers are read as seconds since the Unix epoch. 267 text
 * with a second argument is parsed using a cached format. Everything else, including 267 text
 * alone, falls back to setString on the trimmed text.
 */
package com.telrator.cdms.function.convert;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.parser.DateTimeFormat;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.sql.Timestamp;

public class ToTimestampFunction extends AbstractFunction implements FunctionConstants, Cloneable
{
	/**
	 * Source text of the cached format; a new parse happens only when a row's format text differs
	 * from it.
	 */
	String lastFormatString = null;

	DateTimeFormat format;


	public ToTimestampFunction(int identifier)
	{
		super(identifier);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone()
	{
		// A new instance with the same id, so a clone starts with an empty format cache.
		return new ToTimestampFunction(id);
	}

	/* TIMESTAMP DateValue = VARCHAR: DateTimeFormat: As DateTimeString; no timezone
	 * TIMESTAMP DateValue(TIMESTAMP DateValue) //
	 * TIMESTAMP DateValue( DateValue) // Creates timestamp from DATE
	 * TIMESTAMP DateValue( TIMESTAMP DateValue) //
	 * TIMESTAMP DateValue(REAL/FLOAT/DECIMAL DateValue) // Creates timestamp from REAL, FLOAT or DOUBLE representing
	 * seconds since January 1, 1970, 00:00:00 GMT.
	 */
	@Override
	public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
			throws FunctionException
	{
		outValue.setNull();
		Value param0 = values[paramCols[0]];

		if (param0.isNull())
		{
			return;
		}

		switch (param0.getDataType().getBaseType())
		{
			case 261:
				outValue.setDate(param0.getDate());
				return;
			case 262:
				outValue.setTimestamp(param0.getTimestamp());
				return;
			case 263:
			case 264:
			{
				// For 1.5 seconds, millis is 1500 for the timestamp; the fraction 0.5 is then
				// passed to setNanoSeconds as 500000000.
				long millis = (long) (param0.getDouble() * 1000);
				outValue.setTimestamp(new Timestamp(millis));
				double nanos = param0.getDouble() % 1;
				outValue.setNanoSeconds((int) Math.round(nanos * 1e9 )); 
				return;
			}
			case 265:
			{
				// The multiply is done in long via 1000L, so large second counts don't overflow
				// int arithmetic.
				long milliscds = param0.getInteger() * 1000L;
				outValue.setTimestamp(new Timestamp(milliscds));
				return;
			}
			case 267:
			{
				// With only one argument, 267 text leaves the switch and reaches the setString
				// fallback below.
				if (paramCols.length == 2)
				{
					Value param1 = values[paramCols[1]];

					if (param1.isNull())
					{
						return;
					}

					// lastFormatString is updated only after parse succeeds, so a format that
					// fails to parse doesn't leave a key pointing at the old format.
					if ( (lastFormatString == null) || !lastFormatString.equals(param1.toString()))
					{
						String temp = param1.toString();
						format = DateTimeFormat.parse(temp, 262, false);
						lastFormatString = temp;
					}

					format.parseDate(param0.toString(), outValue);
					return;
				}
			}
		}

		try
		{
			outValue.setString(param0.toString().trim());
		}
		catch (IllegalArgumentException e)
		{
			// A failed conversion is reported as FunctionException 3953020 carrying the original
			// argument.
			throw new FunctionException(3953020, new Object[] { param0 });
		}
	}
}
