/*
 * Holds a decimal as a BigDecimal, null when no value is set. The setters turn longs, doubles,
 * booleans and text into that BigDecimal, and validate later fits it to the scale and digit count
 * of a PrimitiveDataType. fastHash strips trailing zeros so that equal values with different
 * scales, such as 1.0 and 1.00, hash alike, and toString writes plain notation without an
 * exponent.
 */
package com.telrator.data.internal;

import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A decimal value (263), held as a BigDecimal within the precision and scale of its type.
 */
public class DecimalValue extends AbstractValue
{
  private BigDecimal value;

  public DecimalValue(DataType dataType)
  {
    super(dataType);
  }

  public boolean isNull() { return value == null; }
  public void setNull() { value = null; }
  public BigDecimal getBigDecimal() { return value; }
  public void setBigDecimal(BigDecimal value) { this.value = value; }
  public long getLong() { return value == null ? 0 : value.longValue(); }
  public void setLong(long value) { this.value = BigDecimal.valueOf(value); }
  public double getDouble() { return value == null ? 0 : value.doubleValue(); }
  /**
   * Going through Double.toString keeps the short decimal form: 0.1 becomes 0.1, not the long
   * binary expansion that new BigDecimal(0.1) would give.
   */
  public void setDouble(double value) { this.value = new BigDecimal(Double.toString(value)); }
  public boolean getBoolean() { return value != null && value.signum() != 0; }
  public void setBoolean(boolean value) { setLong(value ? 1 : 0); }
  /**
   * The text is trimmed before parsing; text that is not a number throws NumberFormatException
   * from BigDecimal and leaves the old value.
   */
  public void setString(String s) { value = s == null ? null : new BigDecimal(s.trim()); }

  public void copyFrom(Value v)
  {
    // The other value's BigDecimal is taken without fitting it to this type's scale; validate does
    // that.
    if (v == null || v.isNull())
      value = null;
    else
      value = v.getBigDecimal();
  }

  /**
   * Rounds the value to the scale of the type; a value with more integer digits than the
   * precision allows is out of range.
   */
  public void validate(boolean strict)
  {
    if (value == null || !(dataType instanceof PrimitiveDataType))
      return;
    PrimitiveDataType pdt = (PrimitiveDataType) dataType;
    // A type with no positive digit count has no limit to check.
    if (pdt.getMaxDigits() <= 0)
      return;
    int scale = pdt.getMaxFractionalDigits();
    // Rounding comes first so the digit check sees the rounded value: with precision 5 and scale
    // 2, 123.456 becomes 123.46, which has 3 integer digits, within the 3 allowed.
    if (value.scale() > scale)
      value = value.setScale(scale, RoundingMode.HALF_UP);
    // Precision minus scale counts the integer digits: 1234.5 at scale 2 is 1234.50, which has 4
    // integer digits against the 3 allowed, so it throws.
    if (value.precision() - value.scale() > pdt.getMaxDigits() - scale)
      throw new DataRuntimeException(1900012, value.toPlainString(), JdbcDataTypes.getBestJdbcDataTypeName(dataType));
  }

  public int fastHash() { return value == null ? 0 : value.stripTrailingZeros().hashCode(); }

  public String toString()
  {
    return value == null ? super.toString() : value.toPlainString();
  }
}
