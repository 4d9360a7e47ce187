/*
 * Holds a floating point number as a double with a separate null flag, since a double cannot be
 * null. setNull also zeroes the double, so the getters that read it without checking the flag give
 * 0 or false for null. validate and getBigDecimal reject values that are out of range or not
 * finite. toString and getBigDecimal share one text form, which for a REAL type is the float form.
 */
package com.telrator.data.internal;

import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;

import java.math.BigDecimal;

/**
 * A floating point value (264), held as a double; a REAL keeps float precision.
 */
public class FloatingPointValue extends AbstractValue
{
  private boolean isNull = true;
  private double value;

  public FloatingPointValue(DataType dataType)
  {
    super(dataType);
  }

  public boolean isNull() { return isNull; }
  public void setNull() { isNull = true; value = 0; }
  public double getDouble() { return value; }
  public void setDouble(double value) { this.value = value; isNull = false; }
  public long getLong() { return (long) value; }
  public void setLong(long value) { setDouble(value); }
  public BigDecimal getBigDecimal()
  {
    // NaN and the infinities have no BigDecimal form, so they raise the out-of-range error rather
    // than a NumberFormatException.
    if (!isNull && (Double.isNaN(value) || Double.isInfinite(value)))
      throw new DataRuntimeException(1900012, value, JdbcDataTypes.getBestJdbcDataTypeName(dataType));
    // The BigDecimal is built from toString, so a REAL gives the short float digits: a float 0.1
    // held as a double reads back as 0.1, not 0.10000000149011612.
    return isNull ? null : new BigDecimal(toString());
  }
  public void setBigDecimal(BigDecimal value) { if (value == null) setNull(); else setDouble(value.doubleValue()); }
  public boolean getBoolean() { return value != 0; }
  public void setBoolean(boolean value) { setDouble(value ? 1 : 0); }
  public boolean isNegative() { return value < 0; }
  public void setString(String s) { if (s == null) setNull(); else setDouble(Double.parseDouble(s.trim())); }

  public void negate(boolean negative)
  {
    // The sign is set from the flag, not flipped: negate(true) on -2.5 keeps -2.5.
    value = negative ? -Math.abs(value) : Math.abs(value);
  }

  public void copyFrom(Value v)
  {
    if (v == null || v.isNull())
      setNull();
    else
      setDouble(v.getDouble());
  }

  /** Checks the value against the largest the type can hold. */
  public void validate(boolean strict)
  {
    // NaN and the infinities are not checked here; getBigDecimal is where they are refused.
    if (isNull || !(dataType instanceof PrimitiveDataType) || Double.isNaN(value) || Double.isInfinite(value))
      return;
    // The value is compared by magnitude, so one bound serves both signs.
    if (Math.abs(value) > ((PrimitiveDataType) dataType).getMaxFloatValue())
      throw new DataRuntimeException(1900012, value, JdbcDataTypes.getBestJdbcDataTypeName(dataType));
  }

  private boolean isReal()
  {
    return JdbcDataTypes.getJdbcType(dataType) == java.sql.Types.REAL;
  }

  public int fastHash() { return isNull ? 0 : Double.hashCode(value); }

  public String toString()
  {
    if (isNull)
      return super.toString();
    // A REAL prints through float so that its digits match what a float holds.
    return isReal() ? Float.toString((float) value) : Double.toString(value);
  }
}
