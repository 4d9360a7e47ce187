/*
 * Computes the result of a plus operator by choosing a branch from the base types of the two
 * arguments selected through innerParamCols, then writing into outValue. Numeric pairs are summed
 * as longs with an overflow check, as BigDecimal, or as doubles. Datetime values are shifted by
 * day-time or year-month intervals or by a numeric day count, and two intervals of the same kind
 * are combined by the static helpers. When the datetime operand arrives second, its branch swaps
 * the two so that it is handled as first. A null argument, or a type pair that no branch matches,
 * gives a null result, while overflow and impossible dates raise FunctionException or
 * DataRuntimeException.
 */
package com.telrator.cdms.function.operator;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.parser.DateLiteral;
import com.telrator.cdms.services.parser.IntervalLiteral;
import com.telrator.cdms.services.parser.TimeLiteral;
import com.telrator.cdms.services.parser.TimestampLiteral;
import com.telrator.common.logging.Logger;
import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.Value;
import com.telrator.data.internal.IntervalValue;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;

/**
 * The class has only static fields, so all per-call state lives in the arguments and in outValue.
 */
public class PlusFunction
  extends AbstractFunction implements FunctionConstants
{
  private static Logger logger = Logger.getLogger("com.telrator.cdms.function.operator.PlusFunction");
  
  /**
   * The date-plus-number branch works in this zone, so its day arithmetic is done on a calendar
   * without daylight-saving shifts before the date is moved to the default zone.
   */
  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
  /**
   * Nanoseconds per second, used by addIntervalDay to carry between the seconds part and the nano
   * part.
   */
  private static final int BILLION = 1000000000;
  /**
   * The int bounds are held as BigDecimal so decimal day counts can be range-checked before
   * intValue, which would otherwise keep only the low bits.
   */
  private static final BigDecimal MAX_INT = new BigDecimal(2147483647);
  private static final BigDecimal MIN_INT = new BigDecimal(-2147483648);
  
  public PlusFunction(int functionId)
  {
    super(functionId);
  }
  
  /**
   * The operands are read through innerParamCols[0] and innerParamCols[1], so that array needs two
   * entries that index into arguments. The first branch whose type pair matches wins, and the
   * final else falls back to null.
   */
  public void compute(Value[] arguments, int[] innerParamCols, Value outValue, QueryExecutionContext qec)
    throws FunctionException
  {
    Value first = arguments[innerParamCols[0]];
    Value second = arguments[innerParamCols[1]];
    
    if ((first.isNull()) || (second.isNull()))
    {
      outValue.setNull();
    }
    else
    {
      // Two operands of base type 265, or one 265 and one 267, are added as longs, and addSafe
      // rejects a sum outside the long range instead of letting it wrap.
      if (((first.getBaseType() == 265) && ((second.getBaseType() == 265) || (second.getBaseType() == 267))) || ((second.getBaseType() == 265) && (first.getBaseType() == 267)))
      {
        try
        {
          outValue.setLong(addSafe(first.getLong(), second.getLong()));
        }
        catch (NumberFormatException ex)
        {
          // A conversion failure from getLong is reported with its message, under the same error
          // code used by the other numeric branches.
          throw new FunctionException(3953121, new Object[] { ex.getMessage() });
        }
      }
      else if (((first.getBaseType() == 263) && ((second.getBaseType() == 263) || (second.getBaseType() == 265) || (second.getBaseType() == 267))) || ((second.getBaseType() == 263) && ((first.getBaseType() == 265) || (first.getBaseType() == 267))))
      {
        try
        {
          // BigDecimal addition is exact, so this branch needs no overflow check.
          BigDecimal left = first.getBigDecimal();
          BigDecimal right = second.getBigDecimal();
          outValue.setBigDecimal(left.add(right));
        }
        catch (NumberFormatException ex)
        {
          throw new FunctionException(3953121, new Object[] { ex.getMessage() });
        }
      }
      else if (((first.getBaseType() == 264) && ((second.getBaseType() == 264) || (second.getBaseType() == 265) || (second.getBaseType() == 263) || (second.getBaseType() == 267))) || ((second.getBaseType() == 264) && ((first.getBaseType() == 265) || (first.getBaseType() == 263) || (first.getBaseType() == 267))))
      {
        double result;
        try
        {
          result = first.getDouble() + second.getDouble();
        }
        catch (NumberFormatException ex)
        {
          throw new FunctionException(3953121, new Object[] { ex.getMessage() });
        }
        // Two finite doubles can sum to infinity, for example 1e308 + 1e308, and that is reported
        // with both operands and the operator sign.
        if (Double.isInfinite(result))
        {
          throw new FunctionException(3956150, new Object[] { first, "+", second });
        }
        outValue.setDouble(result);
      }
      else if (((first.getBaseType() == 262) && (second.getBaseType() == 272)) || ((second.getBaseType() == 262) && (first.getBaseType() == 272)))
      {
        // Puts the timestamp in first and the interval in second, so the rest of the branch is the
        // same for either argument order.
        if (first.getBaseType() == 272)
        {
          Value temp = first;
          first = second;
          second = temp;
        }
        
        LocalDateTime dt = first.getLocalTimestamp();
        // Days, hours, minutes and seconds are copied into a Joda Period, and nanoseconds are
        // divided down to milliseconds, so 1,500,000 ns adds 1 ms and the rest is dropped.
        Period period = new Period(0, 0, 0, second.getDayOfMonth(), second.getHour(), second.getMinutes(), second.getSeconds(), second.getNanoSeconds() / 1000000);
        
        // Interval fields are held unsigned with a separate sign flag, so a negative interval
        // subtracts the same period.
        LocalDateTime result = second.isNegative() ? dt.minus(period) : dt.plus(period);
        
        outValue.setLocalTimestamp(result);
      }
      else if (((first.getBaseType() == 268) && (second.getBaseType() == 272)) || ((second.getBaseType() == 268) && (first.getBaseType() == 272)))
      {
        if (first.getBaseType() == 272)
        {
          Value temp = first;
          first = second;
          second = temp;
        }
        
        // Both operands in nanoseconds
        long time = first.getMilliseconds() * 1000000 + 1000000000L * (first.getHour() * 3600 + first.getMinutes() * 60 + first.getSeconds());
        
        // The interval's days count too, so 1 day 2 hours becomes 93600 seconds, expressed in
        // nanoseconds; the sign is applied just below.
        long interval = second.getNanoSeconds() + 1000000000L * (second.getDayOfMonth() * 86400L + second.getHour() * 3600 + second.getMinutes() * 60 + second.getSeconds());
        
        if (second.isNegative())
        {
          interval = -interval;
        }
        
        interval = time + interval;
        // Only a result before midnight of the same day is rejected. A result past 24 hours is not
        // an error and wraps in the hour field.
        if (interval < 0L)
        {
          throw new DataRuntimeException(1900088, new TimeLiteral(first), Character.valueOf('+'), new IntervalLiteral(second));
        }
        // Work in microseconds; the hour wraps around the day
        interval /= 1000L;
        // For example, 23:30:00 plus 1 hour is 88200 seconds, giving hour 24 % 24 = 0 and minutes
        // 30. Parts below a millisecond are dropped when the last field is derived.
        int temp = (int)(interval / 3600000000L % 24L);
        outValue.setHour(temp);
        temp = (int)(interval % 3600000000L / 60000000L);
        outValue.setMinutes(temp);
        temp = (int)(interval % 60000000L / 1000000L);
        outValue.setSeconds(temp);
        temp = (int)(interval % 1000000L / 1000L);
        outValue.setMilliseconds(temp);
      }
      else if ((first.getBaseType() == 272) && (second.getBaseType() == 272))
      {
        addIntervalDay(outValue, first, second);
      }
      else if ((first.getBaseType() == 271) && (second.getBaseType() == 271))
      {
        addIntervalYear(outValue, first, second);
      }
      else if ((first.getBaseType() == 261) && (second.getBaseType() == 272) || ((second.getBaseType() == 261) && (first.getBaseType() == 272)))
      {
        if (second.getBaseType() == 261)
        {
          Value temp = first;
          first = second;
          second = temp;
        }
        // Only whole days can be added to a date
        if ((second.getHour() != 0) || (second.getMinutes() != 0) || (second.getSeconds() != 0) || (second.getNanoSeconds() != 0))
        {
          // The error carries both the offending interval and the date.
          throw new DataRuntimeException(1900066, new IntervalLiteral(second), first);
        }
        // Year, month and day are copied from the date's calendar into a fresh calendar in the
        // default zone before the days are added.
        Calendar c = first.getCalendar();
        
        Calendar calendar = new GregorianCalendar();
        calendar.set(10, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        calendar.set(1, c.get(1));
        calendar.set(5, c.get(5));
        calendar.set(2, c.get(2));
        calendar.setLenient(false);
        
        // Calendar.add on DAY_OF_YEAR carries across month and year ends, so the last day of a
        // year plus 1 day lands in the next year. The sign flag picks the direction.
        calendar.add(6, second.getDayOfMonth() * (second.isNegative() ? -1 : 1));
        
        outValue.setCalendar(calendar);
      }
      else if (((first.getBaseType() == 262) && (second.getBaseType() == 271)) || ((second.getBaseType() == 262) && (first.getBaseType() == 271)))
      {
        outValue.setNull();
        if (second.getBaseType() == 262)
        {
          Value temp = first;
          first = second;
          second = temp;
        }
        // Only years and months go into the Period, so any day-time fields of the interval are
        // ignored.
        Period period = new Period(second.getYear(), second.getMonth(), 0, 0, 0, 0, 0, 0);
        
        LocalDateTime dt = first.getLocalTimestamp();
        LocalDateTime result = second.isNegative() ? dt.minus(period) : dt.plus(period);
        
        // Joda accepts years below 1, so a result before year 1 is rejected here, with the operand
        // rendered as a literal.
        if (result.getYear() < 1)
        {
          int code = first.getBaseType() == 261 ? 1900090 : 1900089;
          
          Object o = first.getBaseType() == 261 ? new DateLiteral(first) : new TimestampLiteral(first);
          
          throw new DataRuntimeException(code, o, Character.valueOf('+'), new IntervalLiteral(second));
        }
        // The original day of month must exist in the resulting month
        try
        {
          // Joda month arithmetic clamps the day, so the 31st plus one month can land on the last
          // day of a shorter month. Resetting the original day makes that case throw here instead
          // of quietly moving the day.
          result = result.withDayOfMonth(first.getDayOfMonth());
        }
        catch (IllegalArgumentException iae)
        {
          // The message shows the impossible date, built from the result's year and month and the
          // original day, joined with hyphens and not padded.
          String date = result.getYear() + "-" + result.getMonthOfYear() + "-" + first.getDayOfMonth();
          
          IntervalLiteral i = new IntervalLiteral(second);
          
          int code = first.getBaseType() == 262 ? 3954007 : 3954005;
          
          throw new FunctionException(code, new Object[] { date, first, i });
        }
        outValue.setLocalTimestamp(result);
      }
      else if (((first.getBaseType() == 261) && (second.getBaseType() == 271)) || ((second.getBaseType() == 261) && (first.getBaseType() == 271)))
      {
        outValue.setNull();
        if (second.getBaseType() == 261)
        {
          Value temp = first;
          first = second;
          second = temp;
        }
        // The logic matches the timestamp branch but works on a LocalDate, so the result has no
        // time of day.
        Period period = new Period(second.getYear(), second.getMonth(), 0, 0, 0, 0, 0, 0);
        
        LocalDate dt = first.getLocalDate();
        LocalDate result = second.isNegative() ? dt.minus(period) : dt.plus(period);
        
        if (result.getYear() < 1)
        {
          int code = first.getBaseType() == 261 ? 1900090 : 1900089;
          
          Object o = first.getBaseType() == 261 ? new DateLiteral(first) : new TimestampLiteral(first);
          
          throw new DataRuntimeException(code, o, Character.valueOf('+'), new IntervalLiteral(second));
        }
        // The original day of month must exist in the resulting month
        try
        {
          result = result.withDayOfMonth(first.getDayOfMonth());
        }
        catch (IllegalArgumentException iae)
        {
          String date = result.getYear() + "-" + result.getMonthOfYear() + "-" + first.getDayOfMonth();
          
          IntervalLiteral i = new IntervalLiteral(second);
          
          int code = first.getBaseType() == 262 ? 3954007 : 3954005;
          
          throw new FunctionException(code, new Object[] { date, first, i });
        }
        outValue.setLocalDate(result);
      }
      else if (((first.getBaseType() == 261) && ((second.getBaseType() == 265) || (second.getBaseType() == 264) || (second.getBaseType() == 263) || (second.getBaseType() == 267))) || ((second.getBaseType() == 261) && ((first.getBaseType() == 265) || (first.getBaseType() == 264) || (first.getBaseType() == 263) || (first.getBaseType() == 267))))
      {
        // Moves the date into first and the numeric day count into second.
        if (second.getBaseType() == 261)
        {
          Value temp = second;
          second = first;
          first = temp;
        }
        int count = 0;
        boolean tooTiny = false;boolean tooBig = false;
        // Types 263 and 264 are read through BigDecimal and types 265 and 267 through getLong.
        // intValue drops any fraction, so 2.7 adds 2 days and -2.7 subtracts 2.
        switch (second.getBaseType())
        {
        case 263: 
        case 264: 
          BigDecimal big = second.getBigDecimal();
          if (big.compareTo(MAX_INT) > 0) {
            tooBig = true;
          } else if (big.compareTo(MIN_INT) < 0) {
            tooTiny = true;
          } else {
            count = big.intValue();
          }
          break;
        case 265: 
        case 267: 
          try
          {
            long l = second.getLong();
            if (l > 2147483647L) {
              tooBig = true;
            } else if (l < -2147483648L) {
              tooTiny = true;
            } else {
              count = (int)l;
            }
          }
          catch (NumberFormatException ex)
          {
            throw new FunctionException(3953121, new Object[] { ex.getMessage() });
          }
        }
        // Counts outside the int range are rejected with a message naming both operands, because
        // Calendar.add takes an int amount.
        if (tooBig)
        {
          String msg = "Problems adding " + second + " to " + first + ".  Value " + second + " is bigger than the maximum value of integer.";
          
          throw new FunctionException(3953121, new Object[] { msg });
        }
        if (tooTiny)
        {
          String msg = "Problems adding " + second + " to " + first + ".  Value " + second + " is smaller than the minimum value of integer.";
          
          throw new FunctionException(3953121, new Object[] { msg });
        }
        // Add the days in UTC, then move the resulting date into the default time zone
        Calendar c1 = new GregorianCalendar(UTC);
        // The value's month is taken as one-based and Calendar's as zero-based, hence the minus
        // one. Lenient mode is off, so an impossible field combination fails when the calendar is
        // computed.
        c1.set(1, first.getYear());
        c1.set(2, first.getMonth() - 1);
        c1.set(5, first.getDayOfMonth());
        c1.set(11, 0);
        c1.set(12, 0);
        c1.set(13, 0);
        c1.set(14, 0);
        c1.setLenient(false);
        
        c1.add(6, count);
        
        // The date fields of the UTC calendar are copied into a new default-zone calendar at
        // midnight, so the result keeps the same calendar date rather than the same instant.
        Calendar c2 = new GregorianCalendar();
        c2.set(1, c1.get(1));
        c2.set(2, c1.get(2));
        c2.set(5, c1.get(5));
        c2.set(11, 0);
        c2.set(12, 0);
        c2.set(13, 0);
        c2.set(14, 0);
        c2.setLenient(false);
        outValue.setCalendar(c2);
      }
      else if (((first.getBaseType() == 262) && ((second.getBaseType() == 265) || (second.getBaseType() == 264) || (second.getBaseType() == 263) || (second.getBaseType() == 267))) || ((second.getBaseType() == 262) && ((first.getBaseType() == 265) || (first.getBaseType() == 264) || (first.getBaseType() == 263) || (first.getBaseType() == 267))))
      {
        if (second.getBaseType() == 262)
        {
          Value temp = first;
          first = second;
          second = temp;
        }
        double day;
        try
        {
          // The count is read as a double so that a fraction of a day can be applied.
          day = second.getDouble();
        }
        catch (NumberFormatException ex)
        {
          throw new FunctionException(3953121, new Object[] { ex.getMessage() });
        }
        // As in the date branch, day counts beyond the int range are refused, with the same
        // message text.
        if (day > 2147483647.0D)
        {
          String msg = "Problems adding " + second + " to " + first + ".  Value " + second + " is bigger than the maximum value of integer.";
          
          throw new FunctionException(3953121, new Object[] { msg });
        }
        if (day < -2147483648.0D)
        {
          String msg = "Problems adding " + second + " to " + first + ".  Value " + second + " is smaller than the minimum value of integer.";
          
          throw new FunctionException(3953121, new Object[] { msg });
        }
        // The sign is split off first so that the whole and fractional parts are both positive,
        // and the same period is then added or subtracted.
        boolean negative = day < 0.0D;
        day = Math.abs(day);
        int dayInt = (int)day;
        LocalDateTime dt = first.getLocalTimestamp();
        
        // The fractional part of the day is added as milliseconds
        double leftOver = day - dayInt;
        // For example, 1.5 gives dayInt 1 and leftOver 0.5, which is 43200000 ms, so the timestamp
        // moves by 1 day 12 hours, and -1.5 moves it back by the same amount. Fractions below a
        // millisecond are truncated.
        int millis = (int)(leftOver * 86400000.0D);
        
        Period period = new Period(0, 0, 0, dayInt, 0, 0, 0, millis);
        
        LocalDateTime result = negative ? dt.minus(period) : dt.plus(period);
        outValue.setLocalTimestamp(result);
      }
      else if ((first.getBaseType() == 267) && (second.getBaseType() == 267))
      {
        try
        {
          // Two operands of base type 267 are summed exactly as BigDecimal, whereas a 267 paired
          // with a 265 goes to the long branch.
          BigDecimal left = first.getBigDecimal();
          BigDecimal right = second.getBigDecimal();
          outValue.setBigDecimal(left.add(right));
        }
        catch (NumberFormatException ex)
        {
          throw new FunctionException(3953121, new Object[] { ex.getMessage() });
        }
      }
      else
      {
        // Any other type pair, for example two dates, yields null rather than an error.
        outValue.setNull();
      }
    }
  }
  
  /**
   * Shorthand that labels an overflow error with the plus sign.
   */
  public static long addSafe(long left, long right)
    throws FunctionException
  {
    return addSafe(left, right, "+");
  }
  
  /**
   * The check runs before adding because the long sum would wrap. For example, left Long.MAX_VALUE
   * - 1 with right 2 fails because 2 > 1, and a left of zero can never overflow. op is used only
   * in the error.
   */
  public static long addSafe(long left, long right, String op)
    throws FunctionException
  {
    if (((left > 0L) && (right > Long.MAX_VALUE - left)) || ((left < 0L) && (right < Long.MIN_VALUE - left)))
    {
      throw new FunctionException(3956150, new Object[] { Long.toString(left), op, Long.toString(right) });
    }
    return left + right;
  }
  
  /**
   * A double sum does not wrap but becomes infinite, so the result is checked instead. NaN is not
   * infinite and passes through.
   */
  public static double addSafe(double left, double right, String op)
    throws FunctionException
  {
    double result = left + right;
    if (Double.isInfinite(result)) {
      throw new FunctionException(3956150, new Object[] { Double.valueOf(left), op, Double.valueOf(right) });
    }
    return result;
  }
  
  /**
   * Turns each year-month interval into a signed month count, adds the two, and writes the
   * magnitude back, setting the sign on outValue.
   */
  public static void addIntervalYear(Value outValue, Value first, Value second)
  {
    int months = first.getYear() * 12 + first.getMonth();
    if (first.isNegative()) {
      months = -months;
    }
    
    if (second.isNegative()) {
      months -= second.getYear() * 12 + second.getMonth();
    } else {
      months += second.getYear() * 12 + second.getMonth();
    }
    
    // For example, a negative first of 1-6 is -18 months, and a positive second of 0-8 brings it
    // to -10, so outValue is negated and holds 10 months.
    if (months < 0)
    {
      months = Math.abs(months);
      outValue.negate(true);
    }
    
    outValue.setNull();
    int mode = ((PrimitiveDataType)outValue.getDataType()).getIntervalMode();
    // Which fields are written depends on outValue's interval mode: 268435714 gets years and
    // months, 268435459 only months, and 257 only years. Any other mode gets no field.
    switch (mode)
    {
    case 268435714: 
      outValue.setYear(months / 12);
      outValue.setMonth(months % 12);
      break;
    case 268435459: 
      outValue.setMonth(months);
      break;
    case 257: 
      // A year-only interval cannot hold leftover months
      int remainder = months % 12;
      // For example, 24 months becomes 2 years, but 10 months raises an error whose text is 0-10.
      if (remainder == 0) {
        outValue.setYear(months / 12);
      } else {
        throw new DataRuntimeException(1900059, (months / 12) + "-" + remainder);
      }
      break;
    }
  }
  
  /**
   * Combines two day-time intervals as signed whole seconds plus a signed nano part, aligns the
   * signs of the two parts, and then writes days, hours, minutes, seconds and nanoseconds.
   */
  public static void addIntervalDay(Value outValue, Value first, Value second)
  {
    Object target = outValue;
    long seconds = first.getDayOfMonth() * 86400L + first.getHour() * 3600 + first.getMinutes() * 60L + first.getSeconds();
    
    int nano = 0;
    if (first.isNegative())
    {
      seconds = -seconds;
      nano = -first.getNanoSeconds();
    }
    else
    {
      nano = first.getNanoSeconds();
    }
    
    if (second.isNegative())
    {
      seconds -= second.getDayOfMonth() * 86400L + second.getHour() * 3600 + second.getMinutes() * 60L + second.getSeconds();
      
      nano -= second.getNanoSeconds();
    }
    else
    {
      seconds += second.getDayOfMonth() * 86400L + second.getHour() * 3600 + second.getMinutes() * 60L + second.getSeconds();
      
      nano += second.getNanoSeconds();
    }
    
    // A single carry is applied, which covers a sum of two nano parts that are each below one
    // billion in magnitude.
    if (nano >= BILLION)
    {
      seconds += 1L;
      nano -= BILLION;
    }
    else if (nano <= -BILLION)
    {
      seconds -= 1L;
      nano += BILLION;
    }
    // Aligns the signs. For example, 1 day 0.6 s minus 0.7 s gives 86400 seconds and -100000000
    // nanos, which becomes 86399 and 900000000, that is 23:59:59.9.
    if ((seconds > 0L) && (nano < 0))
    {
      seconds -= 1L;
      nano += BILLION;
    }
    else if ((seconds < 0L) && (nano > 0))
    {
      seconds += 1L;
      nano -= BILLION;
    }
    ((Value)target).setNull();
    int mode = ((PrimitiveDataType)((Value)target).getDataType()).getIntervalMode();
    Object original = target;
    // For other interval modes, compute into a temporary full day-to-second value and copy it back
    if (mode != 17895431)
    {
      // Builds a fresh interval type with mode 17895431 so that every field can be written, and
      // the result is copied into outValue at the end.
      PrimitiveDataType dt = (PrimitiveDataType)DataTypeFactory.createDataType(DataTypeFactory.DATA_TYPE_INTERVAL_DAY.getName(), DataTypeFactory.DATA_TYPE_INTERVAL_DAY);
      
      dt.setIntervalMode(17895431);
      target = new IntervalValue(dt);
    }
    
    // A negative value in either part sets the negate flag, and both parts are then made
    // non-negative.
    if ((seconds < 0L) || (nano < 0))
    {
      seconds = Math.abs(seconds);
      nano = Math.abs(nano);
      ((Value)target).negate(true);
    }
    
    ((Value)target).setDayOfMonth((int)(seconds / 86400L));
    ((Value)target).setHour((int)(seconds % 86400L / 3600L));
    ((Value)target).setMinutes((int)(seconds % 86400L % 3600L / 60L));
    ((Value)target).setSeconds((int)(seconds % 86400L % 3600L % 60L));
    
    ((Value)target).setNanoSeconds(nano);
    
    // copyFrom moves the fully populated temporary value into the caller's outValue.
    if (mode != 17895431) {
      ((Value)original).copyFrom((Value)target);
    }
  }
}
