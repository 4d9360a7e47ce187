/*
 * Parses the first argument's text into outValue, using a DateTimeFormat built from the second
 * argument with base type 261. The parsed format is kept on the instance together with its source
 * text, so rows that repeat the same format text parse it only once. A null in either argument
 * gives a null result.
 */
package com.telrator.cdms.function.convert;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.parser.DateTimeFormat;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class ParseDateFunction extends DateFormatFunction implements FunctionConstants
{
	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.convert.ParseDateFunction");

	/**
	 * Source text of the format now held in format; it stays null until the first call with
	 * non-null arguments.
	 */
	String lastFormatString = null;

	DateTimeFormat format;


	public ParseDateFunction(int identifier)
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
		// A new instance rather than a field copy, so each clone builds its own format cache
		// instead of sharing this one.
		return new ParseDateFunction(id);
	}

	// Parses a string into a DATE using the given format; the parsed format is cached.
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
			// The format is rebuilt only when the text differs from the cached text; ten rows all
			// using the same format text parse it once.
			if ( (lastFormatString == null) || !lastFormatString.equals(param1.toString()))
			{
				lastFormatString = param1.toString();
				format = DateTimeFormat.parse(lastFormatString, 261, false);
			}

			String inputString = param0.toString();
			format.parseDate(inputString, outValue);
		}
	}
}
