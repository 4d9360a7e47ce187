/*
 * Converts a date or timestamp from one named time zone to another and returns the resulting
 * wall-clock time. compute reads three arguments and yields null if any of them is null. It
 * resolves both zone names through determineTimeZone, reads the input's local fields as a time in
 * the source zone, and re-expresses that same instant in the target zone. Inputs of base type 261
 * are first copied into a timestamp value; other inputs keep their non-zero nanoseconds.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Converts a date or timestamp from one time zone to another.
 *
 */
public class NewTimeFunction extends AbstractFunction implements FunctionConstants {
	
	/**
     * Constructor with a unique function ID.
     * 
	 * @param id the function ID
	 */
	public NewTimeFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(final Value[] row, final int[] paramColumns, final Value outValue, 
			            final QueryExecutionContext qec) throws FunctionException
	{
        outValue.setNull();
        
        final Value valueIn = row[paramColumns[0]];
        final Value fromZoneVal  = row[paramColumns[1]];
        final Value toZoneVal = row[paramColumns[2]];
        
        if (valueIn.isNull() || fromZoneVal.isNull() || toZoneVal.isNull()) {
            return; // outValue already setNull()
        }

        // Zone names are resolved through java.util.TimeZone
        final DateTimeZone fromZone = determineTimeZone(fromZoneVal.toString().trim());
        final DateTimeZone toZone   = determineTimeZone(toZoneVal.toString().trim());

        // For base type 261 the value's getDate() result is moved into a new TIMESTAMP value, so
        // that getLocalTimestamp can be used on it like any other timestamp.
        if (261 == valueIn.getBaseType()) {    
            final Value tmstpValue = JdbcDataTypes.TIMESTAMP.createValue();
            tmstpValue.setDate(valueIn.getDate());
            final DateTime source = tmstpValue.getLocalTimestamp().toDateTime(fromZone);
            final DateTime output = source.toDateTime(toZone);
            outValue.setLocalTimestamp(output.toLocalDateTime());
        }
        else {
            // Example: 10:00 in America/New_York converted to Europe/London in January goes from
            // offset -05:00 to +00:00, giving 15:00.
            final DateTime source = valueIn.getLocalTimestamp().toDateTime(fromZone);
            final DateTime output = source.toDateTime(toZone);
            outValue.setLocalTimestamp(output.toLocalDateTime());
            if (valueIn.getNanoSeconds() != 0) {
                // need to set nanos if there are some
                outValue.setNanoSeconds(valueIn.getNanoSeconds());
            }
        }
    }
        
    /**
     * java.util.TimeZone returns GMT for any ID it does not recognise. A GMT result is therefore
     * accepted only when GMT or UTC was actually entered; otherwise the entered name is reported
     * in a FunctionException.
     */
    private DateTimeZone determineTimeZone(final String enteredZone) throws FunctionException {
        TimeZone tz = TimeZone.getTimeZone(enteredZone);
        // Unknown zone names fall back to GMT
        if (tz.getID().equals("GMT")) {
            if (!enteredZone.equalsIgnoreCase("GMT") && !enteredZone.equalsIgnoreCase("UTC")) {
                throw new FunctionException(3953122, new Object[] {enteredZone});
            }
        }
        return DateTimeZone.forTimeZone(tz);
    }
}
