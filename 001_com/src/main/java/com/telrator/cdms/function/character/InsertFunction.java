/*
 * Builds the result by splicing three parts: the text before the start, then the fourth argument's
 * text, then whatever follows the replaced span. A null argument, a start outside 1 to the source
 * length, or a count that is zero, negative or above the int range leaves the output null.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/*
 * Replaces the given number of characters of the source, starting at a 1-based position, with a new string.
 */
public class InsertFunction
	extends AbstractFunction
{
	public InsertFunction(int identifier)
	{
		super(identifier);
	}

	@Override
	public void compute(Value[] values,
											int[]   paramCols,
											Value   outValue,
											QueryExecutionContext qec)
	throws FunctionException
	{
		outValue.setNull();

		Value firstParam = values[paramCols[0]];
		Value secondParam = values[paramCols[1]];
		Value thirdParam = values[paramCols[2]];
		Value fourthParam = values[paramCols[3]];

		// If any param is null then we return null.
		//
		if(firstParam.isNull() ||
				secondParam.isNull() ||
				thirdParam.isNull() ||
				fourthParam.isNull())
			return;

		String source = firstParam.toString();
		// Start and count are read as BigDecimal and truncated when the base type is 263, and as
		// long otherwise.
		long start = secondParam.getBaseType() == 263 ? secondParam.getBigDecimal().longValue() : secondParam.getLong();
		if (start > Integer.MAX_VALUE)
			return;
		if (start <= 0)
			return;
		if (start > source.length())
			return;
		// This converts the start to a 0-based index; a start equal to the length is allowed and
		// replaces only the last character.
		start--;

		long length = thirdParam.getBaseType() == 263 ? thirdParam.getBigDecimal().longValue() : thirdParam.getLong();
		if (length > Integer.MAX_VALUE)
			return;
		if (length <= 0)
			return;

		int begin = (int)start;
		StringBuilder b = new StringBuilder();
		b.append(source.substring(0, begin));
		b.append(fourthParam.toString());
		// end is clamped to the source length, so a count past the end removes the rest. Example:
		// 'abcdef', start 2, count 3 and 'XY' give 'a' + 'XY' + 'ef' = 'aXYef'.
		int end = (int)Math.min(source.length(), start + length);
		b.append(source.substring(end));
		outValue.setString(b.toString());
	}

}
