/*
 * Converts the single argument from degrees to radians with Math.toRadians and stores a double.
 * The output is cleared before anything is read. A null operand, or a base type other than the
 * four accepted codes, therefore leaves the output null.
 */
package com.telrator.cdms.function.numeric;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * This class handles the RADIANS() function.
 * <p>
 * This returns the radians equivalent to the input degrees.
 */
public class RadiansFunction
   extends AbstractFunction
   implements FunctionConstants
{
   @SuppressWarnings("hiding")
   private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.RadiansFunction");


   public RadiansFunction(int identifier)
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
               // Multiplies by pi/180, so 180 degrees becomes about 3.14159 and 90 degrees about
               // 1.5708. No input value is rejected, negative angles included. The only failure is
               // the conversion error, raised when the operand cannot be read as a number.
               outValue.setDouble(Math.toRadians(operand.getDouble()));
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
