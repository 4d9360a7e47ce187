/*
 * Computes a running SUM over non-null values and returns the total so far on each call. The
 * accumulator starts as the shared null value. The first non-null input is copied into a fresh
 * value of the output type, and later inputs are added to it in place with the operation that
 * matches its base type. While every input so far is null, the output is null.
 */
package com.telrator.cdms.function.aggregate;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.operator.PlusFunction;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.server.qe.QueryExecutionContext;

public class SumFunction extends AggregateFunction implements FunctionConstants {

    /**
     * Shared null sentinel; it is replaced and never written to, so clone can reset to it.
     */
    protected Value sumValue = ValueFactory.VALUE_NULL;

    // the constructor
    public SumFunction(int identifier) {
        super(identifier);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SumFunction sum = (SumFunction)super.clone();

        sum.sumValue = ValueFactory.VALUE_NULL;
        return sum;
    }

    // executes an aggregate SUM function
    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
            throws FunctionException {
        if (outValue.getBaseType() == 266) {
            // fill in null values for null parameters
            outValue.setNull();
            return;
        }
        Value param0 = values[paramCols[0]];   // column

        if (sumValue.isNull() && ! param0.isNull()) {
            // A fresh value is needed because the later steps change sumValue in place.
            sumValue = outValue.getDataType().createValue();
            sumValue.copyFrom(param0);
        }
        else if (! sumValue.isNull() && ! param0.isNull()){
            // For base types that match none of these branches, the first value stays as the sum.
            if (sumValue.getBaseType() == 265) {
                sumValue.setLong(sumValue.getLong() + param0.getLong());
            } else if (sumValue.getBaseType() == 272) {
                // These two base types are added through PlusFunction's interval helpers, which
                // write the result into sumValue.
                PlusFunction.addIntervalDay(sumValue, sumValue, param0);
            } else if (sumValue.getBaseType() == 271) {
                PlusFunction.addIntervalYear(sumValue, sumValue, param0);
            } else if (sumValue.getBaseType() == 264) {
                sumValue.setDouble(sumValue.getDouble() + param0.getDouble());
            } else if (sumValue.getBaseType() == 263
                    || sumValue.getBaseType() == 267) {
                sumValue.setBigDecimal(sumValue.getBigDecimal().add(param0.getBigDecimal()));
            }
        }
        // return sum for this chunk
        outValue.copyFrom(sumValue);
    }
}
