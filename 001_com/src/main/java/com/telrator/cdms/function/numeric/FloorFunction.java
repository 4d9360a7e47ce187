/*
 * Rounds one argument down to a whole number, choosing the arithmetic by base type: a long copy
 * for 265, BigDecimal rounding for 263, and Math.floor on a double for 264 and 267. NULL input or
 * any other base type gives NULL.
 */
package com.telrator.cdms.function.numeric;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.RoundingMode;

/**
 * Implements:
 * <ul>
 * <li>FUNCTION FLOOR(n DECIMAL(p,s)) RETURNS DECIMAL(p,s)</li>
 * <li>FUNCTION FLOOR(n DOUBLE) RETURNS DOUBLE</li>
 * <li>FUNCTION FLOOR(n SINGLE) RETURNS SINGLE</li>
 * <li>FUNCTION FLOOR(n INTEGER) RETURNS INTEGER</li>
 * </ul>
 *
 */
public class FloorFunction extends AbstractFunction implements FunctionConstants
{
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.FloorFunction");

    public FloorFunction(int identifier)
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
            case 265: {
                // A value read as a long is already whole, so it passes through unchanged.
                outValue.setLong(param0.getLong());
                break;
            }
            case 263: {
                // setScale(0, FLOOR) rounds toward negative infinity: 2.9 becomes 2 and -2.1
                // becomes -3.
                outValue.setBigDecimal(param0.getBigDecimal().setScale(0,RoundingMode.FLOOR));
                break;
            }
            case 264:
            case 267: {
                // Math.floor returns a double, so 3.7 gives 3.0 and -0.5 gives -1.0.
                outValue.setDouble(Math.floor(param0.getDouble()));
                break;
            }
            default:
                break;
        }
    }
}
