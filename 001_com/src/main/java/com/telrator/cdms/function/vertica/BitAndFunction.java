package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.aggregate.AggregateFunction;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

// SYNTAX: BIT_AND (expression)
//	Not evaluated locally; compute always throws a "not supported" exception.
public class BitAndFunction extends AggregateFunction {

	public BitAndFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(Value[] registers, int[] operands, Value result, QueryExecutionContext qec) throws FunctionException {
		// Error 3910001 takes the function name as its only argument, the same pattern used by
		// BIT_OR and BIT_XOR.
		throw new FunctionException(3910001, new Object[]{"BIT_AND"});
	}
}
