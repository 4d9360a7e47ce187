package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.parser.DateTimeFormat;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.LocalDateTime;

/**
 * Returns the first date later than the given date that falls on the named weekday.
 * The day name is matched case-insensitively by its first three letters, so MON, TUE, ... may be
 * used instead of the full names.
 *
 */
public class NextDayFunction extends AbstractFunction implements FunctionConstants {
	
	/**
     * Constructor with a unique function ID.
     * 
	 * @param id the function ID
	 */
	public NextDayFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(final Value[] row, final int[] paramColumns, final Value outValue, 
			            final QueryExecutionContext qec) throws FunctionException
	{
        outValue.setNull();

        final Value dateTime = row[paramColumns[0]];
        final Value dayOfWeek  = row[paramColumns[1]];
        
        if (dateTime.isNull() || dayOfWeek.isNull()) {
            return;
        }

        String dayS = dayOfWeek.toString().toLowerCase();
        
        int weekday = 0;
        
        int i = 1;
        // The position in DAY3_LOWER_ARRAY, counting from 1, is used as a Joda day of week, where
        // Monday is 1 and Sunday is 7. The array must keep that order. Any input that begins with
        // the three letters matches, such as "mon" or "monday".
        for (String s : DateTimeFormat.DAY3_LOWER_ARRAY) {
        	if (dayS.startsWith(s)) {
        		weekday = i;
        		break;
        	}
        	i++;
        }
        
        // Input with no matching prefix, including an empty string, raises an error.
        if (weekday==0) {
        	throw new FunctionException(3954008, new Object[] {dayS});
        }
        
        LocalDateTime t = getLocalDateTime(dateTime);

        // The result is always strictly later, so asking for the same weekday moves a full week
        // ahead. Example: from a Wednesday (3), asking for Monday (1) gives the next week's
        // Monday, five days later. The time of day is kept.
        if (t.getDayOfWeek() < weekday) {
        	t = t.withDayOfWeek(weekday);
        }
        else {
            t = t.plusWeeks(1).withDayOfWeek(weekday);
        }
        
        outValue.setLocalTimestamp(t);
    }
  
    /**
     * Convert the input Value to a LocalDateTime. If time is not given, set it to 0 (midnight).
     * @param v input value
     * @return LocalDateTime representing the value.
     */
    private static LocalDateTime getLocalDateTime(Value v)
    {
        LocalDateTime ldt = null;
        
        switch (v.getBaseType()) {
            case 261:
                ldt = new LocalDateTime(v.getYear(), v.getMonth(), v.getDayOfMonth(), 0, 0); // no time
                break;
                
            case 262:
                ldt = v.getLocalTimestamp();
                break;
                
            case 267:
                final String s = v.toString();
                if (s.indexOf(':') > -1) {
                    v = JdbcDataTypes.TIMESTAMP.createDefaultValue();
                    v.setString(s);    // parse
                    ldt = v.getLocalTimestamp();
                } else {
                    v = JdbcDataTypes.DATE.createDefaultValue();
                    v.setString(s);    // parse
                    ldt = new LocalDateTime(v.getYear(), v.getMonth(), v.getDayOfMonth(), 0, 0);
                } 
                break;
                
            default:
                throw new IllegalArgumentException();
        }
        
        return ldt;
    }
}
