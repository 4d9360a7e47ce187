/*
 * Runs LengthFunction's computation unchanged under its own identifier.
 */
package com.telrator.cdms.function.character;

public class CharacterLengthFunction extends LengthFunction
{
  public CharacterLengthFunction(int identifier)
  {
    super(identifier);
  }
}
