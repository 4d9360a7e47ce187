/*
 * Computes the element count of the first argument as a long, giving a null result when that
 * argument is null.
 */
package com.telrator.cdms.function.array;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * Returns the number of elements in a collection.
 */
public class CardinalityFunction extends AbstractFunction implements FunctionConstants
{
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.CardinalityFunction");

    public CardinalityFunction(int identifier)
    {
        super(identifier);
    }

    /**
     * Compute array functions.
     */
    @Override
    public void compute(Value[] values,
                        int[] paramCols,
                        Value outValue,
                        QueryExecutionContext qec)
        throws FunctionException
    {
        // Clearing the output first makes null the result for a null argument, because the count
        // below is then never written; without it the output would keep whatever it held before
        // the call.
        outValue.setNull();

        // Only the first parameter column is read; any further columns are ignored.
        Value param0 = values[paramCols[0]];

        if (!param0.isNull())
            outValue.setLong(param0.getNumElements());
    }
}
