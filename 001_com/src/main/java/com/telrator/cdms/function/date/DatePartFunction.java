/*
 * Computes a single numeric field from a date-like value for a query: the first argument names the
 * field as text and the second supplies the value. compute clears the output to null and returns
 * early if either argument is null. It then lowercases the field name and walks a chain of name
 * comparisons; each branch switches on the value's base type to pick the accessor or Joda
 * conversion that yields the number. Field names that no branch accepts raise a FunctionException,
 * while base types a branch does not list leave the output null. The quarter branch delegates to
 * getQuarter, and the epoch branch uses the shared EPOCH constant as the date for time-only
 * values.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * DATE_PART function: extracts a named part from a date, timestamp or time value.
 */
public class DatePartFunction extends AbstractFunction implements FunctionConstants {

    @SuppressWarnings("hiding")
    private static Logger logger = Logger.getLogger(DatePartFunction.class.getName());

    /**
     * Midnight of 1970-01-01 in UTC; the epoch branch anchors a time of day on this instant, so
     * its result is seconds since midnight, e.g. 01:00:00 gives 3600.
     */
    private static final DateTime EPOCH = new DateTime(0, DateTimeZone.UTC);

    public DatePartFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        // Cleared first so the early return and any date base type a branch does not list yield
        // null rather than a stale value.
        outValue.setNull();

        Value part  = values[paramCols[0]];
        Value date  = values[paramCols[1]];


        if (part.isNull() || date.isNull()){
            return;
        }

