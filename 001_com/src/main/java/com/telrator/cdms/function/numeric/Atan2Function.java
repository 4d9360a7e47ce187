/*
 * Computes the angle of the point (x, y) with Math.atan2, taking y from the first argument and x
 * from the second. Only the first argument's base type selects the branch; the second is read as a
 * double whatever its type. Either argument NULL, or a first argument of another base type, gives
 * NULL.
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
 * <li>FUNCTION ATAN2(y DOUBLE, x DOUBLE) RETURNS DOUBLE</li>
 * </ul>
 *
 */
public class Atan2Function extends AbstractFunction implements FunctionConstants
{
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.Atan2Function");

    public Atan2Function(int identifier)
    {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue,QueryExecutionContext qec) throws FunctionException
    {
        outValue.setNull();
        
        Value param0 = values[paramCols[0]];
        Value param1 = values[paramCols[1]];
        if (param0.isNull() || param1.isNull()) {
            return;
        }

        switch (param0.getBaseType())
        {
            case 263:
            case 264:
            case 265:
            case 267: {
                
                try {
                    double v1 = param0.getDouble();
                    double v2 = param1.getDouble();
                    // Argument order matters: y=1, x=1 gives about 0.7854 (pi/4), while y=1, x=-1
                    // gives about 2.3562; results span -pi to pi.
                    outValue.setDouble(Math.atan2(v1,v2));
                }
                catch (NumberFormatException ex)
                {
                    // A failed read of either argument lands here, before any result is written.
                    throw new FunctionException(3953121, new Object[]{ex.getMessage()});
                }
                break;
            }
            default:
                break;
        }
    }
}
