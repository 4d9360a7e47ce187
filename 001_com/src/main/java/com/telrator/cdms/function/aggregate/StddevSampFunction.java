/*
 * Computes a running sample standard deviation from a count, a sum and a sum of squares, dividing
 * by n - 1 instead of n. The first non-null value sets up state and outputs null, because one
 * value gives no sample deviation. Later values output sqrt((sum(x^2) - sum(x)^2/n)/(n - 1)).
 * While all values match the first, the result is exactly 0, and a result of infinity or NaN
 * raises a FunctionException.
 */
package com.telrator.cdms.function.aggregate;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class StddevSampFunction extends AggregateFunction implements FunctionConstants {

    // success values needed for processing
    protected double sumValue;
    protected double sumValue2;
    protected double stddevValue;
    protected double count;
    protected boolean same=true;
    protected double sameValue;

    // the constructor
    public StddevSampFunction(int identifier) {
        super(identifier);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    // executes an aggregate STDDEV_SAMP function
    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
            throws FunctionException {
        if (outValue.getBaseType() == 266) {
            // fill in null values for null parameters
            outValue.setNull();
            return;
        }
        Value param0 = values[paramCols[0]];   // column

        // Null inputs are skipped, and the last result is returned, or null before any value.
        if (param0.isNull()) {
            if (count == 0)
                outValue.setNull();
            else
                outValue.setDouble(stddevValue);
            return;
        }
        if (count == 0) {
            // setup initial state
            count += 1;
            sumValue = sameValue = param0.getDouble();
            sumValue2 = param0.getDouble() * param0.getDouble();
            if (Double.isInfinite(sumValue2) || Double.isNaN(sumValue2))
                throw new FunctionException(3956300, new Object[] { "STDDEV_SAMP", param0 });
            // A single value has no sample deviation, so the output is null.
            outValue.setNull();
            return;
        } else {
            // update the variables
            count += 1;
            // For inputs 2 and 4 the sum is 6, the squares add to 20 and n is 2, so (20 - 18)/1 =
            // 2 and the result is about 1.414.
            sumValue += param0.getDouble();
            sumValue2 += param0.getDouble() * param0.getDouble();
            // Matching values short-circuit to 0, so rounding in the sums cannot make the result
            // nonzero.
            if (same) {
                if (Double.compare(sameValue, param0.getDouble()) == 0) {
                    stddevValue = 0d;
                    outValue.setDouble(stddevValue);
                    return;
                }
                same = false;
            }
            // ((sum(x^2) - (sum(x)^2)/n) / (n-1))
            double variance = ((sumValue2 - (sumValue * sumValue / count)) / (count - 1));
            // Clamping rounding-negative variance to 0 keeps sqrt from giving NaN.
            stddevValue = variance < 0 ? 0 : Math.sqrt(variance);
            if (Double.isInfinite(stddevValue) || Double.isNaN(stddevValue))
                throw new FunctionException(3956300, new Object[] { "STDDEV_SAMP", param0 });
        }
        // return the result
        outValue.setDouble(stddevValue);
    }
}
