package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.date.ExtractDowFunction;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

// SYNTAX: dayofweek_iso (date_time)
//	Returns the ISO day of the week as an integer value in the range 1 to 7, where Monday is 1.
//	NOTE: this function inherits most behaviour from EXTRACT_DOW except correct the subtraction below
public class DayOfWeekISOFunction extends ExtractDowFunction {

	public DayOfWeekISOFunction(final int id) {
		super(id);
	}
	
	@Override
	public void compute(Value[] registers, int[] operands, Value result, QueryExecutionContext qec) throws FunctionException {
		// The superclass produces a Sunday-first 1..7 value, or null.
		super.compute(registers, operands, result, qec);
		
		if (!result.isNull()) {
			// Shifting down by one makes Monday (2) become 1; Sunday (1) becomes 0, which is then
			// mapped to 7.
			long x = result.getLong() - 1L;
			result.setLong(x ==0 ? 7L : x);
		}
	}
}
