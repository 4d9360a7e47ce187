package com.telrator.cdms.function.numeric;

/**
 * This class handles the POW() function.
 */
public class PowFunction
   extends PowerFunction
{
   /**
    * Same as POWER; every step is inherited from PowerFunction.
    */
   public PowFunction(int identifier)
   {
      super(identifier);
   }
}
