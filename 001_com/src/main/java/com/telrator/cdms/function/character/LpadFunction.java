/*
 * Left-pads a string to a target length with a padding string, which defaults to one space,
 * repeating it and cutting the last copy short as needed. A string longer than the target keeps
 * only its first targetLength characters. The length argument is converted according to its base
 * type and capped at the output type's maximum length, and a negative value yields the empty
 * string.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractOracleFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;

public class LpadFunction
extends AbstractOracleFunction
implements FunctionConstants {

	@SuppressWarnings("unused")
	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.LpadFunction");

	/**
	 * Upper bound used to clamp decimal lengths before intValue could wrap them.
	 */
	protected static final BigDecimal MAX_INT_AS_DECIMAL = BigDecimal.valueOf(Integer.MAX_VALUE);

	public LpadFunction(int identifier) {
		super(identifier);
	}

	@Override
	public void compute(Value[] values, int[] paramCols, Value outValue,
			QueryExecutionContext qec) throws FunctionException
	{
		outValue.setNull();
		nullifyEmptyString(values);

		Value firstParam = values[paramCols[0]];
		Value secondParam = values[paramCols[1]];

		// If any required param is null then we return null.
		//
		if(firstParam.isNull() || secondParam.isNull())
			return;

		StringBuilder sb = new StringBuilder();

		// default the optional padding string
		String padding = " ";

		// A third parameter column supplies the padding text, and a null there makes the result
		// null.
		if(paramCols.length == 3)
		{
			Value thirdParam = values[paramCols[2]];
			if(thirdParam.isNull())
				return;
			padding = thirdParam.toString();
		}
		String original = firstParam.toString();
		// Fractional lengths are rounded to an integer; lengths above the integer range are clamped,
		// and negative lengths give an empty result.
		int targetLength = 0;
		switch (secondParam.getBaseType()) {
		case 263: {
			BigDecimal bd = secondParam.getBigDecimal(); // cleaner
			// Decimals above the int range clamp to Integer.MAX_VALUE, negatives map to -1, and
			// the rest round half up, so 2.5 becomes 3.
			targetLength = bd.compareTo(MAX_INT_AS_DECIMAL) > 0 ? Integer.MAX_VALUE :
				(bd.compareTo(BigDecimal.valueOf(0)) < 0 ? -1 : bd.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
			break;
		}
		case 264 : {
			// Math.round on a float returns an int and saturates at the int range.
			targetLength = Math.round(secondParam.getFloat());
			break;
		}
		case 265 : {
			// Longs above the int range clamp to Integer.MAX_VALUE, and those below it map to -1.
			targetLength = secondParam.getLong() > Integer.MAX_VALUE ? Integer.MAX_VALUE :
				(secondParam.getLong() < Integer.MIN_VALUE ? -1 : secondParam.getInteger());
			break;
		}
	    }
		if(targetLength < 0)
		{
			outValue.setString("");
			return;
		}
		// Capping at the output type's maximum length keeps the result within what the output
		// value can hold.
		targetLength = Math.min(targetLength, ((PrimitiveDataType)outValue.getDataType()).getMaxLength());
		int lengthDiff = targetLength - original.length();
		// Example: 'ab', target 7, padding 'xy' give lengthDiff 5, two full copies 'xyxy' and one
		// extra 'x', producing 'xyxyxab'.
		int padTimes = lengthDiff / padding.length();
		for(int i = 0; i < padTimes; i++)
			sb.append(padding);
		int extra = lengthDiff % padding.length();
		for(int i = 0; i < extra; i++)
			sb.append(padding.charAt(i));

		sb.append(original);
		// A negative lengthDiff adds no padding, and the substring then cuts the original, so
		// 'abcdef' with target 3 gives 'abc'.
		if(targetLength == sb.length())
			outValue.setString(sb.toString());
		else
			outValue.setString(sb.substring(0, targetLength));
		return;
	}

}
