/*
 * Parses a string of 0s and 1s into a byte array sized to whole bytes, right-aligning the bits.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigInteger;

public class BitStringToBinaryFunction extends AbstractFunction {

	public BitStringToBinaryFunction(final int id) {
		super(id);
	}

	// SYNTAX: BIT_STRING_TO_BINARY (string)
	//
	// string		A string of 1s and 0s to be converted to binary.
	@Override
	public void compute(Value[] registers, int[] operands, Value result, QueryExecutionContext qec) throws FunctionException {
		result.setNull();

		Value param0 = registers[operands[0]];

		if (param0.isNull())
			return;

		String bits = param0.toString();
		BigInteger bi = new BigInteger(bits, 2);
		byte[] raw = bi.toByteArray();
		// Sizes the output as ceil(length / 8); toByteArray may add a sign byte ('11111111' gives
		// 00 FF) or return fewer bytes ('0000000000000001' gives 01), so only the low n bytes are
		// copied, right-aligned, giving FF and 00 01.
		byte[] out = new byte[(bits.length() + 7) / 8];
		int n = Math.min(raw.length, out.length);
		System.arraycopy(raw, raw.length - n, out, out.length - n, n);
		result.setByteArray(out);
	}

}
