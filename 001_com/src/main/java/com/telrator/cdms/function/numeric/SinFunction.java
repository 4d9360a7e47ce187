/*
 * Computes the sine of the single argument, taken as radians, with Math.sin and stores a double.
 * The output is cleared first. A null argument, or a base type outside the four accepted codes,
 * therefore produces null rather than an error.
 */
package com.telrator.cdms.function.numeric;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * This handles the SIN() function.
 */
public class SinFunction
   extends AbstractFunction
   implements FunctionConstants
{
   @SuppressWarnings("hiding")
   private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.SinFunction");


   public SinFunction(int identifier)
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
               // Results lie in [-1, 1]. For example, an operand of pi/2 gives 1.0. An infinite
               // double yields NaN rather than an error, and only an operand that cannot be read
               // as a number raises the conversion error.
               outValue.setDouble(Math.sin(operand.getDouble()));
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
