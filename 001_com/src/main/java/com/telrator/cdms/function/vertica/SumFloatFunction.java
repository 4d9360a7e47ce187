/*
 * Accumulates a running sum in sumValue across calls and copies it to the output on each call. The
 * first non-null argument is copied in as the starting value. Later non-null arguments are added
 * as doubles: base type 265 is read via getLong, 264 via getDouble, and 263 or 267 via
 * getBigDecimal. Null arguments leave the sum unchanged, and clone resets it so each copy starts
 * empty.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.aggregate.AggregateFunction;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.server.qe.QueryExecutionContext;

public class SumFloatFunction extends AggregateFunction implements FunctionConstants {
    /**
     * Starts as VALUE_NULL; the first non-null argument replaces it with a new Value built from
     * the output's data type.
     */
    protected Value sumValue = ValueFactory.VALUE_NULL;

    public SumFloatFunction(int id) { super(id); }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SumFloatFunction function = (SumFloatFunction)super.clone();
        function.sumValue = ValueFactory.VALUE_NULL;
        return function;
    }

    public void compute(Value[] args, int[] argIndexes, Value output, QueryExecutionContext qec) throws FunctionException {
        // An output of base type 266 is set null and the running sum is not touched.
        if (output.getBaseType() == 266) {
            output.setNull(); return;
        }

        Value arg = args[argIndexes[0]];
        if (sumValue.isNull() && !arg.isNull()) {
            sumValue = output.getDataType().createValue();
            sumValue.copyFrom(arg);
        } else if (!sumValue.isNull() && !arg.isNull()) {
            if (arg.getBaseType() == 265) {
                // A running sum of 1.5 plus a base-type-265 value of 2 gives 3.5.
                sumValue.setDouble(sumValue.getDouble() + arg.getLong());
            } else if (arg.getBaseType() == 264) {
                sumValue.setDouble(sumValue.getDouble() + arg.getDouble());
            } else if (arg.getBaseType() == 263 || arg.getBaseType() == 267) {
                sumValue.setDouble(sumValue.getDouble() + arg.getBigDecimal().doubleValue());
            }
        }
        // Copied on every call, including calls with a null argument, so the output always shows
        // the sum so far.
        output.copyFrom(sumValue);
    }
}
