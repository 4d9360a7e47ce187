/*
 * Computes the arc cosine of one argument of base type 263, 264, 265 or 267, read as a double.
 * Values outside -1.0 to 1.0 raise FunctionException 3955050 with the original value, unreadable
 * numbers raise 3953121, and NULL or other base types give NULL.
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
 * <li>FUNCTION ACOS(n DOUBLE) RETURNS DOUBLE</li>
 * </ul>
 *
 */
public class AcosFunction extends AbstractFunction implements FunctionConstants
{
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.AcosFunction");

    public AcosFunction(int identifier)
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
                    throw new FunctionException(3953121, new Object[]{ex.getMessage()});
                }
                // Make sure the number is valid in the range
                if (val>1.0 || val<-1.0) {
                    // The isDebug guard avoids building the message string when debug logging is
                    // off.
                    if (logger.isDebug()) {
                        logger.debug("ERROR: Unable to compute ACOS() function for value '"+
                                param0+"' since it is not "+"between -1.0 and 1.0");
                    }
                    throw new FunctionException(3955050, new Object[]{param0});
                }
                // The result lies in 0 to pi radians: 0.5 gives about 1.0472.
                outValue.setDouble(Math.acos(val));
                break;
            }
            default:
                break;
        }
    }
}
