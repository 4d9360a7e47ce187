/*
 * Computes the tangent of the single argument, in radians, with Math.tan and stores a double. The
 * output is cleared first, so a null argument or a base type that is not accepted returns null.
 */
package com.telrator.cdms.function.numeric;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * This handles the TAN() function.
 */
public class TanFunction
   extends AbstractFunction
   implements FunctionConstants
{
   @SuppressWarnings("hiding")
   private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.TanFunction");


   public TanFunction(int identifier)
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
            try {
               // There is no check for odd multiples of pi/2. The double nearest pi/2 is not
               // exactly pi/2, so Math.tan returns a very large finite value there, about
               // 1.633e16, instead of failing.
               outValue.setDouble(Math.tan(operand.getDouble()));
            }
            catch (NumberFormatException ex) {
               throw new FunctionException(3953121, new Object[]{ex.getMessage()});
            }
            break;
         default:
            break;
      }
   }
}
