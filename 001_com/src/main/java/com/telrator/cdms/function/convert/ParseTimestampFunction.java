/*
 * Parses the first argument's text into outValue, using a DateTimeFormat built from the second
 * argument with base type 262. The parsed format is kept with its source text on the instance, so
 * rows that repeat the same format text skip reparsing. A null in either argument gives a null
 * result.
 */
package com.telrator.cdms.function.convert;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.parser.DateTimeFormat;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class ParseTimestampFunction extends DateFormatFunction implements FunctionConstants
{
	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.convert.ParseTimestampFunction");

	/**
	 * Source text of the currently cached format; it stays null until a call with non-null
	 * arguments reaches the parse below.
	 */
	String lastFormatString = null;

	DateTimeFormat format;


	public ParseTimestampFunction(int identifier)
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
		// Builds a new instance with the same id rather than copying, so each clone keeps its own
		// format cache.
		return new ParseTimestampFunction(id);
	}

	// VARCHAR DateValue = VARCHAR: DateTimeFormat: As DateTimeString; no timezone
	// TIMESTAMP DateValue = VARCHAR: DateTimeFormat: As DateTimeString; no timezone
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
			// The format is reparsed only when the text differs from the last one, e.g.
			// alternating between two format texts reparses on every row.
			if ( (lastFormatString == null) || !lastFormatString.equals(param1.toString()))
			{
				lastFormatString = param1.toString();
				format = DateTimeFormat.parse(lastFormatString, 262, false);
			}

			String inputString = param0.toString();
			format.parseDate(inputString, outValue);
		}
	}
}
