/*
 * Holds an interval as a sign, a null flag, and fields for year through second plus nanoseconds;
 * the interval mode of the type picks which fields are in use. setString and copyFrom reduce the
 * input to one total with total, months for 271 or nanoseconds for 272, then spread it back over
 * the mode's fields with spread, which carries overflow into the leading field. toString writes
 * the mode's fields in order with their separators, and fastHash hashes the signed total.
 */
package com.telrator.data.internal;

import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;

import java.math.BigDecimal;

/**
 * An interval: year to month (271) or day to second (272), with a sign and the fields that the
 * interval mode of its type names (PrimitiveDataType.INTERVAL_YEAR ... INTERVAL_SECOND). The
 * leading field is unbounded, the others stay within their unit.
 */
public class IntervalValue extends AbstractValue
{
  /**
   * These are the mode bits in the order the fields are read and written; setString and toString
   * index their own arrays in this same order.
   */
  private static final int[] FIELDS = {PrimitiveDataType.INTERVAL_YEAR, PrimitiveDataType.INTERVAL_MONTH,
    PrimitiveDataType.INTERVAL_DAY, PrimitiveDataType.INTERVAL_HOUR, PrimitiveDataType.INTERVAL_MINUTE,
    PrimitiveDataType.INTERVAL_SECOND};

  private boolean isNull = true;
  private boolean negative;
  private long year, month, day, hour, minute, second;
  /**
   * Nanoseconds within the second, 0 to 999999999 once spread has run.
   */
  private int nano;

  public IntervalValue(DataType dataType)
  {
    super(dataType);
  }

  private int mode()
  {
    // The cast needs a PrimitiveDataType. A mode of 0 falls back to a fixed default mode for each
    // of the two base types.
    int mode = ((PrimitiveDataType) dataType).getIntervalMode();
    if (mode == 0)
      mode = getBaseType() == 271 ? 0x10000102 : 0x1111007;
    return mode;
  }

  private boolean has(int field)
  {
    return (mode() & field) != 0;
  }

  public boolean isNull() { return isNull; }

  public void setNull()
  {
    isNull = true;
    year = month = day = hour = minute = second = nano = 0;
  }

  /**
   * The field setters only mark the value as non-null and do not normalise: setMinutes(90) keeps
   * 90 minutes until setString or copyFrom spreads the total.
   */
  private void set()
  {
    isNull = false;
  }

  public int getYear() { return (int) year; }
  public void setYear(int v) { year = v; set(); }
  public int getMonth() { return (int) month; }
  public void setMonth(int v) { month = v; set(); }
  public int getDayOfMonth() { return (int) day; }
  public void setDayOfMonth(int v) { day = v; set(); }
  public int getHour() { return (int) hour; }
  public void setHour(int v) { hour = v; set(); }
  public int getMinutes() { return (int) minute; }
  public void setMinutes(int v) { minute = v; set(); }
  public int getSeconds() { return (int) second; }
  public void setSeconds(int v) { second = v; set(); }
  public int getNanoSeconds() { return nano; }
  public void setNanoSeconds(int v) { nano = v; set(); }
  public boolean isNegative() { return negative; }

  /** Sets the sign; it stays through setNull, so it may be set before the fields. */
  public void negate(boolean negative)
  {
    this.negative = negative;
  }

  /** The length in months (271) or nanoseconds (272), without the sign. */
  private BigDecimal total()
  {
    // A year-month interval counts months: 2 years 3 months gives 27.
    if (getBaseType() == 271)
      return BigDecimal.valueOf(year * 12 + month);
    // A day-time interval counts nanoseconds. The seconds are summed in a long and then scaled in
    // BigDecimal: 1 day 1 second gives 86401 seconds, which is 86401000000000 ns.
    long seconds = ((day * 24 + hour) * 60 + minute) * 60 + second;
    return BigDecimal.valueOf(seconds).multiply(BigDecimal.valueOf(1000000000L)).add(BigDecimal.valueOf(nano));
  }

  /** Spreads a length in months or nanoseconds over the fields of this value's mode. */
  private void spread(BigDecimal total)
  {
    // All fields are cleared first, so fields outside the mode end as 0.
    year = month = day = hour = minute = second = nano = 0;
    if (getBaseType() == 271)
    {
      long months = total.longValue();
      // With both fields, 27 months gives 2 years 3 months; with years only, the leftover months
      // are dropped, so 27 gives 2 years.
      if (has(PrimitiveDataType.INTERVAL_YEAR) && has(PrimitiveDataType.INTERVAL_MONTH))
      {
        year = months / 12;
        month = months % 12;
      }
      else if (has(PrimitiveDataType.INTERVAL_YEAR))
        year = months / 12;
      else
        month = months;
      return;
    }
    // qr[0] holds whole seconds and qr[1] the nanoseconds; the nanoseconds are kept only when the
    // mode has seconds.
    BigDecimal[] qr = total.divideAndRemainder(BigDecimal.valueOf(1000000000L));
    long rest = qr[0].longValue();
    if (has(PrimitiveDataType.INTERVAL_SECOND))
      nano = qr[1].intValue();
    long[] units = {86400, 3600, 60, 1};
    int[] fields = {PrimitiveDataType.INTERVAL_DAY, PrimitiveDataType.INTERVAL_HOUR, PrimitiveDataType.INTERVAL_MINUTE,
      PrimitiveDataType.INTERVAL_SECOND};
    long[] out = new long[4];
    // Each field in the mode takes what the larger fields left, so the first field present also
    // absorbs the larger units. For 90061 seconds, the mode day to minute gives 1 day, 1 hour, 1
    // minute and drops the last second, while hour to second gives 25 hours, 1 minute, 1 second.
    for (int i = 0; i < 4; i++)
    {
      if (!has(fields[i]))
        continue;
      out[i] = rest / units[i];
      rest -= out[i] * units[i];
    }
    day = out[0];
    hour = out[1];
    minute = out[2];
    second = out[3];
  }

