package com.telrator.cdms.function.numeric;

/**
 * This handles the LOG10() function.
 */
public class Log10Function
   extends LogFunction
{
   /**
    * With one argument the inherited LogFunction uses base 10, so LOG10(1000) is 3.0.
    */
   public Log10Function(int identifier)
   {
      super(identifier);
   }
}
