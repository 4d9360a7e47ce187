/*
 * Computes the square root of the single argument with Math.sqrt and stores a double. The output
 * is set to null first. A null argument, or a base type outside the four accepted codes, therefore
 * returns null. Negative operands are logged at debug level and then rejected with a function
 * error that carries the operand.
 */
package com.telrator.cdms.function.numeric;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * This handles the SQRT() function.
 */
public class SqrtFunction
   extends AbstractFunction
   implements FunctionConstants
{
   @SuppressWarnings("hiding")
   private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.SqrtFunction");


   public SqrtFunction(int identifier)
   {
      super(identifier);
   }

   @Override
   public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
      throws FunctionException
   {
      outValue.setNull();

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
               // An operand that cannot be read as a number is wrapped as the shared conversion
               // error, which carries the parser's message.
               val = operand.getDouble();
            }
            catch (NumberFormatException ex) {
               throw new FunctionException(3953121, new Object[]{ex.getMessage()});
            }
            // Zero is allowed here, because sqrt(0.0) is 0.0. LN() and LOG() reject zero. Only
            // values below zero are refused, where Math.sqrt would return NaN. For example, -4
            // raises error 3955250.
            if (val < 0.0) {
               if(logger.isDebug())
                  logger.debug("ERROR: Unable to compute SQRT() "
                               + "function for value '" + operand + "' since it can not "
                               + "be negative");
               throw new FunctionException(3955250, new Object[]{operand});
            }
            outValue.setDouble(Math.sqrt(val));
            break;
         default:
            break;
      }
   }
}
