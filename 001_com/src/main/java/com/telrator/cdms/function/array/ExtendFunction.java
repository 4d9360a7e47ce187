/*
 * Produces a collection whose element count is the first argument's count plus the integer second
 * argument, taking its element values from the first argument. A null in either argument yields a
 * null result, and a negative size is rejected before anything is written.
 */
package com.telrator.cdms.function.array;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * extend a collection by n elements
 */
public class ExtendFunction extends AbstractFunction implements FunctionConstants
{
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.ExtendFunction");

    public ExtendFunction(int identifier)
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
        // Reset first so that a null argument leaves a null result.
        outValue.setNull();

        Value param0 = values[paramCols[0]];
        Value param1 = values[paramCols[1]];

        if (!param0.isNull() && !param1.isNull())
        {
            int size = param1.getInteger();
            // Only negative sizes throw, and they throw an unchecked IllegalArgumentException
            // rather than FunctionException; a size of zero passes and leaves the count unchanged.
            if (size < 0)
            {
                // FIXME: add error code.
                String msg = "Data exception-extend error: invalid 2nd argument (" +
                    size +
                    ") must be positive non zero integer.";
                throw new IllegalArgumentException(msg);
            }

            // add n elements to array
			outValue.setValues (param0.getValues());
            // The reported count grows past the elements taken from param0: 3 elements with a size
            // of 2 gives 5.
            outValue.setNumElements(param0.getNumElements() + size);
        }
    }
}
