/*
 * Exposes ExtractQuarterFunction's quarter extraction unchanged, only passing the identifier
 * through to it.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.date.ExtractQuarterFunction;

public class QuarterFunction extends ExtractQuarterFunction
{
  public QuarterFunction(int identifier)
  {
    super(identifier);
  }
}
