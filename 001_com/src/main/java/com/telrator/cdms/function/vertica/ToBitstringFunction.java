package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigInteger;

public class ToBitstringFunction extends AbstractFunction {
	public ToBitstringFunction(int id) { super(id); }
	
	public void compute(Value[] args, int[] argIndexes, Value output, QueryExecutionContext qec) throws FunctionException {
		output.setNull();
		Value bin = args[argIndexes[0]];
		if (bin.isNull()) return;
		
		// The bytes are read as a big-endian two's-complement number and printed in base 2 with
		// leading zeros dropped, so {0x05} gives "101". An empty array throws.
		BigInteger big = new BigInteger(bin.getByteArray());
		output.setString(big.toString(2));
	}
}
