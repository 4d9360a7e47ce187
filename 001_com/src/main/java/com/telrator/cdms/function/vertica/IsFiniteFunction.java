package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

// SYNTAX: isfinite (date_time)
//	Tests date and time input values for finity. 
//	Returns true for any non-null date_time. Returns null if date_time is null.
public class IsFiniteFunction extends AbstractFunction {

	public IsFiniteFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(Value[] registers, int[] operands, Value result, QueryExecutionContext qec) throws FunctionException {
		result.setNull();

		Value param0 = registers[operands[0]];

		if (param0.isNull())
			return;

		// The value is never read beyond its null check, so its type is not validated here.
		result.setBoolean(true);
	}
}
