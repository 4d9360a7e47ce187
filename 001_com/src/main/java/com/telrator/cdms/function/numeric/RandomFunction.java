/*
 * Produces a pseudo-random double in [0, 1) from Math.random on each call. It takes no arguments
 * and does not use the context. The output is cleared to null and then overwritten with the new
 * value. A NumberFormatException raised while storing the value is wrapped as the shared
 * conversion error.
 */
package com.telrator.cdms.function.numeric;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * This handles the RANDOM() function which is equivalent to RAND().
 * <p>
 * This returns a random real number between 0 (inclusive) and 1 (exclusive).
 */
public class RandomFunction
   extends AbstractFunction
   implements FunctionConstants
{
   @SuppressWarnings("hiding")
   private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.RandomFunction");


   public RandomFunction(int identifier)
   {
      super(identifier);
   }

   @Override
   public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
      throws FunctionException
   {
      outValue.setNull();

      try {
         outValue.setDouble(Math.random());
      }
      catch (NumberFormatException ex) {
         throw new FunctionException(3953121, new Object[]{ex.getMessage()});
      }
   }
}
