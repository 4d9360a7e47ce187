package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.aggregate.AggregateFunction;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

// SYNTAX: BIT_XOR (expression)
//	Not evaluated locally; compute always throws a "not supported" exception.
public class BitXorFunction extends AggregateFunction {

	public BitXorFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(Value[] registers, int[] operands, Value result, QueryExecutionContext qec) throws FunctionException {
		// Error 3910001 takes the function name as its only argument, the same pattern used by
		// BIT_AND and BIT_OR.
		throw new FunctionException(3910001, new Object[]{"BIT_XOR"});
	}
}
