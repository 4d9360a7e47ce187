/*
 * Holds an integer as a long with a separate null flag. setNull zeroes the long, so the getters
 * that skip the flag give 0 or false for null. Conversions from double and BigDecimal truncate the
 * fraction, and text is parsed either directly or through BigDecimal. validate checks a value once
 * it is set against the minimum and maximum of a PrimitiveDataType.
 */
package com.telrator.data.internal;

import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;

import java.math.BigDecimal;

/**
 * An integer value (265), held as a long and checked against the range of its type.
 */
public class IntegerValue extends AbstractValue
{
  private boolean isNull = true;
  private long value;

  public IntegerValue(DataType dataType)
  {
    super(dataType);
  }

  public boolean isNull() { return isNull; }
  public void setNull() { isNull = true; value = 0; }
  public long getLong() { return value; }
  public void setLong(long value) { this.value = value; isNull = false; }
  public double getDouble() { return value; }
  /**
   * The cast truncates toward zero and saturates: 2.9 gives 2, -2.9 gives -2, and NaN gives 0.
   */
  public void setDouble(double value) { setLong((long) value); }
  public BigDecimal getBigDecimal() { return isNull ? null : BigDecimal.valueOf(value); }
  /**
   * longValue drops the fraction and, for values beyond the long range, keeps only the low 64
   * bits.
   */
  public void setBigDecimal(BigDecimal value) { if (value == null) setNull(); else setLong(value.longValue()); }
  public boolean getBoolean() { return value != 0; }
  public void setBoolean(boolean value) { setLong(value ? 1 : 0); }
  public boolean isNegative() { return value < 0; }

  public void negate(boolean negative)
  {
    value = negative ? -Math.abs(value) : Math.abs(value);
  }

  public void setString(String s)
  {
    if (s == null)
      setNull();
    else
    {
      String t = s.trim();
      try
      {
        // Plain integer text, such as " 42 " once trimmed, takes this first path.
        setLong(Long.parseLong(t));
      }
      catch (NumberFormatException e)
      {
        try
        {
          // Decimal or exponent text is accepted when it is a whole number within the long range:
          // "1.0E3" gives 1000, while "1.5" throws ArithmeticException.
          setLong(new BigDecimal(t).longValueExact());
        }
        catch (ArithmeticException ae)
        {
          // A fraction or an overflow ends as NumberFormatException carrying the untrimmed text,
          // and the old value is kept.
          throw new NumberFormatException(s);
        }
      }
    }
  }

  public void copyFrom(Value v)
  {
    // Values of base types 267 and 260 are parsed from their text. Any other non-null value gives
    // its long through getLong.
    if (v == null || v.isNull())
      setNull();
    else if (v.getBaseType() == 267 || v.getBaseType() == 260)
      setString(v.toString());
    else
      setLong(v.getLong());
  }

  /** Checks the value against the range of the type. */
  public void validate(boolean strict)
  {
    if (isNull || !(dataType instanceof PrimitiveDataType))
      return;
    PrimitiveDataType pdt = (PrimitiveDataType) dataType;
    // The bounds come from the type, so a value that fits a long can still be out of range, for
    // example 300 when the type's maximum is 127.
    if (value < pdt.getMinIntegerValue() || value > pdt.getMaxIntegerValue())
      throw new DataRuntimeException(1900012, value, JdbcDataTypes.getBestJdbcDataTypeName(dataType));
  }

  /**
   * The size is the estimate that MemorySizeInfo keeps under this key, and it is recomputed when
   * the JVM's header and reference sizes are set.
   */
  public int sizeOf() { return MemorySizeInfo.getMemorySize("Size.IntegerValue"); }
  public int fastHash() { return isNull ? 0 : Long.hashCode(value); }

  public String toString()
  {
    return isNull ? super.toString() : Long.toString(value);
  }
}
