/*
 * Computes the cotangent of one argument in radians as cosine divided by sine, reading the value
 * as a double from base type 263, 264, 265 or 267; NULL or another base type gives NULL.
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
 * <li>FUNCTION COT(n DOUBLE) RETURNS DOUBLE</li>
 * </ul>
 *
 */
public class CotFunction extends AbstractFunction implements FunctionConstants
{
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.CotFunction");

    public CotFunction(int identifier)
    {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue,QueryExecutionContext qec) throws FunctionException
    {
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
                    val = param0.getDouble();
                }
                catch (NumberFormatException ex)
                {
                    // Read failures become FunctionException 3953121 with the parser's message.
                    throw new FunctionException(3953121, new Object[]{ex.getMessage()});
                }
                // No zero check is made, so double division decides the edge: 0 gives 1.0/0.0,
                // which is positive infinity, rather than an exception; pi/4 gives about 1.0.
                outValue.setDouble(Math.cos(val)/Math.sin(val));
                break;
            }
            default:
                break;
        }
    }
}
