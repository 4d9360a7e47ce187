/*
 * Runs LowerFunction's computation unchanged under its own identifier.
 */
package com.telrator.cdms.function.character;

public class LCaseFunction extends LowerFunction
{
  public LCaseFunction(int identifier)
  {
    super(identifier);
  }
}
