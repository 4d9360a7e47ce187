/*
 * Renders the first argument as a string through a DateTimeFormat built from the second argument's
 * text, picking the formatter call by the first argument's base type. A null in either argument
 * gives a null result. Otherwise the string is written to outValue and then validated
 * non-strictly.
 */
package com.telrator.cdms.function.convert;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.parser.DateTimeFormat;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.text.SimpleDateFormat;

public class FormatDateFunction extends DateFormatFunction implements FunctionConstants
{
	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.convert.FormatDateFunction");

	String lastFormatString = null;

	SimpleDateFormat lastFormatter = null;


	public FormatDateFunction(int identifier)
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
		// Returns a new instance with the same id rather than copying fields, so the copy starts
		// with its fields unset.
		return new FormatDateFunction(id);
	}

	// Formats a DATE, TIME or TIMESTAMP value as a string using the given format.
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
			// The format text is parsed anew on every call, with the first argument's base type
			// passed along with it.
			DateTimeFormat format = DateTimeFormat.parse(param1.toString(), param0.getBaseType(), true);

			// A base type other than 261, 268 or 262 matches no case, so no string is set and only
			// the validate call below runs.
			switch (param0.getBaseType())
			{
				case 261:
					outValue.setString(format.formatDate(param0.getLocalDate()));
					break;
				case 268:
					outValue.setString(format.formatTime(param0));
					break;
				case 262:
					outValue.setString(format.formatDateTime(param0));
					break;
			}

			// Now we will validate the Newly Constructed value
			outValue.validate(false);

		}

	}
}
