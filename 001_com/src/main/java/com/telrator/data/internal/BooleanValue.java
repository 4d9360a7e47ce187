/*
 * Stores a Boolean whose null is the null value, and maps numbers to it by zero or non-zero and
 * text by the words true, false, 1 and 0.
 */
package com.telrator.data.internal;

import com.telrator.data.DataType;
import com.telrator.data.Value;

import java.math.BigDecimal;

/**
 * A boolean value (259); as a number it is 1 or 0.
 */
public class BooleanValue extends AbstractValue
{
  private Boolean value;

  public BooleanValue(DataType dataType)
  {
    super(dataType);
  }

  public boolean isNull() { return value == null; }
  public void setNull() { value = null; }
  /**
   * A null value reads as false, and therefore as 0 through getLong and getDouble.
   */
  public boolean getBoolean() { return value != null && value; }
  public void setBoolean(boolean value) { this.value = value; }
  public long getLong() { return getBoolean() ? 1 : 0; }
  public void setLong(long value) { this.value = value != 0; }
  public double getDouble() { return getLong(); }
  /**
   * Any non-zero double counts as true, including 0.5 and NaN.
   */
  public void setDouble(double value) { this.value = value != 0; }
  public BigDecimal getBigDecimal() { return value == null ? null : BigDecimal.valueOf(getLong()); }
  public void setBigDecimal(BigDecimal value) { this.value = value == null ? null : value.signum() != 0; }

  public void setString(String s)
  {
    if (s == null)
    {
      value = null;
      return;
    }
    String t = s.trim();
    // Accepts the same text as AbstractValue.getBoolean after trimming, the words in any case;
    // anything else throws message 1900011.
    if (t.equalsIgnoreCase("true") || t.equals("1"))
      value = Boolean.TRUE;
    else if (t.equalsIgnoreCase("false") || t.equals("0"))
      value = Boolean.FALSE;
    else
      throw new com.telrator.data.DataRuntimeException(1900011, s, "BOOLEAN");
  }

  /**
   * Goes through the source's getBoolean, so a text value "1" becomes true while "yes" throws.
   */
  public void copyFrom(Value v)
  {
    if (v == null || v.isNull())
      value = null;
    else
      value = v.getBoolean();
  }

  public int fastHash() { return value == null ? 0 : value.hashCode(); }

  public String toString()
  {
    return value == null ? super.toString() : value.toString();
  }
}
