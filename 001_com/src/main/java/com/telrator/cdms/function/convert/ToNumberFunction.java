/*
 * Converts text to a number in outValue. With one argument this is setString on the trimmed text;
 * with two it uses a NumberFormat template parsed from the second argument. Both paths end with a
 * strict validate call. The exception is a two-argument call with a null argument, which returns
 * earlier.
 */
package com.telrator.cdms.function.convert;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.parser.NumberFormat;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * The ToNumber Function
 */
public class ToNumberFunction extends AbstractFunction implements FunctionConstants
{
	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.convert.ToNumberFunction");

	public ToNumberFunction(int identifier)
	{
		super(identifier);
	}

	/*
	 * (non-Javadoc)
	 * @see com.telrator.cdms.function.AbstractFunction#compute(com.telrator.data.Value [], int [],
	 * com.telrator.data.Value, com.telrator.server.qe.QueryExecutionContext)
	 */
	@Override
	public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
			throws FunctionException
	{
		Value param0;
		Value param1;

		// Clearing first means a null first argument leaves the result null on either path.
		outValue.setNull();
		param0 = values[paramCols[0]];

		if (paramCols.length == 1)
		{
			// Skip conversion for NULL values
			if (!param0.isNull())
			{
				try
				{
					outValue.setString(param0.toString().trim());
				}
				catch (NumberFormatException ex)
				{
					// A NumberFormatException from setString becomes FunctionException 3953120,
					// carrying the argument and the target type's name.
					throw new FunctionException(3953120, new Object[] { param0, outValue.getDataType().getName() });
				}
			}
		}
		else
		{
			param1 = values[paramCols[1]];

			// This early return skips validation; the one-argument path with a null argument does
			// not return and still reaches validate(true) with a null outValue.
			if (param0.isNull() || param1.isNull())
			{
				return;
			}

			String templateString = param1.toString();
			// The template is parsed again on every call; it is not cached.
			NumberFormat nf = NumberFormat.parseTemplate(templateString);
			nf.parseStringToNumeric(param0, outValue);
		}

		// Strictly validate the resulting value
		outValue.validate(true);

	}
}
