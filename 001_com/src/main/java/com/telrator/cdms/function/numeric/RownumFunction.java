package com.telrator.cdms.function.numeric;

import com.telrator.cdms.function.PushOnlyFunction;

/**
 * This handles the {@code ROWNUM} virtual column function, which is only
 * available as a push-only function.
 */
public class RownumFunction
   extends PushOnlyFunction
{
   /**
    * There is no local compute; PushOnlyFunction receives the name ROWNUM.
    */
   public RownumFunction(int identifier)
   {
      super(identifier, "ROWNUM");
   }
}
