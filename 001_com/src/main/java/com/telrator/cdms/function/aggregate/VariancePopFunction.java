/*
 * Computes a running population variance. Each non-null value updates a count, a sum and a sum of
 * squares, and the output is (sum(x^2) - sum(x)^2/n)/n. Exact repeats of the first value keep the
 * result at 0 without using the sums. A null input returns the last result, or null before any
 * value. A negative result from rounding is raised to 0, and a result of infinity or NaN raises a
 * FunctionException.
 */
package com.telrator.cdms.function.aggregate;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class VariancePopFunction extends AggregateFunction implements FunctionConstants {

    // success values needed for processing
    protected double sumValue;
    protected double sumValue2;
    protected double varianceValue;
    protected double count;
    protected boolean same=true;
    protected double sameValue;

    // the constructor
    public VariancePopFunction(int identifier) {
        super(identifier);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    // executes an aggregate VARIANCE_POP function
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
                outValue.setDouble(varianceValue);
            return;
        }

        if (count == 0) {
            // setup initial state
            count += 1;
            // The first value outputs varianceValue's initial 0.
            sumValue = sameValue = param0.getDouble();
            sumValue2 = param0.getDouble() * param0.getDouble();
            if (Double.isInfinite(sumValue2) || Double.isNaN(sumValue2))
                throw new FunctionException(3956300, new Object[] { "VARIANCE_POP", param0 });
        } else {
            // update the variables
            count += 1;

            // For inputs 1, 2 and 3 the sum is 6, the squares add to 14 and n is 3, so (14 -
            // 36/3)/3 = 2/3.
            sumValue += param0.getDouble();
            sumValue2 += param0.getDouble() * param0.getDouble();
            if (same) {
                // While all values equal the first, the variance is exactly 0.
                if (Double.compare(sameValue, param0.getDouble()) == 0) {
                    varianceValue = 0d;
                    outValue.setDouble(varianceValue);
                    return;
                }
                same = false;
            }
            // ((sum(x^2) - (sum(x)^2)/n) /n)
            varianceValue = ((sumValue2 - (sumValue * sumValue / count)) / count);
            // Cancellation in the subtraction can leave a tiny negative value.
            if (varianceValue < 0)
                varianceValue = 0;
            if (Double.isInfinite(varianceValue) || Double.isNaN(varianceValue))
                throw new FunctionException(3956300, new Object[] { "VARIANCE_POP", param0 });
        }
        outValue.setDouble(varianceValue);
    }
}
