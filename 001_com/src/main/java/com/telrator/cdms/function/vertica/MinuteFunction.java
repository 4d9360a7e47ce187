/*
 * Exposes ExtractMinuteFunction's minute extraction unchanged, only passing the identifier through
 * to it.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.date.ExtractMinuteFunction;

public class MinuteFunction
extends ExtractMinuteFunction
{
  public MinuteFunction(int identifier)
  {
    super(identifier);
  }
}
