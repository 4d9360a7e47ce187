/*
 * Computes the cube root of one argument of base type 263, 264, 265 or 267, read as a double, with
 * NULL or another base type giving NULL.
 */
package com.telrator.cdms.function.numeric;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * Implements:
 * <ul>
 * <li>FUNCTION CBRT(n DOUBLE) RETURNS DOUBLE</li>
 * </ul>
 *
 */
public class CbrtFunction extends AbstractFunction implements FunctionConstants
{
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.CbrtFunction");

    public CbrtFunction(int identifier)
    {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue,QueryExecutionContext qec) throws FunctionException
    {
        // NULL is set first so every early return and unmatched base type produces NULL.
        outValue.setNull();
        
        Value param0 = values[paramCols[0]];
        if (param0.isNull()) {
            return;
        }

        switch (param0.getBaseType())
        {
            case 263:
            case 264:
            case 265:
            case 267: {
                double val;
                try {
                    // A NumberFormatException from this read is rethrown as FunctionException
                    // 3953121 carrying its message.
                    val = param0.getDouble();
                }
                catch (NumberFormatException ex)
                {
                    throw new FunctionException(3953121, new Object[]{ex.getMessage()});
                }
                // Negative inputs need no check because Math.cbrt keeps the sign: -8.0 gives -2.0
                // and 27.0 gives 3.0.
                outValue.setDouble(Math.cbrt(val));
                break;
            }
            default:
                break;
        }
    }
}
