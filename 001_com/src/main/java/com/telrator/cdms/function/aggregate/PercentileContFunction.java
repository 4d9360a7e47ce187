/*
 * Computes PERCENTILE_CONT over a group. The first row with a non-null value validates the
 * percentile and reads the sort direction. Each non-null row appends its value as a BigDecimal,
 * Double or Long, and the call then re-sorts the list and interpolates the result. The latest
 * result is kept in previous, so rows with a null value can emit it again.
 */
package com.telrator.cdms.function.aggregate;

import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PercentileContFunction extends AggregateFunction {
	private List data;
	/**
	 * 0 for an ASC or empty spec and 1 otherwise. It stays null until the first non-null value,
	 * and that null is the flag for lazy setup.
	 */
	private Integer orderSpec;
	private Value previous;

    public PercentileContFunction(int identifier) {
        super(identifier);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        PercentileContFunction cloned = (PercentileContFunction) super.clone();
        cloned.data = null;
        cloned.orderSpec = null;
        cloned.previous = null;
        return cloned;
    }

    @Override
    public void compute(final Value[] values, final int[] paramCols, final Value outValue, final QueryExecutionContext qec)
            throws FunctionException {

		// The output is cleared first, so every early return leaves null unless a previous result
		// is copied in.
		outValue.setNull();
        if (outValue.getBaseType() == 266) {
    		return;
    	}
		final Value percentile = values[paramCols[0]];
		final Value value = values[paramCols[1]];
		if (value.isNull()) {
			if (previous != null) {
				outValue.copyFrom(previous);
			}
			return;
		}
		final Value order = values[paramCols[2]];
		// The percentile must lie in [0, 1]. It is checked only on the first non-null value; later
		// rows' percentile is not checked.
		if (orderSpec == null) {
			boolean error = false;
			switch (percentile.getDataType().getBaseType()) {
			case 263:
			case 267:
				error = percentile.getBigDecimal().compareTo(BigDecimal.valueOf(0)) < 0 ||
					 	percentile.getBigDecimal().compareTo(BigDecimal.valueOf(1)) > 0;
				break;
			case 264:
				error = percentile.getDouble() < 0 || percentile.getDouble() > 1;
				break;
			case 265:
				error = percentile.getLong() < 0 || percentile.getLong() > 1;
				break;
			}
			if (error) {
				throw new FunctionException( 3955280, new Object[]{"PERCENTILE_CONT"} );
			}
			previous = outValue.getDataType().createValue();
			previous.setNull();
			data = new ArrayList();
			String s = order.toString();
			orderSpec = ("ASC".equalsIgnoreCase(s) || "".equals(s)) ? 0 : 1;
		}
		switch (value.getDataType().getBaseType()) {
		case 263:
		case 267:
			data.add(value.getBigDecimal());
			break;
		case 264:
			data.add(value.getDouble());
			break;
		case 265:
			data.add(value.getLong());
			break;
		}
		// Sorting uses the natural ordering of the boxed numbers; a descending spec reverses it,
		// so the same position formula counts from the other end.
		if (orderSpec == 0)
			Collections.sort(data);
		else
			Collections.sort(data, Collections.reverseOrder());
		// linear interpolation between the rows around position rn
		int n = data.size();
        double p = percentile.getDouble();
        // rn is the 1-based position. With p = 0.5 and 4 values, rn = 2.5, so frn = 2, crn = 3 and
        // the result is 0.5 * data[1] + 0.5 * data[2]. With 3 values rn = 2 exactly, and data[1]
        // is returned.
        final double rn = 1 + p * (n - 1);
        final double crn = Math.ceil(rn);
        final double frn = Math.floor(rn);
        if ((crn == frn) && (frn == rn)) {
            Object o = data.get((int)rn-1);
			switch (value.getDataType().getBaseType()) {
			case 263:
			case 267:
				outValue.setBigDecimal((BigDecimal)o);
				break;
			case 264:
				outValue.setDouble((Double)o);
				break;
			case 265:
				outValue.setLong((Long)o);
				break;
			}
       	} else {
			switch (value.getDataType().getBaseType()) {
			case 263:
			case 267:
				BigDecimal bd = ((BigDecimal)data.get((int)frn-1)).multiply(BigDecimal.valueOf(crn).subtract(BigDecimal.valueOf(rn)))
						.add(((BigDecimal)data.get((int)crn-1)).multiply(BigDecimal.valueOf(rn).subtract(BigDecimal.valueOf(frn))));
				outValue.setBigDecimal(bd);
				break;
			case 264:
		        double d = (crn - rn) * (Double)data.get((int)frn-1) + (rn - frn) * (Double)data.get((int)crn-1);
				outValue.setDouble(d);
				break;
			case 265:
		        // The long case interpolates in double and then casts, truncating toward zero.
		        long lo = (long)((crn - rn) * (Long)data.get((int)frn-1) + (rn - frn) * (Long)data.get((int)crn-1));
				outValue.setLong(lo);
				break;
			}
       	}
		// Kept so that a later row with a null value can emit this result again.
		previous.copyFrom(outValue);
    }

}
