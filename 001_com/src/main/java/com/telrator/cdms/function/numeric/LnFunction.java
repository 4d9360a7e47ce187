/*
 * Computes the natural logarithm of the single argument and writes it as a double into the
 * caller's output value. The output is set to null first. A null operand, or a base type outside
 * the four accepted codes, therefore returns null and raises no error. Numeric operands are read
 * as doubles. Zero and negative inputs are rejected with a function error, where Math.log would
 * otherwise give negative infinity or NaN.
 */
package com.telrator.cdms.function.numeric;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * This handles the LN() function.
 */
public class LnFunction
   extends AbstractFunction
   implements FunctionConstants
{
   @SuppressWarnings("hiding")
   private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.LnFunction");


   public LnFunction(int identifier)
   {
      super(identifier);
   }

   @Override
   public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
      throws FunctionException
   {
      outValue.setNull();

      // Only the first parameter column is read; any further columns are ignored.
      final Value operand = values[paramCols[0]];
      if (operand.isNull()) return;

      switch (operand.getBaseType())
      {
         case 263:
         case 264:
         case 265:
         case 267:
            double val;
            try {
               val = operand.getDouble();
            }
            catch (NumberFormatException ex) {
               // An operand that cannot be read as a number becomes the shared conversion error,
               // which carries the parser's message.
               throw new FunctionException(3953121, new Object[]{ex.getMessage()});
            }
            // Zero is rejected along with negatives, because log(0.0) is -Infinity. For example,
            // an operand of 0 raises error 3955101 with the operand attached.
            if (val <= 0.0) {
               if(logger.isDebug())
                   logger.debug("ERROR: Unable to compute LN() "
                                + "function for value '" + operand + "' since it can not "
                                + "be 0 or negative");
               throw new FunctionException(3955101, new Object[]{operand});
            }
            outValue.setDouble(Math.log(val));
            break;
         default:
            break;
      }
   }
}
