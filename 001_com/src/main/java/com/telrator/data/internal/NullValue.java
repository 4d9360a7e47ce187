package com.telrator.data.internal;

import com.telrator.data.DataType;
import com.telrator.data.Value;

/**
 * The value of the NULL type (266): always null; setting it to anything leaves it null.
 */
public class NullValue extends AbstractValue
{
  public NullValue(DataType dataType)
  {
    super(dataType);
  }

  public boolean isNull() { return true; }
  public void setNull() { }
  public void copyFrom(Value value) { }
  public void setString(String value) { }
}
