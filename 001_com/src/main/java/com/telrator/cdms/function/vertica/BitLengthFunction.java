/*
 * Computes the length in bits of a binary or varchar value, with a null result for null input.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.io.UnsupportedEncodingException;

public class BitLengthFunction extends AbstractFunction {

	public BitLengthFunction(final int id) {
		super(id);
	}
	
	@Override
	public void compute(Value[] registers, int[] operands, Value result, QueryExecutionContext qec) throws FunctionException {
		// Cleared first so the early return on a null argument leaves the result null.
		result.setNull();

		// do not change any of the parameter types or values
		Value param0 = registers[operands[0]];
		
		if (param0.isNull())
			return;
	
		int count = 0;
		// Base type 257 counts raw bytes times 8; 267 counts UTF-8 bytes, so 'é' is 2 bytes and
		// gives 16; any other base type matches no case and yields 0.
		switch (param0.getBaseType()) {
		case 257: // binary
			count = param0.getByteArray().length * 8;
			break;
		case 267: // varchar
			String s = param0.toString();
			try {
				count = s.getBytes("UTF-8").length * 8;
			} catch (UnsupportedEncodingException e) {
				throw new FunctionException(e);
			}
			break;
		}
		result.setLong(count);
	}
}
