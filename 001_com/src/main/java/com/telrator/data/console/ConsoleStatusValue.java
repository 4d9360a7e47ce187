/*
 * Keeps a console status as a severity and a message with its own null flag. Any setter clears the
 * flag, and setNull restores it while zeroing both fields; the value's text is the message.
 */
package com.telrator.data.console;

import com.telrator.data.DataType;
import com.telrator.data.Value;
import com.telrator.data.internal.AbstractValue;

/**
 * A status shown in the console: a severity (0 fine and up to 3 down) and a message. Its text
 * is the message.
 */
public class ConsoleStatusValue extends AbstractValue
{
  /**
   * Starts null until a setter runs.
   */
  private boolean isNull = true;
  private int severity;
  private String message;

  public ConsoleStatusValue(DataType dataType)
  {
    super(dataType);
  }

  public int getSeverity() { return severity; }
  public void setSeverity(int severity) { this.severity = severity; isNull = false; }
  public String getMessage() { return message; }
  public void setMessage(String message) { this.message = message; isNull = false; }
  public boolean isNull() { return isNull; }

  public void setNull()
  {
    isNull = true;
    severity = 0;
    message = null;
  }

  public void setString(String value) { setMessage(value); }

  public void copyFrom(Value value)
  {
    if (value == null || value.isNull())
      setNull();
    else if (value instanceof ConsoleStatusValue)
    {
      setSeverity(((ConsoleStatusValue) value).severity);
      setMessage(((ConsoleStatusValue) value).message);
    }
    else
    {
      // A value of another class becomes severity 0, with its text as the message.
      setSeverity(0);
      setMessage(value.toString());
    }
  }

  public String toString()
  {
    return isNull ? super.toString() : message;
  }
}
