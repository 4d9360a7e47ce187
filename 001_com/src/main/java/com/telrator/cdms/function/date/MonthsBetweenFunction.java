package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;

import org.joda.time.DateTimeConstants;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Returns the number of months between two dates, with the fraction of a month based on a 31-day month.
 *
 */
public class MonthsBetweenFunction extends AbstractFunction implements FunctionConstants {
	
	/**
     * Constructor with a unique function ID.
     * 
	 * @param id the function ID
	 */
	public MonthsBetweenFunction(final int id) {
		super(id);
	}

	/**
	 * The result is positive when the first argument is later, because the period runs from the
	 * second date to the first. Years are not among the period fields, so each whole year counts
	 * as 12 months. A null in either argument gives null.
	 */
	@Override
	public void compute(final Value[] row, final int[] paramColumns, final Value outValue, 
			            final QueryExecutionContext qec) throws FunctionException
	{
        outValue.setNull();
        
        final Value dateTime1 = row[paramColumns[0]];
        final Value dateTime2 = row[paramColumns[1]];
        
        if (dateTime1.isNull() || dateTime2.isNull()) {
            return;
        }

        // Convert them to LocalDateTime.
        LocalDateTime d1 = getLocalDateTime(dateTime1);
        LocalDateTime d2 = getLocalDateTime(dateTime2);

        // Get the Period difference between the two dates.
        Period p = new Period(d2, d1, PeriodType.forFields(new DurationFieldType[] {
                DurationFieldType.months(), DurationFieldType.days(),
                DurationFieldType.hours(), DurationFieldType.minutes(),
                DurationFieldType.seconds(), DurationFieldType.millis()
            }));

        // Example for the branch below: date1 is 28 Feb of a non-leap year and date2 is 30 Jan.
        // The period is 1 month 0 days, because 30 Jan plus a month clamps to 28 Feb. The branch
        // turns this into 0 months and 31 - 30 + 28 = 29 days, so the result is 29/31.
        if (p.getDays() == 0) {
            /*
             * If date1 is the last day of February and date2 is not the last day of its month
             * (and the days of month differ), replace the last whole month with a count of days.
             */
            if (d1.getMonthOfYear() == DateTimeConstants.FEBRUARY &&
                d1.getDayOfMonth() != d2.getDayOfMonth() &&
                d1.dayOfMonth().getMaximumValue() == d1.getDayOfMonth() &&
                d2.dayOfMonth().getMaximumValue() != d2.getDayOfMonth()) {

                // Subtract that last month and replace with the number of days.
                p = p.minusMonths(1);
                p = p.plusDays(d2.dayOfMonth().getMaximumValue() - d2.getDayOfMonth() + d1.getDayOfMonth());
            }
        } else {
            // Otherwise, if date2 is in February and both dates are the last day of their month,
            // drop the extra days.
            if ((d2.getMonthOfYear() == DateTimeConstants.FEBRUARY && d1.dayOfMonth().getMaximumValue() == d1.getDayOfMonth())
                    && d2.dayOfMonth().getMaximumValue() == d2.getDayOfMonth()) {
                // Example: date2 is 28 Feb and date1 is 31 Mar, which gives 1 month 3 days.
                // Dropping the days leaves exactly 1 month. Hours, minutes and seconds are kept.
                p = p.minusDays(p.getDays());
            }
        }

        // Fraction of a month is based on a 31-day month.
        double f = (p.getDays() / 31.0) +
                   (p.getHours() / 744.0) +     // 744=24*31
                   (p.getMinutes() / 44640.0) + // 44640=24*31*60
                   (p.getSeconds() / 2678400.0) + // 2678400=24*31*60*60
                   (p.getMillis() / 2678400000.0); // 2678400000=24*31*60*60*1000
        
        // IF there are no extra days AND the first day == second day THEN result is integer.
        if (p.getDays() == 0 && d1.getDayOfMonth() == d2.getDayOfMonth()) {
            // Time-of-day parts are dropped here too. From 15 Jan 08:00 to 15 Mar 10:00 the period
            // is 2 months 2 hours, but the result is exactly 2.
            f = 0.0;
        }
        
        // Get the decimal value which is the number of months plus the fraction.
        final BigDecimal b = new BigDecimal(p.getMonths() + f);
        // Example: 1 Jan to 16 Feb is 1 month 15 days, so the result is 1 + 15/31 = 1.4838... The
        // BigDecimal is built from a double, so it carries that double's full binary expansion
        // rather than a rounded decimal.
        outValue.setBigDecimal(b);
    }

    /**
     * Convert the input Value to a LocalDateTime. If time is not given, set it to 0 (midnight).
     * @param v input value
     * @return LocalDateTime representing the value.
     */
    private static LocalDateTime getLocalDateTime(final Value v)
    {
        LocalDateTime ldt = null;
        
        // Any base type other than the three below throws IllegalArgumentException rather than
        // FunctionException.
        switch (v.getBaseType()) {
            case 261:
                ldt = new LocalDateTime(v.getYear(), v.getMonth(), v.getDayOfMonth(), 0, 0); // no time
                break;
                
            case 262:
                ldt = v.getLocalTimestamp();
                break;
                
            case 267:
                final String s = v.toString();
                // A colon anywhere in the text selects timestamp parsing. Text without one is
                // parsed as a date at midnight.
                if (s.indexOf(':') > -1) {
                    final Value vts = JdbcDataTypes.TIMESTAMP.createDefaultValue();
                    vts.setString(s);
                    ldt = vts.getLocalTimestamp();
                } else {
                    // No time part, so parse it as a date.
                    Value vdate = JdbcDataTypes.DATE.createDefaultValue();
                    vdate.setString(s);
                    ldt = new LocalDateTime(vdate.getYear(), vdate.getMonth(), vdate.getDayOfMonth(), 0, 0);
                } 
                break;
                
            default:
                throw new IllegalArgumentException();
        }
        
        return ldt;
    }
}
