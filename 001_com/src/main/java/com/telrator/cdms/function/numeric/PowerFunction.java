/*
 * Raises the first argument to the power of the second with Math.pow and stores the result as a
 * double. The output starts as null. It stays null when either argument is null, or when either
 * argument's base type is not one of the four accepted codes. The nested switch checks the base
 * first and then the exponent. A NaN result that did not come from a NaN input becomes a function
 * error that carries both arguments.
 */
package com.telrator.cdms.function.numeric;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * This class handles the POWER() function.
 */
public class PowerFunction
   extends AbstractFunction
   implements FunctionConstants
{
   @SuppressWarnings("hiding")
   private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.PowerFunction");


   public PowerFunction(int identifier)
   {
      super(identifier);
   }

   @Override
   public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
      throws FunctionException
   {
      outValue.setNull();

      final Value base = values[paramCols[0]];
      final Value exponent = values[paramCols[1]];
      if (base.isNull() || exponent.isNull()) return;

      switch (base.getBaseType())
      {
         case 263:
         case 264:
         case 265:
         case 267:

            switch (exponent.getBaseType())
            {
               case 263:
               case 264:
               case 265:
               case 267:

                  final double result;
                  try {
                     // Both operands are converted inside the try. A value that cannot be read as
                     // a number therefore becomes the shared conversion error before any result is
                     // checked.
                     result = Math.pow(base.getDouble(), exponent.getDouble());
                  }
                  catch (NumberFormatException ex) {
                     throw new FunctionException(3953121, new Object[]{ex.getMessage()});
                  }

                  // Math.pow returns NaN for a negative base with a non-integer exponent, such as
                  // (-8, 0.5), and that case is reported as error 3955150. A NaN already present
                  // in either input passes through as the result instead.
                  if (Double.isNaN(result) && !Double.isNaN(base.getDouble()) && !Double.isNaN(exponent.getDouble())) {
                     throw new FunctionException(3955150, new Object[]{base, exponent});
                  }
                  outValue.setDouble(result);
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }
}
