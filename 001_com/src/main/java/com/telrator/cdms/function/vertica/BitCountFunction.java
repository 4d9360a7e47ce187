package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

// SYNTAX: BIT_COUNT (expression)
//	Returns the number of bits in a binary string that have a value of 1. 
public class BitCountFunction extends AbstractFunction {

	public BitCountFunction(final int id) {
		super(id);
	}
	
	@Override
	public void compute(Value[] registers, int[] operands, Value result, QueryExecutionContext qec) throws FunctionException {
		result.setNull();

		// do not change any of the parameter types or values
		Value param0 = registers[operands[0]];
		
		if (param0.isNull())
			return;
		
		// A long accumulator, and an empty byte array gives 0 rather than null.
		long c = 0;
		for (byte b : param0.getByteArray())
			c += Integer.bitCount(b & 0xff);
		result.setLong(c);
	}
}
