/*
 * Computes the absolute value of one argument, with the method chosen by its base type: 265, 271
 * and 272 are copied and negated in place when negative, 264 uses Math.abs on a double, and 263
 * and 267 go through BigDecimal.abs. NULL input or any other base type leaves the output NULL.
 */
package com.telrator.cdms.function.numeric;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;

/**
 * Implements:
 * <ul>
 * <li>FUNCTION ABS(n DECIMAL(p,s)) RETURNS DECIMAL(p,s)</li>
 * <li>FUNCTION ABS(n DOUBLE) RETURNS DOUBLE</li>
 * <li>FUNCTION ABS(n SINGLE) RETURNS SINGLE</li>
 * <li>FUNCTION ABS(n INTEGER) RETURNS INTEGER</li>
 * </ul>
 *
 */
public class AbsFunction extends AbstractFunction implements FunctionConstants
{
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.AbsFunction");

    public AbsFunction(int identifier)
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
            case 265:
            case 271:
            case 272: {
                // The input is copied into the output first; negate is applied only when
                // isNegative holds, so zero and positive values pass through unchanged.
                outValue.copyFrom(param0);
                if (outValue.isNegative()) {
                    outValue.negate(false);
                }
                break;
            }
            case 264: {
                outValue.setDouble(Math.abs(param0.getDouble()));
                break;
            }
            case 263:
            case 267: {
                try {
                    BigDecimal v1 = param0.getBigDecimal();
                    // BigDecimal.abs keeps the scale: -3.50 becomes 3.50.
                    outValue.setBigDecimal(v1.abs());
                }
                catch (NumberFormatException ex)
                {
                    // A NumberFormatException from getBigDecimal is reported as FunctionException
                    // 3953121 carrying the parser's message.
                    throw new FunctionException(3953121, new Object[]{ex.getMessage()});
                }
                break;
            }
            default:
                break;
        }
    }
}
