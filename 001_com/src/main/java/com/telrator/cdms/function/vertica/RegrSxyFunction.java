/*
 * Computes a running aggregate over pairs of arguments. On each row where both arguments are
 * non-null, the parent CovarPopFunction updates from both columns. The double it writes is then
 * multiplied by the inherited count and copied into previous. Rows with a null argument skip the
 * update and repeat that copy, and clone clears previous so each copy keeps its own.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.aggregate.CovarPopFunction;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class RegrSxyFunction extends CovarPopFunction {
    /**
     * Holds the most recent result so a row with a null argument can output it again; null until a
     * complete row arrives.
     */
    protected Value previous;

    public RegrSxyFunction(int id) { super(id); }

    @Override
    public Object clone() throws CloneNotSupportedException {
        RegrSxyFunction function = (RegrSxyFunction)super.clone();
        // Cleared so the clone allocates a separate Value on its first complete row rather than
        // sharing this one.
        function.previous = null;
        return function;
    }

    public void compute(Value[] args, int[] argIndexes, Value output, QueryExecutionContext qec) throws FunctionException {
        // Output base type 266 gives null and leaves previous and the parent's state as they are.
        if (output.getBaseType() == 266) {
            output.setNull(); return;
        }

        Value arg1 = args[argIndexes[0]];
        Value arg2 = args[argIndexes[1]];
        if (arg1.isNull() || arg2.isNull()) {
            if (previous != null) {
                output.copyFrom(previous);
            }
            return;
        }
        if (previous == null) {
            // Created from the output's data type so copyFrom can mirror the output exactly.
            previous = output.getDataType().createValue();
        }
        super.compute(args, argIndexes, output, qec);
        // Multiplies the parent's result by count, so 0.75 over 8 rows gives 6.0.
        output.setDouble(output.getDouble() * count);
        previous.copyFrom(output);
    }
}
