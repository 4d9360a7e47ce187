package com.telrator.cdms.function.convert;

import com.telrator.cdms.function.AbstractOracleFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.parser.DateTimeFormat;
import com.telrator.cdms.services.parser.NumberFormat;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * The ToChar Function
 *
 */
public class ToCharFunction extends AbstractOracleFunction implements FunctionConstants
{
	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.convert.ToCharFunction");

	public ToCharFunction(int identifier)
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

		// Cleared first so every early return below yields NULL.
		outValue.setNull();

		param0 = values[paramCols[0]];

		// Handle TO_CHAR([fld]) function
		if (paramCols.length == 1)
		{
			if (param0.isNull())
			{
				return;
			}

			// TO_CHAR with one argument is the value's string form, validated non-strictly.
			outValue.setString(param0.toString());
			outValue.validate(false);
			return;
		}
		else
		// Handle TO_CHAR([fld],[frmt])
		{
			//nullify paramCols if they have an empty string.
			nullifyEmptyString(values);
			
			// Read only after the empty-string step, so an empty argument takes the NULL path
			// below.
			param1 = values[paramCols[1]];

			// Check for NULL values
			if (param0.isNull() || param1.isNull())
			{
				return;
			}

			// Base types 263, 264 and 265 use a number template. All others use a date/time
			// format.
			switch (param0.getBaseType())
			{
				case 263:
				case 264:
				case 265:
				
					NumberFormat f = NumberFormat.parseTemplate(param1.toString());
					f.parseNumericToString(param0,outValue);
					break;
					
				default:
					// Create the new DateTimeFormat object
					DateTimeFormat format = DateTimeFormat.parse(values[paramCols[1]].toString(), param0.getBaseType(), true);

					// The TO_CHAR function honors the fill mode, which means that leading zeros
					// are supplied for fields of variable width if necessary to maintain the fixed
					// width implied by the corresponding format code.
					// e.g. tochar(date '2009-01-1', 'YY/MM/DD') => '09/1/1' if not filled, '09/01/01' when filled.
					format.setIsFillModeHonored(true);

					// Other base types reach no case and keep the NULL set at the start.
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
			}
		}
	}

	/**
	 * Convert a number format template to the internal template syntax.
	 * 
	 * @param in
	 *            source template
	 * @return converted template
	 */
	public static String convertTemplate(String in)
	{
		// Maps template characters one for one: 9 becomes #, g and G become a grouping comma, D
		// and d become a decimal point, and $ becomes the currency sign ¤. For example, "9G999D99"
		// becomes "#,###.##".
		if (in.indexOf('9') > -1)
		{
			in = in.replace('9', '#');
		}
		if (in.indexOf('g') > -1)
		{
			in = in.replace('g', ',');
		}
		if (in.indexOf('G') > -1)
		{
			in = in.replace('G', ',');
		}
		if (in.indexOf('$') > -1)
		{
			in = in.replace('$', '¤');
		}
		if (in.indexOf('D') > -1)
		{
			in = in.replace('D', '.');
		}
		if (in.indexOf('d') > -1)
		{
			in = in.replace('d', '.');
		}
		return in;
	}
}
