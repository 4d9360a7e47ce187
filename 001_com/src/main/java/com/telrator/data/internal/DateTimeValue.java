package com.telrator.data.internal;

import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.Value;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * A date (261), timestamp (262) or time (268) value, held as a local date and time: a date has
 * midnight as its time, a time 1970-01-01 as its date. Its text is yyyy-MM-dd, HH:mm:ss[.f]
 * or yyyy-MM-dd HH:mm:ss[.f].
 */
public class DateTimeValue extends AbstractValue
{
  private LocalDateTime value;

  public DateTimeValue(DataType dataType)
  {
    super(dataType);
  }

  /** The date as the local date and time that OData takes. */
  public static Object fromDate(Date date)
  {
    return date == null ? null : new org.joda.time.LocalDateTime(date);
  }

  public static org.joda.time.LocalDateTime toJoda(LocalDateTime t)
  {
    return t == null ? null : new org.joda.time.LocalDateTime(t.getYear(), t.getMonthValue(), t.getDayOfMonth(),
                                                              t.getHour(), t.getMinute(), t.getSecond(), t.getNano() / 1000000);
  }

  public static LocalDateTime toJava(org.joda.time.LocalDateTime t)
  {
    return t == null ? null : LocalDateTime.of(t.getYear(), t.getMonthOfYear(), t.getDayOfMonth(), t.getHourOfDay(),
                                               t.getMinuteOfHour(), t.getSecondOfMinute(), t.getMillisOfSecond() * 1000000);
  }

  /** Parses the text of a date, time or timestamp; a timestamp may also be given as a date. */
  public static LocalDateTime parse(String text, int baseType)
  {
    String s = text.trim();
    try
    {
      if (baseType == 268 || (s.indexOf(':') > 0 && s.indexOf('-') < 0))
        return LocalDate.of(1970, 1, 1).atTime(LocalTime.parse(s));
      if (s.length() <= 10)
        return LocalDate.parse(s).atStartOfDay();
      LocalDateTime t = LocalDateTime.parse(s.replace(' ', 'T'));
      return baseType == 261 ? t.toLocalDate().atStartOfDay() : t;
    }
    catch (DateTimeParseException e)
    {
      throw new DataRuntimeException(e, 1900011, text, baseType == 261 ? "DATE" : baseType == 268 ? "TIME" : "TIMESTAMP");
    }
  }

  /** The text of a date, time or timestamp; the fraction of a second only when not 0. */
  public static String format(LocalDateTime t, int baseType)
  {
    String date = t.toLocalDate().toString();
    if (baseType == 261)
      return date;
    StringBuilder sb = new StringBuilder();
    sb.append(two(t.getHour())).append(':').append(two(t.getMinute())).append(':').append(two(t.getSecond()));
    if (t.getNano() != 0)
    {
      String f = Integer.toString(1000000000 + t.getNano()).substring(1);
      int end = f.length();
      while (end > 1 && f.charAt(end - 1) == '0')
        end--;
      sb.append('.').append(f, 0, end);
    }
    return baseType == 268 ? sb.toString() : date + " " + sb;
  }

  private static String two(int n)
  {
    return n < 10 ? "0" + n : Integer.toString(n);
  }

  /** Keeps only the part that the base type holds. */
  private LocalDateTime fit(LocalDateTime t)
  {
    if (t == null)
      return null;
    switch (getBaseType())
    {
      case 261: return t.toLocalDate().atStartOfDay();
      case 268: return LocalDate.of(1970, 1, 1).atTime(t.toLocalTime());
      default: return t;
    }
  }

  public boolean isNull() { return value == null; }
  public void setNull() { value = null; }
  protected LocalDateTime localTimestamp() { return value; }
  protected void putLocalTimestamp(LocalDateTime value) { this.value = fit(value); }
  public void setString(String s) { value = s == null ? null : parse(s, getBaseType()); }

  public void copyFrom(Value v)
  {
    if (v == null || v.isNull())
      value = null;
    else
    {
      LocalDateTime t = v.getTimestamp().toLocalDateTime();
      value = v.getBaseType() == 268 && getBaseType() == 262 ? LocalDate.now().atTime(t.toLocalTime()) : fit(t);
    }
  }

  public long getLong()
  {
    throw cannotConvert("BIGINT");
  }

  public java.math.BigDecimal getBigDecimal()
  {
    throw cannotConvert("DECIMAL");
  }

  public int fastHash() { return value == null ? 0 : value.hashCode(); }

  public String toString()
  {
    return value == null ? super.toString() : format(value, getBaseType());
  }

}
