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
		
		// Each byte is printed in base 2 as eight digits, most significant bit first,
		// so {0x05} gives "00000101". An empty array gives an empty string.
		byte[] bytes = bin.getByteArray();
		StringBuilder sb = new StringBuilder(bytes.length * 8);
		for (byte b : bytes) sb.append(Integer.toBinaryString((b & 0xFF) | 0x100).substring(1));
		output.setString(sb.toString());
	}
}