        // Only a part argument of base type 267 is handled; any other base type skips every branch
        // and leaves the null set above.
        switch (part.getBaseType()){
            case 267: {

                // Lowercased so field names match regardless of case, e.g. "Month" and "MONTH"
                // both reach the month branch.
                String input = part.toString().toLowerCase();
                DateTime dt;
                if (input.equals("epoch")){
                    switch (date.getBaseType()){
                        case 261:
                            // The date is taken at UTC midnight and integer division drops the
                            // sub-second part, e.g. 1970-01-02 gives 86400.
                            outValue.setLong(date.getLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis() / 1000);
                            break;
                        case 262:
                            // The zone-less timestamp is read as if it were UTC, so no local
                            // offset shifts the result.
                            outValue.setLong(date.getLocalTimestamp().toDateTime(DateTimeZone.UTC).getMillis() / 1000);
                            break;
                        case 268:
                            outValue.setLong(date.getLocalTime().toDateTime(EPOCH).getMillis() / 1000);
                            break;
                    }
                }
                else if (input.equals("year") || input.equals("years")){
                    switch (date.getBaseType()){
                        case 261:
                        case 262:
                            outValue.setLong(date.getYear());
                            break;
                        case 268:
                            // A value read through getLocalTime carries no year, so 0 is returned
                            // instead of an error; the month and day branches do the same.
                            outValue.setLong(0);
                            break;
                    }
                }
                else if (input.equals("quarter")){
                    // getQuarter checks the base type itself and returns 1 for base type 268.
                    outValue.setLong(getQuarter(date));
                }
                else if (input.equals("month") || input.equals("months")){
                    switch (date.getBaseType()){
                        case 268:
                            outValue.setLong(0);
                            break;
                        default:
                            outValue.setLong(date.getMonth());
                            break;
                    }
                }
                else if (input.equals("week")){
                     switch (date.getBaseType()){
                        case 261:
                            // toDateTimeAtStartOfDay without a zone uses the JVM default zone;
                            // getWeekOfWeekyear is the ISO week, so 2021-01-01, a Friday, gives 53
                            // because it falls in the last week of 2020.
                            dt = date.getLocalDate().toDateTimeAtStartOfDay();
                            outValue.setLong(dt.getWeekOfWeekyear());
                            break;
                        case 262:
                            dt = date.getLocalTimestamp().toDateTime();
                            outValue.setLong(dt.getWeekOfWeekyear());
                            break;
                        case 268:
                            // Week, day of year and day of week throw for base type 268 rather
                            // than returning 0 as year, month and day do.
                            throw new FunctionException(3953172, new Object[]{"DATE_PART", input});
                    }
                }
                else if (input.equals("day") || input.equals("days")){
                     switch (date.getBaseType()){
                        case 268:
                            outValue.setLong(0);
                            break;
                        default:
                            outValue.setLong(date.getDayOfMonth());
                            break;
                    }
                }
                else if (input.equals("doy") || input.equals("dayofyear") || input.equals("dy") ||input.equals("y")){
                     switch (date.getBaseType()){
                        case 261:
                            dt = date.getLocalDate().toDateTimeAtStartOfDay();
                            outValue.setLong(dt.getDayOfYear());
                            break;
                        case 262:
                            dt = date.getLocalTimestamp().toDateTime();
                            outValue.setLong(dt.getDayOfYear());
                            break;
                        case 268:
                            throw new FunctionException(3953172, new Object[]{"DATE_PART", input});
                    }
                }
                else if (input.equals("dow")){
                     // Joda counts Monday=1..Sunday=7; shift so that Sunday=1..Saturday=7
                     switch (date.getBaseType()){
                        case 261:
                            dt = date.getLocalDate().toDateTimeAtStartOfDay();
                            // Example: a Saturday is 6 in Joda and becomes 7; a Sunday is 7, is
                            // bumped to 8 and wraps to 1.
                            int day = dt.getDayOfWeek();
                            if (++day == 8){
                                day = 1;
                            }
                            outValue.setLong(day);
                            break;
                        case 262:
                            dt = date.getLocalTimestamp().toDateTime();
                             int day2 = dt.getDayOfWeek();
                            if (++day2 == 8){
                                day2 = 1;
                            }
                            outValue.setLong(day2);
                            break;
                        case 268:
                            throw new FunctionException(3953172, new Object[]{"DATE_PART", input});
                    }
                }
                else if (input.equals("hour") || input.equals("hours")){
                     switch (date.getBaseType()){
                        case 261:
                            // For base type 261 hour, minute and second return 0; every other base
                            // type, including unlisted ones, goes to the accessor.
                            outValue.setLong(0);
                            break;
                        default:
                            outValue.setLong(date.getHour());
                    }
                }
                else if (input.equals("minute") || input.equals("minutes")){
                     switch (date.getBaseType()){
                        case 261:
                            outValue.setLong(0);
                            break;
                        default:
                            outValue.setLong(date.getMinutes());
                    }
                }
                else if (input.equals("second") || input.equals("seconds")){
                     switch (date.getBaseType()){
                        case 261:
                            outValue.setLong(0);
                            break;
                        default:
                            outValue.setLong(date.getSeconds());
                    }
                }
                else if (input.equals("millisecond") || input.equals("milliseconds") || input.equals("ms")){
                     switch (date.getBaseType()){
                        case 261:
                            outValue.setLong(0);
                            break;
                        case 262:
                        case 268:
                            // Seconds are folded in, so the result counts milliseconds within the
                            // minute, e.g. 12 seconds and 345 ms give 12345.
                            outValue.setLong(date.getMilliseconds() + date.getSeconds() * 1000L);
                            break;
                    }
                }
                else if (input.equals("microsecond") || input.equals("microseconds") || input.equals("mcs")){
                     switch (date.getBaseType()){
                        case 261:
                            outValue.setLong(0);
                            break;
                        case 262:
                        case 268:
                            // A nonzero nanosecond field is preferred for full precision; when it
                            // is zero, the millisecond field is scaled instead. For example, 5 s
                            // with 123456789 ns gives 5123456, while 5 s with 250 ms gives
                            // 5250000.
                            if (date.getNanoSeconds() != 0){
                                outValue.setLong( date.getNanoSeconds()/1000 + date.getSeconds() * 1000000L);
                            }
                            else {
                                outValue.setLong( date.getMilliseconds() * 1000L + date.getSeconds() * 1000000L);
                            }
                            break;
                    }
                }
                else if (input.equals("nanosecond") || input.equals("nanoseconds") || input.equals("ns")){
                     switch (date.getBaseType()){
                        case 261:
                            outValue.setLong(0);
                            break;
                        case 262:
                        case 268:
                            if (date.getNanoSeconds() != 0){
                                // Same choice as for microseconds; the long multiplier keeps a
                                // product such as 59 s times 1000000000 from overflowing int.
                                outValue.setLong( date.getNanoSeconds() + date.getSeconds() * 1000000000L);
                            }
                            else {
                                outValue.setLong( date.getMilliseconds() * 1000000L + date.getSeconds() * 1000000000L);
                            }
                            break;
                    }
                }
                else {
                    throw new FunctionException(3953172, new Object[]{getFunctionName(), input});
                }
                break;
            }
        }
        outValue.validate(false);
    }

    /**
     * Name used in the unknown-field error; a subclass can override it to report its own name,
     * while the type-specific errors in compute name DATE_PART directly.
     */
    protected String getFunctionName() {
        return "DATE_PART";
    }
    
    /**
     * Maps months 1–3, 4–6, 7–9 and 10 onward to quarters 1–4, e.g. August (8) gives 3; base type
     * 268 and any other base type get 1. The four ranges cover every int, so the break after them
     * is never reached from that case.
     */
    private int getQuarter(Value date){

        
        switch(date.getBaseType()){
            case 261:
            case 262:
            {
                int month = date.getMonth();
                if (month < 4){
                    return 1;
                } 
                if (4 <= month && month < 7){
                    return 2;
                } 
                if (7 <= month && month < 10){
                    return 3;
                } 
                if (10 <= month){
                    return 4;
                }            
            }
            break;
            
            case 268:
            {
                return 1;
            }
        }
        
        return 1;
    }
    
    
}
