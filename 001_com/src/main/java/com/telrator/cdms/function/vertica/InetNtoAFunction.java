/*
 * Formats an integer as dotted IPv4 text, taking the octets from the highest bits down.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class InetNtoAFunction extends AbstractFunction {

	public InetNtoAFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(Value[] registers, int[] operands, Value result, QueryExecutionContext qec) throws FunctionException {
		result.setNull();

		// do not change any of the parameter types or values
		Value param0 = registers[operands[0]];

		if (param0.isNull())
			return;

		int i = param0.getInteger();
		StringBuilder sb = new StringBuilder();
		// octets are unsigned
		sb.append( (i >> 24) & 0xff ).append('.')
		.append( (i >> 16) & 0xff ).append('.')
		.append( (i >> 8) & 0xff ).append('.')
		.append( (i >> 0) & 0xff );
		result.setString(sb.toString());
			
	}
}
