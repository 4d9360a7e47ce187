/*
 * Moves a date or timestamp to the start or end boundary of a slice of N hours, minutes, seconds
 * or milliseconds. compute validates the slice length, the unit and the START/END argument,
 * converts the input to a LocalDateTime, clears the fields below the unit, and then subtracts or
 * adds the remainder of its position within the slice. When N divides the length of the enclosing
 * day, hour, minute or second, slices are counted within that field. Otherwise they are counted
 * from the fixed point ZERO, so they stay evenly spaced across field boundaries.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.DurationFieldType;
import org.joda.time.Hours;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Aligns a date or timestamp to the start or end of a time slice of a given length.
 *
 */
public class TimeSliceFunction extends AbstractFunction implements FunctionConstants {

    // POINT OF REFERENCE
    private static LocalDateTime ZERO = new LocalDateTime(0, 1, 1, 0, 0);
    
    // PERIODS
    private static PeriodType DAY_SECONDS = PeriodType.forFields(
            new DurationFieldType[]{DurationFieldType.days(), DurationFieldType.seconds()});
    /**
     * Splitting a period into days plus a smaller field lets the minute or second count since ZERO
     * be built in long arithmetic from two int fields.
     */
    private static PeriodType DAY_MINUTES = PeriodType.forFields(
            new DurationFieldType[]{DurationFieldType.days(), DurationFieldType.minutes()});
    private static PeriodType DAY_HOURS = PeriodType.forFields(
            new DurationFieldType[]{DurationFieldType.days(), DurationFieldType.hours()});
    
	/**
     * Constructor with a unique function ID.
     * 
	 * @param id the function ID
	 */
	public TimeSliceFunction(final int id) {
		super(id);
	}

