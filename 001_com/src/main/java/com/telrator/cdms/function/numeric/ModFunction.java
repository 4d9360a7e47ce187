package com.telrator.cdms.function.numeric;

import com.telrator.cdms.function.operator.ModuloFunction;

/**
 * This class handles the MOD() function.
 */
public class ModFunction
   extends ModuloFunction
{
   /**
    * All computation is inherited from ModuloFunction; only the identifier passed in differs.
    */
   public ModFunction(int identifier)
   {
      super(identifier);
   }
}
