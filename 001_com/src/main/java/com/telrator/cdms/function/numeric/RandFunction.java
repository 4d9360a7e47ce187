package com.telrator.cdms.function.numeric;

/**
 * This handles the RAND() function which is equivalent to RANDOM().
 */
public class RandFunction
   extends RandomFunction
{
   /**
    * Same as RANDOM; all behaviour is inherited from RandomFunction.
    */
   public RandFunction(int identifier)
   {
      super(identifier);
   }
}
