/*
 * Concatenates its arguments, giving null if any one is null. When the output value's base type is
 * 4100, it copies the elements of two multi-element values into the output in order. Otherwise it
 * appends each argument's text in parameter order.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class ConcatFunction
extends AbstractFunction
implements FunctionConstants {

	@SuppressWarnings("unused")
	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.ConcatFunction");

	public ConcatFunction(int identifier) {
		super(identifier);
	}

	@Override
	public void compute(Value[] values, int[] paramCols, Value outValue,
			QueryExecutionContext qec) throws FunctionException {

		// Every parameter column is checked before any output is written, so a single null gives
		// null no matter what the others hold.
		for (int ndx = 0; ndx < paramCols.length; ndx++) {
			if (values[paramCols[ndx]].isNull()) {
				outValue.setNull();
				return; //skip if null found
			}
		}

		//handle differences between array+array concat and non-array concat
		if(outValue.getBaseType() == 4100)
		{//array return type means both params are arrays
			//allocate space
			int length1, length2;
			length1 = values[0].getNumElements();
			length2 = values[1].getNumElements();

			// Resizing first gives length1 + length2 slots, and the first loop fills slots 0
			// through length1-1 from the first value.
			outValue.setNumElements(length1 + length2);
			for(int j = 0; j < length1; j++)
			{
				outValue.getValue(j).copyFrom(values[0].getValue(j));
			}
			// The second loop fills from the end backward. With lengths 2 and 3, j=0 copies
			// element 2 of the second value into slot 4, and the last pass puts element 0 into
			// slot 2.
			for(int j = 0; j < length2; j++)
			{
				outValue.getValue(length1 + length2 - 1 -j).copyFrom(values[1].getValue(length2 - 1 - j));
			}
			return;
		}

		StringBuffer buffer = new StringBuffer();


		// Texts are appended with no separator, so 'ab' and 'cd' give 'abcd'.
		for (int ndx = 0; ndx < paramCols.length; ndx++) {
				buffer.append(values[paramCols[ndx]].toString());
		}

		outValue.setString(buffer.toString());

	}

}
