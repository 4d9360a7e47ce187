/*
 * Returns a copy of the largest argument, compared under the query's case-sensitivity and
 * trailing-space settings.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractOracleFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.data.ValueComparator;
import com.telrator.server.qe.QueryExecutionContext;

// SYNTAX: greatest (value1, value2, ...)
//	Returns the argument with the greatest value. 
//	All arguments are compared taking into account the rules for SQL comparison using ">".
public class GreatestFunction extends AbstractOracleFunction implements FunctionConstants {

	public GreatestFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(Value[] registers, int[] operands, Value result, QueryExecutionContext qec) throws FunctionException {
		result.setNull();
		nullifyEmptyString(registers);

		Value greatest = registers[operands[0]];
		// Read once per call, so every comparison in the loop applies the same rules.
		boolean caseSensitive = qec.getQueryMetaInfo().isComparisonsCaseSensitive();
		boolean ignoreTrailingSpaces = qec.getQueryMetaInfo().getIgnoreTrailingSpaces();

		// The current winner is replaced only when greaterThan(winner, next) returns
		// FALSE_BOOLEAN; any other result keeps it. For 3, 7, 5 the winner goes 3, then 7, and
		// stays 7; equal values pass the win to the later argument.
		for (int j = 1; j < operands.length; j++) {
			Value next = registers[operands[j]];
			ValueComparator.greaterThan(greatest, next, caseSensitive, ignoreTrailingSpaces);
			if (ValueComparator.greaterThan(greatest, next, caseSensitive, ignoreTrailingSpaces) == ValueComparator.FALSE_BOOLEAN)
				greatest = next;
		}
		// Copies into result rather than returning a register, so the arguments stay unchanged.
		result.copyFrom(greatest);
	}
}
