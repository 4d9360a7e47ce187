/*
 * Matches the first argument against search/result pairs and returns the result of the first pair
 * that matches, or a trailing default, or null. Arguments run as expr, search1, result1, search2,
 * result2, ..., with an optional final default.
 */
package com.telrator.cdms.function.conditional;

import com.telrator.cdms.function.AbstractOracleFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.data.ValueComparator;
import com.telrator.server.qe.QueryExecutionContext;

public class DecodeFunction extends AbstractOracleFunction implements FunctionConstants{
    public DecodeFunction(int identifier) {
        super(identifier);
    }

    @Override
	public void compute(Value[] values, int[] paramCols, Value outValue,
            QueryExecutionContext qec) throws FunctionException {

        outValue.setNull();
        nullifyEmptyString(values);

        Value compareTo = values[paramCols[0]];
        boolean isCaseSensitive = qec.getQueryMetaInfo().isComparisonsCaseSensitive();
        boolean isIgnoringTrailingSpaces = qec.getQueryMetaInfo().getIgnoreTrailingSpaces();

        // Taken once so that a null key can still match a null search value through the both-null
        // branch below.
        boolean nullCheck = compareTo.isNull();

        for(int i = 1; i < paramCols.length; i++) {
            // Post-increment reads the search value and leaves i on its paired result; the loop
            // header's i++ then moves on to the next search value.
            Value test = values[paramCols[i++]];
            // got a match?
            if (ValueComparator.TRUE_BOOLEAN == ValueComparator.equalsWithImplicitCasting(compareTo, test, isCaseSensitive, isIgnoringTrailingSpaces)) {
                outValue.copyFrom(values[paramCols[i]]);
                return;
            } else {
                // No match on values, are they both null
                if (nullCheck && test.isNull()) {
                    outValue.copyFrom(values[paramCols[i]]);
                    return;
                } else {
                    // if we have an extra column here it is the default result
                    if ((paramCols.length - i) == 2) {
                        outValue.copyFrom(values[paramCols[++i]]);
                        return;
                    }
                }
            }


        }

    }
}
