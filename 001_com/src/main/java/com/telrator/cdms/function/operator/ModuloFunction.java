/*
 * Computes the remainder of the first operand divided by the second. Integer pairs use long %, and
 * every other pair uses double %; a null operand gives null. On the double path, a zero divisor
 * gives 0 rather than an error, and an output that is not 264 gets a rounded BigDecimal.
 */
package com.telrator.cdms.function.operator;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;

public class ModuloFunction extends AbstractFunction implements FunctionConstants
{
    private static Logger  logger = Logger.getLogger(ModuloFunction.class.getName());

    /**
     * Constructor Function Identifier
     * @param identifier
     */
    public ModuloFunction (int identifier)
    {
        super(identifier);
    }

    @Override
    public void compute (Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException
    {
        // ************************** Resolve the parameter cols
        final Value lval1 = values[paramCols[0]];
        final Value lval2 = values[paramCols[1]];

        // One of the vals passed in was null, so return null
        if(lval1.isNull() || lval2.isNull())
        {
        	outValue.setNull();
        	return;
        }

        // * Long with long or big integer on either side
        if((lval1.getBaseType() == 265 && (lval2.getBaseType() == 265 || lval2.getBaseType() == 267)) ||
           (lval2.getBaseType() == 265 && lval1.getBaseType() == 267)) {
            long lval1L;
            long lval2L;
            try
            {
                lval1L = lval1.getLong();
                lval2L = lval2.getLong();
            }
            catch(NumberFormatException ex)
            {
                throw new FunctionException (3953121, new Object[] { ex.getMessage() });
            }

            if (lval2L == 0)
            {
                if ( logger.isDebug() ) // non-localized message
                    logger.debug("ERROR: Unable to complete modulo function for '"+
                                 lval1+"/"+lval2+"' "+
                                 "since the right operan cannot be '0'");

                throw new FunctionException (3956050, new Object[] { lval1, lval2 });
            }
            outValue.setLong(lval1L % lval2L);
        }
        // * Any other combination is computed as double
        else
        {
            double result;
            try {

                double lval2D = (lval2.getDouble());

                // if right is zero just return 0
                if(lval2D == 0) {
                    result = 0;
                } else {
                    result = (lval1.getDouble()) % lval2D;
                }
            }
            catch(NumberFormatException ex)
            {
                throw new FunctionException (3953121, new Object[] { ex.getMessage() });
            }

            // Even with a non-zero divisor, NaN still comes out when the left operand is infinite
            // or NaN, and this is raised as an error.
            if(Double.isNaN(result)){
                throw new FunctionException(3955160, new Object[]{lval1, lval2});
            }

            // ******** If the out is a double, just set it as a double.
            if(outValue.getBaseType() == 264)
            {
            	outValue.setDouble(result);
            }
            else
            {
                // The scale is the precision of the left operand's exact BigDecimal form: 7.5 has
                // precision 2, so 7.5 % 3 is stored as 1.50.
                BigDecimal roundResult = new BigDecimal(result).setScale(new BigDecimal(lval1.getDouble()).precision(), BigDecimal.ROUND_HALF_UP);
            	outValue.setBigDecimal(roundResult);
            }
        }
    }
}
