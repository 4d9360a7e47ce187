/*
 * Truncates a date-like value to a named precision for a query: the first argument names the unit
 * and the second gives the value. compute clears the output and returns null when either argument
 * is null. It then switches on the value's base type and, within each case, on the lowercased unit
 * name. Values of base types 261 and 262 produce a LocalDateTime built from the fields kept, while
 * values read through getLocalTime produce a java.sql.Time on 1970-01-01. Unit names a case does
 * not accept throw a FunctionException, and unlisted base types leave the output null.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.sql.Time;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * DATE_TRUNC function: truncates a date, timestamp or time value to the named precision.
 */
public class DateTruncFunction extends AbstractFunction implements FunctionConstants {

    @SuppressWarnings("hiding")
    private static Logger logger = Logger.getLogger(DateTruncFunction.class.getName());

    public DateTruncFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        // Cleared first so an unlisted base type in the switch below returns null.
        outValue.setNull();

        Value part  = values[paramCols[0]];
        Value date  = values[paramCols[1]];


        if (part.isNull() || date.isNull()){
            return;
        }

        // The part argument's base type is not checked; its string form is lowercased so unit
        // names match regardless of case.
        String input = part.toString().toLowerCase();
        DateTime dt;

        switch (date.getBaseType()){

            case 261:
                // Start of day in the JVM default zone; every sub-day unit for this base type
                // collapses to this midnight.
                dt = date.getLocalDate().toDateTimeAtStartOfDay();
                if (input.equals("year") || input.equals("years")){
                    // The output is a timestamp even here, e.g. 2023-08-17 with "year" gives
                    // 2023-01-01 00:00.
                    outValue.setLocalTimestamp(new LocalDateTime(dt.getYear(), 1, 1, 0, 0));
                    }
                else if (input.equals("month") || input.equals("months")){
                    outValue.setLocalTimestamp(new LocalDateTime(dt.getYear(), dt.getMonthOfYear(),1, 0, 0));
                }
                else if (input.equals("week")){
                    // Move back to the Monday of the current week
                    int dow = dt.getDayOfWeek();
                    // dow is first shifted to Sunday=1..Saturday=7, so Monday becomes 2 and dow-2
                    // counts the days since Monday; Sunday gives -1, which is replaced by 6.
                    // Example: a Wednesday (Joda 3) becomes 4, so 2 days are subtracted.
                    if (++dow == 8){
                        dow=1;
                    }
                    int daysToMonday = dow - 2;
                    if (daysToMonday < 0){
                        daysToMonday = 6;
                    }
                    dt = dt.minusDays(daysToMonday);
                    outValue.setLocalTimestamp(new LocalDateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), 0, 0));
                }
                else if (input.equals("quarter")){
                    // getQuarter returns midnight on the first day of the quarter, and that
                    // instant is converted to a LocalDateTime.
                    outValue.setLocalTimestamp(new LocalDateTime(getQuarter(dt)));
                }
                else if (input.equals("hour") || input.equals("hours") || input.equals("minute") || input.equals("minutes")
                        || input.equals("second") || input.equals("seconds") || input.equals("microseconds") || input.equals("microsecond")
                        || input.equals("milliseconds") || input.equals("millisecond") || input.equals("day") || input.equals("days") ){
                    // Each unit from day down to millisecond and microsecond gives midnight of the
                    // same date; names outside these lists, such as nanosecond, throw below.
                    outValue.setLocalTimestamp(new LocalDateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), 0, 0));
                }
                else {
                    throw new FunctionException(3953172, new Object[]{"DATE_TRUNC", input});
                }
                break;

            case 262:
                // The timestamp is read in the JVM default zone, and the fields taken from dt are
                // rebuilt as a zone-less LocalDateTime.
                dt = date.getLocalTimestamp().toDateTime();
                if (input.equals("year") || input.equals("years")){
                    outValue.setLocalTimestamp(new LocalDateTime(dt.getYear(), 1, 1, 0, 0));
                }
                else if (input.equals("month") || input.equals("months")){
                    outValue.setLocalTimestamp(new LocalDateTime(dt.getYear(), dt.getMonthOfYear(),1, 0, 0));
                }
                else if (input.equals("week")){
                    // Move back to the Monday of the current week
                    int dow = dt.getDayOfWeek();
                    if (++dow == 8){
                        dow=1;
                    }
                    int daysToMonday = dow - 2;
                    if (daysToMonday < 0){
                        daysToMonday = 6;
                    }
                    dt = dt.minusDays(daysToMonday);
                    outValue.setLocalTimestamp(new LocalDateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), 0, 0));
                }
                else if (input.equals("quarter")){
                    outValue.setLocalTimestamp(new LocalDateTime(getQuarter(dt)));
                }
                else if (input.equals("day") || input.equals("days")){
                    outValue.setLocalTimestamp(new LocalDateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), 0, 0));
                }
                else if (input.equals("hour") || input.equals("hours")){
                    outValue.setLocalTimestamp(new LocalDateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), dt.getHourOfDay(), 0));
                }
                else if (input.equals("minute") || input.equals("minutes")){
                    outValue.setLocalTimestamp(new LocalDateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), dt.getHourOfDay(), dt.getMinuteOfHour()));
                }
                else if (input.equals("second") || input.equals("seconds")){
                    outValue.setLocalTimestamp(new LocalDateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), dt.getHourOfDay(), dt.getMinuteOfHour(), dt.getSecondOfMinute()));
                }
                else if (input.equals("milliseconds") || input.equals("millisecond")){
                    outValue.setLocalTimestamp(new LocalDateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), dt.getHourOfDay(), dt.getMinuteOfHour(), dt.getSecondOfMinute(), dt.getMillisOfSecond()));
                }
                else if (input.equals("microseconds") || input.equals("microsecond")){
                    // Joda carries only milliseconds, so microsecond truncation gives the same
                    // result as millisecond truncation.
                    outValue.setLocalTimestamp(new LocalDateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), dt.getHourOfDay(), dt.getMinuteOfHour(), dt.getSecondOfMinute(), dt.getMillisOfSecond()));
                }
                else {
                    throw new FunctionException(3953172, new Object[]{"DATE_TRUNC", input});
                }
                break;

            case 268:
                // There is no date here, so each result is placed on 1970-01-01 in the JVM default
                // zone and wrapped as java.sql.Time.
                LocalTime lt = date.getLocalTime();
                if (input.equals("year") || input.equals("years") || input.equals("month") || input.equals("months") ||
                        input.equals("day") || input.equals("days") || input.equals("quarter")){
                    // Date-level units reset the time to midnight, e.g. 13:45:10 with "day" gives
                    // 00:00:00; "week" is not in this list and throws below.
                    outValue.setTime(new Time(new DateTime(1970, 1, 1, 0, 0, 0, 0).getMillis()));
                }
                else if (input.equals("hour") || input.equals("hours")){
                    // Example: 13:45:10.250 with "hour" gives 13:00:00, and with "minute" gives
                    // 13:45:00.
                    outValue.setTime(new Time((new DateTime(1970, 1, 1, lt.getHourOfDay(), 0, 0, 0)).getMillis()));
                }
                else if (input.equals("minute") || input.equals("minutes")){
                    outValue.setTime(new Time((new DateTime(1970, 1, 1, lt.getHourOfDay(), lt.getMinuteOfHour(), 0, 0)).getMillis()));
                }
                else if (input.equals("second") || input.equals("seconds")){
                    outValue.setTime(new Time((new DateTime(1970, 1, 1, lt.getHourOfDay(), lt.getMinuteOfHour(), lt.getSecondOfMinute(), 0)).getMillis()));
                }
                else if (input.equals("milliseconds") || input.equals("millisecond")){
                    outValue.setTime(new Time((new DateTime(1970, 1, 1, lt.getHourOfDay(), lt.getMinuteOfHour(), lt.getSecondOfMinute(), lt.getMillisOfSecond())).getMillis()));
                }
                else if (input.equals("microseconds") || input.equals("microsecond")){
                    // Same as milliseconds, since LocalTime holds no finer field.
                    outValue.setTime(new Time((new DateTime(1970, 1, 1, lt.getHourOfDay(), lt.getMinuteOfHour(), lt.getSecondOfMinute(), lt.getMillisOfSecond())).getMillis()));
                }
                else {
                    throw new FunctionException(3953172, new Object[]{"DATE_TRUNC", input});
                }
                break;
            }
        outValue.validate(true);
    }

    /**
     * Returns midnight on the first of January, April, July or October of dt's year in the default
     * zone, e.g. May (5) gives April 1. Month of year is 1..12, so the ranges cover every case and
     * the final return is not reached.
     */
    private DateTime getQuarter(DateTime dt){

        int month = dt.getMonthOfYear();
        if (month < 4){
            return new DateTime(dt.getYear(), 1, 1, 0, 0, 0, 0);
        }
        if (4 <= month && month < 7){
            return new DateTime(dt.getYear(), 4, 1, 0, 0, 0, 0);
        }
        if (7 <= month && month < 10){
            return new DateTime(dt.getYear(), 7, 1, 0, 0, 0, 0);
        }
        if (10 <= month){
            return new DateTime(dt.getYear(), 10, 1, 0, 0, 0, 0);
        }

        return dt;
    }
}
