/*
 * Turns a numeric or textual argument into a one-character string whose character code is that
 * value, which must lie between 0 and 255. The argument is read from values[0], and its base type
 * decides how it becomes a long.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class ChrFunction
extends AbstractFunction
implements FunctionConstants
{
	public ChrFunction(int identifier)
	{
		super(identifier);
	}

	@Override
	public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
	throws FunctionException
	{
		if(values[0].isNull())
		{
			outValue.setNull();
			return;
		}

		// code stays -1 for any base type the switch does not handle, and the range check below
		// then rejects it with an error.
		long code = -1;
		switch(values[0].getBaseType())
		{
		// Base type 263 is read as a BigDecimal and truncated by longValue, and 264 as a float
		// cast to long; both drop any fraction.
		case 263 :
			code = values[0].getBigDecimal().longValue();
			break;
		case 264 :
			code = (long)values[0].getFloat();
			break;
		case 265 :
			code = values[0].getLong();
			break;
		case 267 :
			try {
			code = Long.parseLong(values[0].toString());
			} catch (NumberFormatException e) {
				// Text that does not parse as a whole number, such as '6a', raises a function
				// error that carries the argument.
				throw new FunctionException(3952039, new Object[] {values[0]});
			}
			break;
		// TODO could we be a serial type?
		}
		// Values above the int range get their own error before the general range check.
		if(code > Integer.MAX_VALUE)
			throw new FunctionException(3952030, new Object[] {values[0]});
		if(code > 0xff || code < 0)
			throw new FunctionException(3952035, new Object[] {values[0]});

		// For code 65 the result is the string "A".
		char ch = (char)code;
		if(Character.isDefined(ch))
		{
			//write to string
			outValue.setString(Character.toString(ch));
		}
		else
		{
			throw new FunctionException(3952037, new Object[] {values[0]});
		}
	}

}
