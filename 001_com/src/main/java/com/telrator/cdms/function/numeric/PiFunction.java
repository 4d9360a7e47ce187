/*
 * Returns the constant pi as a double for a PI() call. It reads no argument and does not use the
 * execution context. Unlike the other numeric functions here, it does not clear the output to null
 * first, because it always writes a value.
 */
package com.telrator.cdms.function.numeric;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class PiFunction
   extends AbstractFunction
   implements FunctionConstants
{
   @SuppressWarnings("hiding")
   private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.PiFunction");


   public PiFunction(int identifier)
   {
      super(identifier);
   }

   @Override
   public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
      throws FunctionException
   {
      outValue.setDouble(Math.PI);
   }
}
