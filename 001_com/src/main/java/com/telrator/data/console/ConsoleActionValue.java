/*
 * Holds an action button's state: the enabled flag and shown name start from the data type's
 * settings and can then be changed. The boolean accessors read and write the same enabled flag.
 */
package com.telrator.data.console;

import com.telrator.data.Value;
import com.telrator.data.internal.AbstractValue;

/**
 * An action button in the console: enabled or not, with the name it shows (the type's display
 * name until set).
 */
public class ConsoleActionValue extends AbstractValue
{
  private boolean enabled;
  private String displayName;

  public ConsoleActionValue(ConsoleDataType dataType)
  {
    super(dataType);
    enabled = dataType.isEnabled();
    displayName = dataType.getDisplayName();
  }

  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public String getDisplayName() { return displayName; }
  public void setDisplayName(String displayName) { this.displayName = displayName; }
  public boolean getBoolean() { return enabled; }
  public void setBoolean(boolean enabled) { this.enabled = enabled; }
  /**
   * Null means only that the name is null; setNull leaves enabled as it was.
   */
  public boolean isNull() { return displayName == null; }
  public void setNull() { displayName = null; }
  public void setString(String value) { displayName = value; }

  /**
   * Another action copies both fields, while any other non-null value only replaces the name with
   * its text and leaves enabled unchanged.
   */
  public void copyFrom(Value value)
  {
    if (value instanceof ConsoleActionValue)
    {
      enabled = ((ConsoleActionValue) value).enabled;
      displayName = ((ConsoleActionValue) value).displayName;
    }
    else if (value == null || value.isNull())
      setNull();
    else
      displayName = value.toString();
  }

  public String toString()
  {
    // A null value falls back to the inherited text.
    return displayName == null ? super.toString() : displayName;
  }
}
