package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class UnichrFunction extends AbstractFunction implements FunctionConstants {

    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.UnicharFunction");

	public UnichrFunction(int identifier) {
		super(identifier);
	}

	@Override
	public void compute(Value[] values, int[] paramCols, Value outValue,
			QueryExecutionContext qec) throws FunctionException {

		//If argument is null, return null
		if (values[paramCols[0]].isNull()){
			outValue.setNull();
			return;
		}

		//If a non-integer ( %f and %e ) is specified as the argument,
		//truncate it before converting to the UTF codepoint,
		//rather than treating it as an error.

		long	inCodePoint = -1;
		// Base types not listed here leave inCodePoint at -1, which the range check below rejects.
		switch (values[paramCols[0]].getBaseType()){
			case 263 :
				inCodePoint = values[paramCols[0]].getBigDecimal().longValue();
				break;
			case 264 :
				// The cast truncates toward zero, so 65.9 becomes 65.
				inCodePoint = (long) values[paramCols[0]].getFloat();
				break;
			case 265 :
				inCodePoint = values[paramCols[0]].getLong();
				break;
			case 267 :
				try
				{
					// Long.parseLong rejects fractional text such as "65.5", so a fractional
					// string gives an error instead of being truncated.
					inCodePoint = Long.parseLong(values[paramCols[0]].toString());
				}
				catch (NumberFormatException e)
				{
					throw new FunctionException(3952059, new Object[] {values[paramCols[0]]});
				}
				break;
			default :
				break;
		}

		//Anything above 2147483647 (0x7fffffff) is an overflow error.
		if (inCodePoint > 0x7fffffff){
			throw new FunctionException(3952050, new Object[] {values[paramCols[0]]});
		}

		//The code point must be between 0 and 1114111 to avoid an error.
		if ((inCodePoint < 0) || (inCodePoint > 1114111)){
			throw new FunctionException(3952055, new Object[] {values[paramCols[0]]});
		}

		//the value cannot be between 55296 and 57343 which are reserved for surrogates.
		if ((inCodePoint >= 55296) &&
			(inCodePoint <=57343)){
			throw new FunctionException(3952056, new Object[] {values[paramCols[0]]});
		}

		// The value is within 0..1114111 here, so the int cast cannot overflow.
		int unichar = (int) inCodePoint;

		//If the character is undefined, throw an error
		if (!Character.isDefined(unichar)){
			throw new FunctionException(3952057, new Object[] {values[paramCols[0]]});
		}

		//The chr function interprets the argument as a single byte value.
		//The unichr function treats the argument value as a Unicode code point.
		outValue.setString(new String(Character.toChars(unichar)));
	}
}
