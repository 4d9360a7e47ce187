package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigInteger;

public class HexToBinaryFunction extends AbstractFunction {

	public HexToBinaryFunction(final int id) {
		super(id);
	}

	//SYNTAX: hex_to_binary (string)
	//
	// A string expression that must contain only hexadecimal digits. A leading 0x prefix is ignored, if present.
	// The return type of this function is the data type VARBINARY
	@Override
	public void compute(Value[] registers, int[] operands, Value result, QueryExecutionContext qec) throws FunctionException {
		result.setNull();

		Value param0 = registers[operands[0]];

		if (!param0.isNull()) {
			String s = param0.toString();
			// Only a lowercase 0x prefix is removed; the digits themselves may be either case,
			// because BigInteger parses radix 16 without regard to case.
			if (s.startsWith("0x"))
			    s = s.substring(2);
			BigInteger bi = new BigInteger(s, 16);
			// '0x1F' gives the single byte 0x1F.
			byte[] b = bi.toByteArray();
			byte[] x = new byte[(s.length() + 1) / 2];
			int n = Math.min(b.length, x.length);
			System.arraycopy(b, b.length - n, x, x.length - n, n);
			result.setByteArray(x);
		}
	}

}
