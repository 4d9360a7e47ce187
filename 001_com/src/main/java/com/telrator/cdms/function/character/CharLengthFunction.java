/*
 * Runs LengthFunction's computation unchanged under its own identifier.
 */
package com.telrator.cdms.function.character;

public class CharLengthFunction extends LengthFunction
{
  public CharLengthFunction(int identifier)
  {
    super(identifier);
  }
}
