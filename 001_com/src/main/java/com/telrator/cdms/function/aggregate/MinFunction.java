/*
 * Keeps the smallest non-null argument value seen so far in the group and copies it to the output
 * on each call; a clone starts over with no value.
 */
package com.telrator.cdms.function.aggregate;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.data.ValueComparator;
import com.telrator.data.ValueFactory;
import com.telrator.server.qe.QueryExecutionContext;

public class MinFunction extends AggregateFunction implements FunctionConstants {

	/**
	 * VALUE_NULL until the first non-null value arrives. After that it is a separate value of the
	 * output's data type, so later rows overwrite it in place.
	 */
	protected Value minValue = ValueFactory.VALUE_NULL;

    public MinFunction(int identifier) {
        super(identifier);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MinFunction cloned = (MinFunction) super.clone();
        cloned.minValue = ValueFactory.VALUE_NULL;
        return cloned;
    }

    @Override
    public void compute(final Value[] values, final int[] paramCols, final Value outValue, final QueryExecutionContext qec)
            throws FunctionException {
    	if (outValue.getBaseType() == 266) {
    		outValue.setNull();
    		return;
    	}

		final Value candidate = values[paramCols[0]];

        // The first non-null value is copied in directly; after that the comparison decides, and a
        // null comparison result leaves the minimum unchanged. Because the test is
        // greater-than-or-equal, an equal value also replaces the stored one.
        if (minValue.isNull() && !candidate.isNull()) {
            minValue = outValue.getDataType().createValue();
            minValue.copyFrom(candidate);
        } else {
        	Value result = ValueComparator.greaterThanOrEqual(minValue, candidate,  qec.getQueryMetaInfo().isComparisonsCaseSensitive(), qec.getQueryMetaInfo().getIgnoreTrailingSpaces());
        	if (!result.isNull() && result.getBoolean()) {
        		minValue.copyFrom(candidate);
        	}
        }
        outValue.copyFrom(minValue);
    }
}
