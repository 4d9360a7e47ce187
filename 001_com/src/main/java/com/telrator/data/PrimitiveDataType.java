package com.telrator.data;

import com.telrator.data.internal.AbstractDataType;
import com.telrator.data.internal.BinaryValue;
import com.telrator.data.internal.BooleanValue;
import com.telrator.data.internal.DateTimeValue;
import com.telrator.data.internal.DecimalValue;
import com.telrator.data.internal.FloatingPointValue;
import com.telrator.data.internal.IntegerValue;
import com.telrator.data.internal.IntervalValue;
import com.telrator.data.internal.NullValue;
import com.telrator.data.internal.StringValue;
import com.telrator.data.internal.XmlValue;

/**
 * A scalar data type with its limits: length for strings and binaries, digits for decimals,
 * range for integers and the field mode of intervals. The JDBC type code tells the SQL type it
 * stands for (java.sql.Types, or 101 to 113 for the interval types).
 */
public class PrimitiveDataType extends AbstractDataType
{
  /** Interval field bits of the interval mode; the low byte numbers the mode. */
  public static final int INTERVAL_YEAR = 0x100, INTERVAL_MONTH = 0x10000000, INTERVAL_DAY = 0x1000,
    INTERVAL_HOUR = 0x1000000, INTERVAL_MINUTE = 0x100000, INTERVAL_SECOND = 0x10000;

  protected int jdbcType;
  protected long maxLength = -1;
  protected long minLength = 0;
  protected int maxDigits;
  protected int maxFractionalDigits;
  protected long minIntegerValue = Long.MIN_VALUE;
  protected long maxIntegerValue = Long.MAX_VALUE;
  protected double maxFloatValue = Double.MAX_VALUE;
  protected int intervalMode;
  protected Boolean trailingSpaces;

  public PrimitiveDataType(String name, int baseType, int jdbcType, int id)
  {
    super(name, baseType, id);
    this.jdbcType = jdbcType;
  }

  /** A copy of other under a new name and id. */
  public PrimitiveDataType(String name, PrimitiveDataType other, int id)
  {
    super(name, other.getBaseType(), id);
    copyCommon(other);
    jdbcType = other.jdbcType;
    maxLength = other.maxLength;
    minLength = other.minLength;
    maxDigits = other.maxDigits;
    maxFractionalDigits = other.maxFractionalDigits;
    minIntegerValue = other.minIntegerValue;
    maxIntegerValue = other.maxIntegerValue;
    maxFloatValue = other.maxFloatValue;
    intervalMode = other.intervalMode;
    trailingSpaces = other.trailingSpaces;
  }

  public int getJdbcType() { return jdbcType; }
  public void setJdbcType(int jdbcType) { checkWritable(); this.jdbcType = jdbcType; }

  /** The maximum length in characters or bytes; -1 when unlimited. */
  public int getMaxLength() { return maxLength > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) maxLength; }
  public void setMaxLength(long maxLength) { checkWritable(); this.maxLength = maxLength; }
  public int getMinLength() { return (int) minLength; }
  public void setMinLength(long minLength) { checkWritable(); this.minLength = minLength; }
  /** The precision of a decimal. */
  public int getMaxDigits() { return maxDigits; }
  public void setMaxDigits(int maxDigits) { checkWritable(); this.maxDigits = maxDigits; }
  /** The scale of a decimal. */
  public int getMaxFractionalDigits() { return maxFractionalDigits; }
  public void setMaxFractionalDigits(int digits) { checkWritable(); maxFractionalDigits = digits; }
  public long getMinIntegerValue() { return minIntegerValue; }
  public long getMaxIntegerValue() { return maxIntegerValue; }
  public void setIntegerRange(long min, long max) { checkWritable(); minIntegerValue = min; maxIntegerValue = max; }
  public double getMaxFloatValue() { return maxFloatValue; }
  public void setMaxFloatValue(double max) { checkWritable(); maxFloatValue = max; }
  public int getIntervalMode() { return intervalMode; }
  public void setIntervalMode(int mode) { checkWritable(); intervalMode = mode; }
  /** Whether trailing spaces count in comparisons; false when not set. */
  public boolean hasTrailingSpaces() { return trailingSpaces != null && trailingSpaces; }
  public void setTrailingSpaces(Boolean trailingSpaces) { checkWritable(); this.trailingSpaces = trailingSpaces; }

  public boolean isSimple() { return true; }

  public Value createValue()
  {
    switch (baseType)
    {
      case 257: case 258: case 270: return new BinaryValue(this);
      case 259: return new BooleanValue(this);
      case 260: case 267: return new StringValue(this);
      case 261: case 262: case 268: return new DateTimeValue(this);
      case 263: return new DecimalValue(this);
      case 264: return new FloatingPointValue(this);
      case 265: return new IntegerValue(this);
      case 266: return new NullValue(this);
      case 269: return new XmlValue(this);
      case 271: case 272: return new IntervalValue(this);
      default: throw new DataRuntimeException(1900001, baseType);
    }
  }
}
