/*
 * Converts its first argument to the output value. With one argument the conversion goes by base
 * type. With two, the first argument's text is parsed using a format built from the second.
 * outValue is cleared before anything else, so a null in either argument leaves a null result.
 */
package com.telrator.cdms.function.convert;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.parser.DateTimeFormat;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * The ToDate Function
 */
public class ToDateFunction extends AbstractFunction implements FunctionConstants
{
	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.convert.ToDateFunction");

	public ToDateFunction(int identifier)
	{
		super(identifier);
	}

	/*
	 * (non-Javadoc)
	 * @see com.telrator.cdms.function.AbstractFunction#compute(com.telrator.data.Value [], int [],
	 * com.telrator.data.Value , com.telrator.server.qe.QueryExecutionContext)
	 */
	@Override
	public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
			throws FunctionException
	{
		Value param0;
		Value param1;

		outValue.setNull();

		param0 = values[paramCols[0]];

		// Check for NULL values
		if (param0.isNull())
		{
			return;
		}

		// Handle TO_DATE([fld])
		if (paramCols.length == 1)
		{
			// With one argument, 261 goes through setDate, 262 is copied whole, and every other
			// base type is trimmed and handed to setString, so surrounding blanks never reach the
			// conversion.
			switch (param0.getDataType().getBaseType())
			{
				case 261:
					outValue.setDate(param0.getDate());
					break;
				case 262:
					outValue.copyFrom(param0);
					break;

				default:
				{
					try
					{
						outValue.setString(param0.toString().trim());
					}
					catch (IllegalArgumentException e)
					{
						// A failed string conversion is reported as FunctionException 3953000
						// carrying the original argument.
						throw new FunctionException(3953000, new Object[] { param0 });
					}
				}
			}
		}
		else
		{
			// Handle TO_DATE([fld],[frmt])
			param1 = values[paramCols[1]];

			// Check for NULL values
			if (param1.isNull())
			{
				return;
			}

			//Create the new DateTimeFormat object
			DateTimeFormat format = DateTimeFormat.parse(param1.toString(), 261, true, true);

			// Unlike the parse functions, no format is cached here: it is parsed on every call
			// with base type 261 and both flags true.
			format.parseDate(param0.toString(), outValue);
		}
	}
}