  public void copyFrom(Value v)
  {
    if (v == null || v.isNull())
    {
      setNull();
      return;
    }
    // A value that is not an interval is read through its text.
    if (!(v instanceof IntervalValue))
    {
      setString(v.toString());
      return;
    }
    IntervalValue other = (IntervalValue) v;
    // Year-month and day-time intervals do not convert into each other.
    if (other.getBaseType() != getBaseType())
      throw cannotConvert(JdbcDataTypes.getBestJdbcDataTypeName(other.dataType));
    // Spreading the other value's total adapts it to this mode: 1 day 2 hours copied into an
    // hour-to-second interval gives 26 hours.
    spread(other.total());
    negative = other.negative;
    isNull = false;
  }

  /** Reads [-]fields in the order of the mode, separated by '-', ' ', ':' or '.'. */
  public void setString(String s)
  {
    if (s == null)
    {
      setNull();
      return;
    }
    String t = s.trim();
    // The sign is removed before splitting because '-' also separates year from month.
    boolean neg = t.startsWith("-");
    if (neg || t.startsWith("+"))
      t = t.substring(1);
    String fraction = null;
    // Everything after the first '.' is the fraction of a second, so '.' never separates fields.
    int dot = t.indexOf('.');
    if (dot >= 0)
    {
      fraction = t.substring(dot + 1);
      t = t.substring(0, dot);
    }
    String[] parts = t.split("[- :]");
    int p = 0;
    long[] values = new long[6];
    try
    {
      // Each part fills the next field that the mode has; with mode day to second, "1 02:03:04"
      // gives day 1, hour 2, minute 3, second 4.
      for (int i = 0; i < FIELDS.length && p < parts.length; i++)
        if (has(FIELDS[i]))
          values[i] = Long.parseLong(parts[p++]);
      // Extra parts are an error. Fewer parts are accepted and fill only the leading fields, so
      // "5" in a day-to-second mode means 5 days.
      if (p != parts.length)
        throw new NumberFormatException(s);
      // setNull runs only after every part has parsed, so text that fails leaves the old value
      // unchanged; it also resets nano when no fraction follows.
      setNull();
      year = values[0];
      month = values[1];
      day = values[2];
      hour = values[3];
      minute = values[4];
      second = values[5];
      // The fraction is padded or cut to nine digits: ".5" gives 500000000 ns, and any digits past
      // the ninth are dropped.
      if (fraction != null && fraction.length() > 0)
        nano = Integer.parseInt((fraction + "000000000").substring(0, 9));
    }
    catch (NumberFormatException e)
    {
      throw new DataRuntimeException(e, 1900011, s, JdbcDataTypes.getBestJdbcDataTypeName(dataType));
    }
    // Spreading the total normalises the fields: "0 25:00:00" in a day-to-second mode becomes 1
    // day 1 hour.
    spread(total());
    negative = neg;
    isNull = false;
  }

  public long getLong() { throw cannotConvert("BIGINT"); }
  public BigDecimal getBigDecimal() { throw cannotConvert("DECIMAL"); }
  /**
   * The sign flips the hash, so -1 day and 1 day hash differently; a zero total hashes to 0 with
   * either sign.
   */
  public int fastHash() { return isNull ? 0 : total().hashCode() * (negative ? -1 : 1); }

  public String toString()
  {
    if (isNull)
      return super.toString();
    StringBuilder sb = new StringBuilder(negative ? "-" : "");
    long[] values = {year, month, day, hour, minute, second};
    // Each field after the first is preceded by its separator. The leading field has no separator
    // or padding, so it can have any number of digits.
    char[] before = {0, '-', 0, ' ', ':', ':'};
    boolean first = true;
    for (int i = 0; i < FIELDS.length; i++)
    {
      if (!has(FIELDS[i]))
        continue;
      // Fields after the first are padded to two digits: 1 day 2 hours 3 minutes prints as 1
      // 02:03.
      if (!first)
        sb.append(before[i]).append(values[i] < 10 ? "0" : "");
      sb.append(values[i]);
      first = false;
    }
    if (has(PrimitiveDataType.INTERVAL_SECOND) && nano != 0)
    {
      // Adding 10^9 and cutting the leading 1 pads the nanoseconds to nine digits, and the
      // trailing zeros are then removed: 500000000 prints as .5.
      String f = Integer.toString(1000000000 + nano).substring(1).replaceAll("0+$", "");
      sb.append('.').append(f);
    }
    return sb.toString();
  }
}
