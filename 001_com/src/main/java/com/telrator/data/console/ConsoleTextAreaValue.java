package com.telrator.data.console;

import com.telrator.data.DataType;
import com.telrator.data.internal.StringValue;

/**
 * Text shown in a console text area.
 */
public class ConsoleTextAreaValue extends StringValue
{
  public ConsoleTextAreaValue(DataType dataType)
  {
    super(dataType);
  }
}
