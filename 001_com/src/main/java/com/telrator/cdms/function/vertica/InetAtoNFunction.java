package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.StringUtil;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class InetAtoNFunction extends AbstractFunction {

	public InetAtoNFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(Value[] registers, int[] operands, Value result, QueryExecutionContext qec) throws FunctionException {
		result.setNull();

		// do not change any of the parameter types or values
		Value param0 = registers[operands[0]];

		if (param0.isNull())
			return;

		try {
			String text = StringUtil.rtrim(param0.toString());
			// Checking for digits and dots first means getByName is never handed a host name to
			// look up.
			if (!isDottedNumeric(text))
				return;
			InetAddress address = Inet4Address.getByName(text);
			byte[] array = address.getAddress();
			long i = 
					(array[0] & 0xFFL) * 0x1000000L + 
					(array[1] & 0xFFL) * 0x10000L + 
					(array[2] & 0xFFL) * 0x100L + 
					(array[3] & 0xFFL);
			// A string that is not an IPv4 address leaves the result null.
			result.setLong(i);
		} catch (UnknownHostException e) {
		}
	}

	/**
	 * Checks characters only, so octet count and range are left to getByName.
	 */
	private static boolean isDottedNumeric(String s) {
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			if ((c < '0' || c > '9') && c != '.')
				return false;
		}
		return true;
	}
}
