/*
 * Computes a running population standard deviation. Each non-null value updates a count, a sum and
 * a sum of squares, and the output is sqrt((sum(x^2) - sum(x)^2/n)/n). While every value equals
 * the first one, the result is exactly 0 and the sums are not used. A null input repeats the last
 * result, or gives null before any value, and a result of infinity or NaN raises a
 * FunctionException.
 */
package com.telrator.cdms.function.aggregate;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class StddevPopFunction extends AggregateFunction implements FunctionConstants {

    // success values needed for processing
    protected double sumValue;
    protected double sumValue2;
    protected double stddevValue;
    /**
     * Number of non-null values seen; 0 means no state has been set up yet.
     */
    protected double count;
    /**
     * Stays true while every value equals sameValue, the first value seen.
     */
    protected boolean same=true;
    protected double sameValue;

    // the constructor
    public StddevPopFunction(int identifier) {
        super(identifier);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    // executes an aggregate STDDEV_POP function
    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
            throws FunctionException {
        if (outValue.getBaseType() == 266) {
            // fill in null values for null parameters
            outValue.setNull();
            return;
        }
        Value param0 = values[paramCols[0]];   // column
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
            // The first value leaves stddevValue at its initial 0, and that 0 is what gets output.
            sumValue = sameValue = param0.getDouble();
            sumValue2 = param0.getDouble() * param0.getDouble();
            if (Double.isInfinite(sumValue2) || Double.isNaN(sumValue2))
                throw new FunctionException(3956300, new Object[] { "STDDEV_POP", param0 });
        } else {
            // update the variables
            count += 1;

            // For inputs 2 and 4 the sum is 6, the squares add to 20 and n is 2, so (20 - 36/2)/2
            // = 1 and the result is 1.
            sumValue += param0.getDouble();
            sumValue2 += param0.getDouble() * param0.getDouble();
            // Exact repeats short-circuit to 0, which avoids rounding error from the sums.
            if (same) {
                if (Double.compare(sameValue, param0.getDouble()) == 0) {
                    stddevValue = 0d;
                    outValue.setDouble(stddevValue);
                    return;
                }
                same = false;
            }
            // ((sum(x^2) - (sum(x)^2)/n) /n)
            double variance = ((sumValue2 - (sumValue * sumValue / count)) / count);
            // Rounding can push variance slightly below zero; clamping avoids a NaN from sqrt.
            stddevValue = variance < 0 ? 0 : Math.sqrt(variance);
            if (Double.isInfinite(stddevValue) || Double.isNaN(stddevValue))
                throw new FunctionException(3956300, new Object[] { "STDDEV_POP", param0 });
        }
        // return the result
        outValue.setDouble(stddevValue);
    }
}
