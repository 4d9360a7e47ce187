package com.telrator.cdms.function.date;

import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.util.Calendar;

/**
 * Reads date and time parts out of text for the date functions. Text is read in the ISO forms
 * "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss[.fff]" (a 'T' may stand for the space) and "HH:mm:ss[.fff]".
 */
public class DateFunctionUtil {
  private static final DateTimeFormatter DATE_TIME = ISODateTimeFormat.localDateOptionalTimeParser();
  private static final DateTimeFormatter TIME = ISODateTimeFormat.localTimeParser();

  private static LocalDateTime parseDateTime(String text) {
    try {
      return DATE_TIME.parseLocalDateTime(text.trim().replace(' ', 'T'));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  private static LocalTime parseTime(String text) {
    String s = text.trim();
    try {
      return TIME.parseLocalTime(s);
    } catch (IllegalArgumentException e) {
      LocalDateTime dt = parseDateTime(s);
      return dt == null || s.length() <= 10 ? null : dt.toLocalTime();
    }
  }

  /**
   * A date part of the text: Calendar.YEAR, MONTH (1 to 12), DAY_OF_MONTH, DAY_OF_WEEK (Sunday 1
   * to Saturday 7), DAY_OF_YEAR or WEEK_OF_YEAR (the ISO week); null when the text is no date.
   */
  public static Integer extractDatePart(String text, int field) {
    LocalDateTime dt = parseDateTime(text);
    if (dt == null)
      return null;
    switch (field) {
      case Calendar.YEAR:
        return dt.getYear();
      case Calendar.MONTH:
        return dt.getMonthOfYear();
      case Calendar.DAY_OF_MONTH:
        return dt.getDayOfMonth();
      case Calendar.DAY_OF_WEEK:
        return dt.getDayOfWeek() % 7 + 1;
      case Calendar.DAY_OF_YEAR:
        return dt.getDayOfYear();
      case Calendar.WEEK_OF_YEAR:
        return dt.getWeekOfWeekyear();
      default:
        throw new IllegalArgumentException("Not a date part: " + field);
    }
  }

  /**
   * A time part of the text, a time or a timestamp: Calendar.HOUR_OF_DAY, MINUTE, SECOND or
   * MILLISECOND; null when the text holds no time.
   */
  public static Integer extractTimePart(String text, int field) {
    LocalTime t = parseTime(text);
    if (t == null)
      return null;
    switch (field) {
      case Calendar.HOUR_OF_DAY:
        return t.getHourOfDay();
      case Calendar.MINUTE:
        return t.getMinuteOfHour();
      case Calendar.SECOND:
        return t.getSecondOfMinute();
      case Calendar.MILLISECOND:
        return t.getMillisOfSecond();
      default:
        throw new IllegalArgumentException("Not a time part: " + field);
    }
  }

  /**
   * A text value as a DATE value when it holds a date alone, as a TIMESTAMP when it holds a time
   * too, as a TIME when it holds a time alone; any other value as it is. Text that is none of
   * these is returned as it is.
   */
  public static Value convertStringValue(Value value) {
    if (value.isNull() || value.getBaseType() != 267)
      return value;
    String s = value.toString().trim();
    LocalDateTime dt = parseDateTime(s);
    if (dt != null) {
      if (s.length() <= 10) {
        Value v = JdbcDataTypes.DATE.createValue();
        v.setLocalDate(new LocalDate(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth()));
        return v;
      }
      Value v = JdbcDataTypes.TIMESTAMP.createValue();
      v.setLocalTimestamp(dt);
      return v;
    }
    LocalTime t = parseTime(s);
    if (t != null) {
      Value v = JdbcDataTypes.TIME.createValue();
      v.copyFrom(value);
      return v;
    }
    return value;
  }
}
