/*
 * Rounds one argument up to a whole number, choosing the arithmetic by base type: BigDecimal
 * rounding for 263, Math.ceil on a double for 264 and 267, and a plain long copy for 265. NULL
 * input or any other base type gives NULL.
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
 * <li>FUNCTION CEILING(n DECIMAL(p,s)) RETURNS DECIMAL(p,s)</li>
 * <li>FUNCTION CEILING(n DOUBLE) RETURNS DOUBLE</li>
 * <li>FUNCTION CEILING(n SINGLE) RETURNS SINGLE</li>
 * <li>FUNCTION CEILING(n INTEGER) RETURNS INTEGER</li>
 * </ul>
 *
 */
public class CeilingFunction extends AbstractFunction implements FunctionConstants
{
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.CeilingFunction");

    public CeilingFunction(int identifier)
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
            case 263: {
                // setScale(0, CEILING) rounds toward positive infinity and drops the fraction
                // digits: 2.1 becomes 3 and -2.1 becomes -2.
                outValue.setBigDecimal(param0.getBigDecimal().setScale(0, RoundingMode.CEILING));
                break;
            }
            case 264:
            case 267: {
                // Math.ceil keeps the result a double: 2.1 gives 3.0 and -0.5 gives -0.0.
                outValue.setDouble(Math.ceil(param0.getDouble()));
                break;
            }
            case 265: {
                // A value read as a long is already whole, so it is passed through unchanged.
                outValue.setLong(param0.getLong());
                break;
            }
            default:
                break;
        }
    }
}
