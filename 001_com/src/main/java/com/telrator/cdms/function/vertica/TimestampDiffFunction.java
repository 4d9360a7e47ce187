/*
 * Counts whole units of a named SQL_TSI_ unit between a start and an end value, as TIMESTAMPDIFF.
 * The count is end minus start, so an end before the start gives a negative result. Both values
 * pass through DateFunctionUtil.convertStringValue, and if their base types then differ, each one
 * not of base type 262 is copied into a JDBC TIMESTAMP. Each unit switches on the start's base
 * type: 261 is read with getLocalDate, 262 with getLocalTimestamp and 268 with getLocalTime, and
 * Joda-Time does the counting. Any other base type leaves the output null.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.date.DateFunctionUtil;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.Seconds;
import org.joda.time.Weeks;

public class TimestampDiffFunction extends AbstractFunction {
    public TimestampDiffFunction(int id) { super(id); }

    public void compute(Value[] args, int[] argIndexes, Value output, QueryExecutionContext qec) throws FunctionException {
        // Set first so null arguments and base types that match no case return null.
        output.setNull();
        Value nameValue = args[argIndexes[0]];
        Value start = args[argIndexes[1]];
        Value end = args[argIndexes[2]];
        if (nameValue.isNull() || start.isNull() || end.isNull()) {
            return;
        }

        start = DateFunctionUtil.convertStringValue(start);
        end = DateFunctionUtil.convertStringValue(end);
        // Only differing types are converted, so two values of the same base type, such as two 261
        // values, keep it and take the 261 branches below.
        if (start.getBaseType() != end.getBaseType()) {
            if (start.getBaseType() != 262) {
                Value newValue = JdbcDataTypes.TIMESTAMP.createValue();
                newValue.copyFrom(start);
                start = newValue;
            }
            if (end.getBaseType() != 262) {
                Value newValue = JdbcDataTypes.TIMESTAMP.createValue();
                newValue.copyFrom(end);
                end = newValue;
            }
        }
        // Upper-cased so the unit name matches regardless of case.
        String datePart = nameValue.toString().toUpperCase();
        if (datePart.equals("SQL_TSI_YEAR")) {
            switch (start.getBaseType()) {
            case 261:
            case 262:
                // Subtracts the getYear results alone, ignoring month and day, so values one day
                // apart across a year boundary give 1.
                output.setLong(end.getYear() - start.getYear());
                break;
            case 268:
                // For base type 268 the year, quarter, month, week and day units all give 0.
                output.setLong(0);
                break;
            }
        } else if (datePart.equals("SQL_TSI_QUARTER")) {
            switch (start.getBaseType()) {
            case 261:
                // Both dates move to the first of their month, so Jan 31 to Feb 1 counts as one
                // month.
                Months m = Months.monthsBetween(start.getLocalDate().withDayOfMonth(1), end.getLocalDate().withDayOfMonth(1));
                // Integer division truncates toward zero, so 5 months gives 1 quarter and -5 gives
                // -1.
                output.setLong(m.getMonths()/3);
                break;
            case 262:
                m = Months.monthsBetween(start.getLocalTimestamp().toLocalDate().withDayOfMonth(1), 
                    end.getLocalTimestamp().toLocalDate().withDayOfMonth(1));
                output.setLong(m.getMonths()/3);
                break;
            case 268:
                output.setLong(0);
                break;
            }
        } else if (datePart.equals("SQL_TSI_MONTH")) {
            switch (start.getBaseType()) {
            case 261:
                Months m = Months.monthsBetween(start.getLocalDate().withDayOfMonth(1), end.getLocalDate().withDayOfMonth(1));
                output.setLong(m.getMonths());
                break;
            case 262:
                m = Months.monthsBetween(start.getLocalTimestamp().toLocalDate().withDayOfMonth(1), 
                    end.getLocalTimestamp().toLocalDate().withDayOfMonth(1));
                output.setLong(m.getMonths());
                break;
            case 268:
                output.setLong(0);
                break;
            }
        } else if (datePart.equals("SQL_TSI_WEEK")) {
            switch (start.getBaseType()) {
            case 261:
                // weeksBetween counts only complete weeks, so 13 days apart gives 1.
                Weeks w = Weeks.weeksBetween(start.getLocalDate(), end.getLocalDate());
                output.setLong(w.getWeeks());
                break;
            case 262:
                w = Weeks.weeksBetween(start.getLocalTimestamp().toLocalDate(), end.getLocalTimestamp().toLocalDate());
                output.setLong(w.getWeeks());
                break;
            case 268:
                output.setLong(0);
                break;
            }
        } else if (datePart.equals("SQL_TSI_DAY")) {
            switch (start.getBaseType()) {
            case 261:
                Days d = Days.daysBetween(start.getLocalDate(), end.getLocalDate());
                output.setLong(d.getDays());
                break;
            case 262:
                // The time of day is dropped before counting, so 23:59 on one day to 00:01 the
                // next gives 1 day.
                d = Days.daysBetween(start.getLocalTimestamp().toLocalDate(), end.getLocalTimestamp().toLocalDate());
                output.setLong(d.getDays());
                break;
            case 268:
                output.setLong(0);
                break;
            }
        } else if (datePart.equals("SQL_TSI_HOUR")) {
            switch (start.getBaseType()) {
            case 261:
                Days d = Days.daysBetween(start.getLocalDate(), end.getLocalDate());
                // Base type 261 counts hours as whole days times 24, so two days apart gives 48.
                output.setLong(d.getDays()*24);
                break;
            case 262:
                // Minutes, seconds and milliseconds are zeroed first, so 10:59 to 11:01 gives 1
                // hour though only two minutes pass.
                Hours h = Hours.hoursBetween(start.getLocalTimestamp().withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0), 
                    end.getLocalTimestamp().withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0));
                output.setLong(h.getHours());
                break;
            case 268:
                // The 268 case truncates the same way, so it counts hour boundaries crossed within
                // the day.
                h = Hours.hoursBetween(start.getLocalTime().withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0), 
                    end.getLocalTime().withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0));
                output.setLong(h.getHours());
                break;
            }
        } else if (datePart.equals("SQL_TSI_MINUTE")) {
            switch (start.getBaseType()) {
            case 261:
                Days d = Days.daysBetween(start.getLocalDate(), end.getLocalDate());
                // The 24L makes the product a long, so one day gives 1440 minutes.
                output.setLong(d.getDays()*24L*60);
                break;
            case 262:
                // Seconds and milliseconds are zeroed, so 10:00:59 to 10:01:00 gives 1 minute.
                Minutes m = Minutes.minutesBetween(start.getLocalTimestamp().withSecondOfMinute(0).withMillisOfSecond(0), 
                    end.getLocalTimestamp().withSecondOfMinute(0).withMillisOfSecond(0));
                output.setLong(m.getMinutes());
                break;
            case 268:
                m = Minutes.minutesBetween(start.getLocalTime().withSecondOfMinute(0).withMillisOfSecond(0), 
                    end.getLocalTime().withSecondOfMinute(0).withMillisOfSecond(0));
                output.setLong(m.getMinutes());
                break;
            }
        } else if (datePart.equals("SQL_TSI_SECOND")) {
            Seconds s = null;
            switch (start.getBaseType()) {
            case 261:
                Days d = Days.daysBetween(start.getLocalDate(), end.getLocalDate());
                // One day apart gives 86400 seconds, computed in long.
                output.setLong(d.getDays()*24L*60*60);
                break;
            case 262:
                // Milliseconds are cut and the local fields read as UTC, so every day has exactly
                // 24 hours here; 10:00:00.900 to 10:00:02.100 becomes 0 to 2 seconds, giving 2.
                output.setLong((end.getLocalTimestamp().withMillisOfSecond(0).toDateTime(DateTimeZone.UTC).getMillis()
                    - start.getLocalTimestamp().withMillisOfSecond(0).toDateTime(DateTimeZone.UTC).getMillis()) / 1000);
                break;
            case 268:
                // Only the 268 case goes through s; millisecond parts are cut before counting, as
                // in the 262 case.
                s = Seconds.secondsBetween(start.getLocalTime().withMillisOfSecond(0), 
                    end.getLocalTime().withMillisOfSecond(0));
                break;
            }
            // s stays null for 261 and 262, which have already set the output, and for types that
            // matched no case.
            if (s != null) {
                output.setLong(s.getSeconds());
            }
        } else if (datePart.equals("SQL_TSI_FRAC_SECOND")) {
            Period p = null;
            switch (start.getBaseType()) {
            case 261:
                Days d = Days.daysBetween(start.getLocalDate(), end.getLocalDate());
                // Each day counts as 86,400,000 milliseconds, kept in long by the 24L.
                output.setLong(d.getDays()*24L*60*60*1000);
                break;
            case 262:
                // Both ends are read as UTC instants, so the millisecond span is taken as a long.
                output.setLong(end.getLocalTimestamp().toDateTime(DateTimeZone.UTC).getMillis()
                    - start.getLocalTimestamp().toDateTime(DateTimeZone.UTC).getMillis());
                break;
            case 268:
                // With PeriodType.millis() the whole span lands in the millis field, so 00:00:01
                // to 00:00:02.500 gives 1500.
                p = new Period(start.getLocalTime(), end.getLocalTime(), PeriodType.millis());
                break;
            }
            // p stays null for 261, 262 and unmatched types, which either set the output already
            // or leave it null.
            if (p != null) {
                output.setLong(p.getMillis());
            }
        } else {
            // An unknown unit throws after both values have already been converted; only the null
            // set at the start has touched the output.
            throw new FunctionException(3953172, new Object[] { "TIMESTAMPDIFF", datePart });
        }
    }
}
