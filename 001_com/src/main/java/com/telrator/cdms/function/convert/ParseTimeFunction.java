/*
 * Parses the first argument's text into outValue, using a DateTimeFormat built from the second
 * argument with base type 268. The parsed format is cached with its source text, so repeated
 * format text is parsed once per instance. A null in either argument gives a null result.
 */
package com.telrator.cdms.function.convert;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.parser.DateTimeFormat;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class ParseTimeFunction extends DateFormatFunction implements FunctionConstants
{
	/**
	 * Format text behind the cached format; null until the first call with non-null arguments.
	 */
	String lastFormatString = null;

	DateTimeFormat format;


	public ParseTimeFunction(int identifier)
	{
		super(identifier);
	}

	/*
	 * (non-Javadoc)
	 * @see com.telrator.cdms.function.convert.DateFormatFunction#clone()
	 */
	@Override
	public Object clone()
	{
		// A fresh instance with the same id, so a clone begins with an empty format cache.
		return new ParseTimeFunction(id);
	}

	// VARCHAR DateValue = VARCHAR: TimeFormat: As TimeString; no timezone
	// TIME DateValue = VARCHAR: TimeFormat: As TimeString; no timezone
	@Override
	public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
			throws FunctionException
	{
		Value param0 = values[paramCols[0]];
		Value param1 = values[paramCols[1]];

		if (param0.isNull() || param1.isNull())
		{
			outValue.setNull();
		}
		else
		{
			// The text is compared first, so the format is rebuilt only when a row brings
			// different format text.
			if ( (lastFormatString == null) || !lastFormatString.equals(param1.toString()))
			{
				lastFormatString = param1.toString();
				format = DateTimeFormat.parse(lastFormatString, 268, false);
			}

			String inputString = param0.toString();
			format.parseDate(inputString, outValue);
		}
	}
}
