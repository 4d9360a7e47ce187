package com.telrator.cdms.function.numeric;

import com.telrator.common.logging.Logger;

/**
 * A variant of the LOG() function that shares its computation.
 */
public class Numeric_LogFunction
   extends LogFunction
{
   @SuppressWarnings("hiding")
   private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.Numeric_LogFunction");


   /**
    * Computation comes from LogFunction, so argument order, the base 10 default and error codes
    * are the same.
    */
   public Numeric_LogFunction(int identifier)
   {
      super(identifier);
   }
}
