package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.aggregate.VariancePopFunction;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * Population variance times the row count. Unlike RegrSxx, both indexes are passed to the parent
 * unchanged.
 */
public class RegrSyyFunction extends VariancePopFunction {
    protected Value previous;

    public RegrSyyFunction(int id) { super(id); }

    @Override
    public Object clone() throws CloneNotSupportedException {
        RegrSyyFunction function = (RegrSyyFunction)super.clone();
        function.previous = null;
        return function;
    }

    public void compute(Value[] args, int[] argIndexes, Value output, QueryExecutionContext qec) throws FunctionException {
        if (output.getBaseType() == 266) {
            output.setNull(); return;
        }

        Value arg1 = args[argIndexes[0]];
        Value arg2 = args[argIndexes[1]];
        // Rows with a null in either argument are kept out of the parent's count and sums.
        if (arg1.isNull() || arg2.isNull()) {
            if (previous != null) {
                output.copyFrom(previous);
            }
            return;
        }
        if (previous == null) {
            previous = output.getDataType().createValue();
        }
        super.compute(args, argIndexes, output, qec);
        output.setDouble(output.getDouble() * count);
        previous.copyFrom(output);
    }
}
