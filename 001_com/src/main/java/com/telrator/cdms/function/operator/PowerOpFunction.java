/*
 * Reuses PowerFunction's computation unchanged under an operator function id.
 */
package com.telrator.cdms.function.operator;

import com.telrator.cdms.function.numeric.PowerFunction;

public class PowerOpFunction
  extends PowerFunction
{
  public PowerOpFunction(int functionId)
  {
    super(functionId);
  }
}