	/**
	 * Returns a date value based on a date value that rounds or truncates the date to a particular 
	 * epoch, based on the specified slice factor (nearest boundary). 
	 * 
	 */
	@Override
	public void compute(final Value[] row, final int[] paramColumns, final Value outValue, 
			            final QueryExecutionContext qec) throws FunctionException
	{
        outValue.setNull();
     
        final Value value = row[paramColumns[0]];
        final Value numberOfUnitsVal  = row[paramColumns[1]];
        
        final int sliceLength = numberOfUnitsVal.getInteger();

        // A slice length below 1 is rejected before any other check, so zero never reaches the
        // modulo operations.
        if (sliceLength<1) {
            throw new FunctionException(3954011);
        }
        
        String unit = "SECOND"; // default
        String startOrEnd = "START"; // default
        
        // The unit is the third argument and START/END is the fourth; they default to SECOND and
        // START when absent.
        if (paramColumns.length > 2) {
            unit = row[paramColumns[2]].toString().trim().toUpperCase();
        }
        
        if (paramColumns.length == 4) {
            startOrEnd = row[paramColumns[3]].toString().toUpperCase().trim();
        }

        // The unit and START/END are validated before the null check on the input, so invalid
        // arguments throw even for a null value.
        if (!"HOUR".equals(unit) && !"MINUTE".equals(unit) && !"SECOND".equals(unit) &&
            !"MILLISECOND".equals(unit) && !"MICROSECOND".equals(unit)){
            // accept the short forms MS and US
            if ("MS".equals(unit)) {
                unit = "MILLISECOND";
            } else if ("US".equals(unit)) {
                unit = "MICROSECOND";
            } else {
                throw new FunctionException(3954012, new Object[] {unit});
            }
        }
        
        if (!"END".equals(startOrEnd) && !"START".equals(startOrEnd)) {
            throw new FunctionException(3954013);
        }
                
        if (value.isNull()) {
            return;
        }

        // Convert them to LocalDateTime.
        LocalDateTime datetime = null;
        int nano = -1;
        // Base type 261 is taken at the start of its day and 262 is read directly. Text of type
        // 267 is parsed by writing it into outValue and reading it back as a timestamp, after
        // which outValue is reset to null. Any other base type leaves datetime null, so the result
        // stays null.
        switch (value.getBaseType()) {
            case 261:
                datetime = value.getLocalDate().toDateTimeAtStartOfDay().toLocalDateTime();
                nano = 0;
                break;
                
            case 262:
                datetime = value.getLocalTimestamp();
                nano = value.getNanoSeconds();
                break;
                
            case 267:
                // parse the string through outValue
                outValue.setString(value.toString());
                datetime = outValue.getLocalTimestamp();
                nano = outValue.getNanoSeconds();
                outValue.setNull();
                break;
        }
        
        if (datetime == null) {
            return;
        }
        
        if ("HOUR".equals(unit)) {
            // Minutes, seconds and millis are cleared first, so START lands exactly on an hour
            // boundary.
            datetime = datetime.withTime(datetime.getHourOfDay(),0,0,0);
           
            if ((24 % sliceLength) == 0) {
                int s = datetime.getHourOfDay() % sliceLength ;
                if ("START".equals(startOrEnd)) {
                    datetime = datetime.minusHours(s);
                } else {
                    datetime = datetime.plusHours(sliceLength - s);
                }
            } else {
                // Example for 5-hour slices, which do not divide 24: the remainder comes from the
                // whole hour count since ZERO, so boundaries continue evenly from one day into the
                // next instead of restarting at midnight.
                int hours = Hours.hoursBetween(ZERO,datetime).getHours();
                int s = hours % sliceLength ;
                if ("START".equals(startOrEnd)) {
                    datetime = datetime.minusHours(s);
                } else {
                    datetime = datetime.plusHours(sliceLength - s);
                }
            } 
        } else if ("MINUTE".equals(unit)) {
            datetime = datetime.withTime(datetime.getHourOfDay(),datetime.getMinuteOfHour(),0,0);
            
            if ((60 % sliceLength) == 0) {
                // Example: 15-minute slices at 10:37 give s = 37 % 15 = 7, so START yields 10:30
                // and END yields 10:45.
                int s = datetime.getMinuteOfHour() % sliceLength ;
                if ("START".equals(startOrEnd)) {
                    datetime = datetime.minusMinutes(s);
                } else {
                    datetime = datetime.plusMinutes(sliceLength - s);
                }
            } else {
                // count minutes since ZERO without overflowing an int
                Period p = new Period(ZERO,datetime,DAY_MINUTES);
                long minutes = p.getDays()*24l*60L + p.getMinutes();
                int s = (int)(minutes % sliceLength);
                if ("START".equals(startOrEnd)) {
                    datetime = datetime.minusMinutes(s);
                } else {
                    datetime = datetime.plusMinutes(sliceLength - s);
                }
            }
            
        } else if ("SECOND".equals(unit)) {
            datetime = datetime.withTime(datetime.getHourOfDay(),datetime.getMinuteOfHour(),datetime.getSecondOfMinute(),0);
            
            if ((60 % sliceLength) == 0) {
                int s = datetime.getSecondOfMinute() % sliceLength ;
                if ("START".equals(startOrEnd)) {
                    datetime = datetime.minusSeconds(s);
                } else {
                    datetime = datetime.plusSeconds(sliceLength - s);
                }
            } else {
                // Example: 7-second slices at 12:00:10 count seconds since ZERO, so the boundary
                // depends on the full date, not just the second of the minute.
                Period p = new Period(ZERO,datetime,DAY_SECONDS);
                long seconds = p.getDays()*24l*3600L + p.getSeconds();
                int s = (int)(seconds % sliceLength);
                if ("START".equals(startOrEnd)) {
                    datetime = datetime.minusSeconds(s);
                } else {
                    datetime = datetime.plusSeconds(sliceLength - s);
                }
            }
        } else if ("MILLISECOND".equals(unit)) {
            if ((1000 % sliceLength) == 0) {
                // Example: 250-ms slices at millis 730 give s = 230, so START yields 500 and END
                // yields 750 within the same second.
                int s = datetime.getMillisOfSecond() % sliceLength ;
                if ("START".equals(startOrEnd)) {
                    datetime = datetime.minusMillis(s);
                } else {
                    datetime = datetime.plusMillis(sliceLength - s);
                }
            } else {
                Period p = new Period(ZERO,datetime,DAY_SECONDS);
                // The millisecond count since ZERO combines whole days, seconds and the millis of
                // the second, all in long arithmetic, before the remainder is taken.
                long millis = (p.getDays()*24L*3600L + p.getSeconds()) * 1000L + datetime.getMillisOfSecond();
                int s = (int)(millis % sliceLength);
                if ("START".equals(startOrEnd)) {
                    datetime = datetime.minusMillis(s);
                } else {
                    datetime = datetime.plusMillis(sliceLength - s);
                }
            }
            
        } else if ("MICROSECOND".equals(unit)) {
            throw new IllegalArgumentException("fix me");
        }
        
        outValue.setLocalTimestamp(datetime);
    }
}
