/*
 * Computes a running aggregate over pairs of arguments. For each row where both arguments are
 * non-null, the parent VariancePopFunction updates its state from the second argument only. The
 * resulting double is then scaled by the inherited count and a copy is kept in previous. Rows with
 * a null argument leave the state alone and replay the last result, and clone resets previous so a
 * copy starts fresh.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.aggregate.VariancePopFunction;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class RegrSxxFunction extends VariancePopFunction {
    /**
     * Last emitted result, replayed on rows with a null argument; null until the first row where
     * both arguments are non-null.
     */
    protected Value previous;

    public RegrSxxFunction(int id) { super(id); }

    @Override
    public Object clone() throws CloneNotSupportedException {
        RegrSxxFunction function = (RegrSxxFunction)super.clone();
        // A clone starts with no remembered result and allocates its own Value on its first
        // complete row instead of writing into this instance's.
        function.previous = null;
        return function;
    }

    public void compute(Value[] args, int[] argIndexes, Value output, QueryExecutionContext qec) throws FunctionException {
        // An output of base type 266 is set null without touching the aggregate state or previous.
        if (output.getBaseType() == 266) {
            output.setNull(); return;
        }

        Value arg1 = args[argIndexes[0]];
        Value arg2 = args[argIndexes[1]];
        if (arg1.isNull() || arg2.isNull()) {
            // Before any complete row has been seen, the output is left as the caller passed it.
            if (previous != null) {
                output.copyFrom(previous);
            }
            return;
        }
        if (previous == null) {
            previous = output.getDataType().createValue();
        }
        // Only the second argument's index is passed, so the parent aggregates that column alone;
        // the first argument matters only in the null check above.
        super.compute(args, new int[] { argIndexes[1] }, output, qec);
        // Scales the parent's result by the number of rows counted, so a parent result of 2.5 with
        // count 4 becomes 10.0.
        output.setDouble(output.getDouble() * count);
        previous.copyFrom(output);
    }
}
