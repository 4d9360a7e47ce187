/*
 * Computes a running discrete percentile. Each non-null column value is stored, the whole list is
 * re-sorted in the requested direction, and the element at the percentile's position is written to
 * the output. The first non-null row checks the percentage, fixes the sort direction and creates
 * the list and the last-result holder, and later rows reuse them. A null column value repeats the
 * last result, and clone gives the copy empty state so it starts its own aggregation.
 */
package com.telrator.cdms.function.aggregate;

import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PercentileDiscFunction extends AggregateFunction {

    /**
     * Collected column values, held as BigDecimal, Double or Long to match the column's base type
     * and re-sorted on every call.
     */
    private List     data;
    /**
     * Null until the first non-null row; 0 means ascending and 1 means reverse order.
     */
    private Integer  orderSpec;
    /**
     * Last percentile written, replayed when a later column value is null.
     */
    private Value    previous;

    // the constructor
    public PercentileDiscFunction(int identifier) {
        super(identifier);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        PercentileDiscFunction percentileDisc = (PercentileDiscFunction)super.clone();

        percentileDisc.data = null;
        percentileDisc.orderSpec = null;
        percentileDisc.previous = null;
        return percentileDisc;
    }

    // executes an aggregate PERCENTILE_DISC function
    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue,
                    QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();
        if (outValue.getBaseType() == 266)
            // fill in null values for null parameters
            return;

        Value param0 = values[paramCols[0]];   // percentage
        Value param1 = values[paramCols[1]];   // column
        // Before any non-null row, previous is still null, so the output stays null.
        if (param1.isNull()) {
            if (previous != null) {
                // if the column value is NULL we should return the last valid percentile
                outValue.copyFrom(previous);
            }
            return;
        }

        Value param2 = values[paramCols[2]];   // order by

        // The percentage is checked on the first non-null row only, not on later rows.
        if (orderSpec == null) {
            boolean error = false;
            // The percentage must lie from 0 to 1 inclusive; other base types pass unchecked.
            switch (param0.getDataType().getBaseType()) {
                case 263:
                case 267:
                    error = param0.getBigDecimal().compareTo(BigDecimal.valueOf(0l)) < 0 || param0.getBigDecimal().compareTo(BigDecimal.valueOf(1l)) > 0;
                    break;
                case 265:
                    error = param0.getLong() < 0 || param0.getLong() > 1;
                    break;
                case 264:
                    error = param0.getDouble() < 0 || param0.getDouble() > 1;
                    break;
                default:
                    error = false;
            }
            if (error) {
                throw new FunctionException(3955280,
                                new Object[] { "PERCENTILE_DISC" });
            }
            previous = outValue.getDataType().createValue();
            previous.setNull();
            data = new ArrayList();
            String value = param2.toString();
            orderSpec = ("ASC".equalsIgnoreCase(value) || "".equals(value) ? 0 : 1);
        }

        // aggregate function, add data to the list
        switch (param1.getDataType().getBaseType()) {
            case 263:
            case 267:
                data.add(param1.getBigDecimal()); break;
            case 264:
                data.add(param1.getDouble()); break;
            case 265:
                data.add(param1.getLong()); break;
        }

        // Re-sorting the whole list after each insert keeps the positional pick correct.
        if (orderSpec == 0)
            Collections.sort(data);
        else
            Collections.sort(data, Collections.reverseOrder());

        int n = data.size();
        double p = param0.getDouble();
        // The position is ceil(p*n), counted from 1. For p = 0.5 and n = 4, ceil(2.0) = 2, so
        // index 1 is taken. For p = 0.3 and n = 5, ceil(1.5) = 2 also gives index 1. p = 0 gives
        // -1, which is clamped to 0.
        double d = Math.ceil(p * (double)n);
        Object o = data.get(Math.max(((int)d) - 1, 0));
        switch (param1.getDataType().getBaseType()) {
            case 263:
            case 267:
                outValue.setBigDecimal((BigDecimal)o); break;
            case 264:
                outValue.setDouble((Double)o); break;
            case 265:
                outValue.setLong((Long)o); break;
        }
        // Kept so that a following null column value returns this same result.
        previous.copyFrom(outValue);
    }
}
