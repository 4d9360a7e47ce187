/*
 * Converts a timestamp between two Joda time zone IDs and returns the local date and time in the
 * target zone. A null in any of the three arguments yields null. Each ID is resolved with
 * DateTimeZone.forID, the input's local fields are read as a time in the source zone, and that
 * instant is re-expressed in the target zone, with non-zero nanoseconds carried over.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Converts a timestamp from one time zone ID to another.
 *
 */
public class TZConvertorFunction extends AbstractFunction implements FunctionConstants {
	
	/**
     * Constructor with a unique function ID.
     * 
	 * @param id the function ID
	 */
	public TZConvertorFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(final Value[] row, final int[] paramColumns, final Value outValue, 
			            final QueryExecutionContext qec) throws FunctionException
	{
        
        outValue.setNull();

        final Value valueIn = row[paramColumns[0]];
        final Value fromZoneIDVal  = row[paramColumns[1]];
        final Value toZoneIDVal = row[paramColumns[2]];
        
        if (valueIn.isNull() || fromZoneIDVal.isNull() || toZoneIDVal.isNull()) {
            return; // outValue already setNull()
        }

        DateTimeZone fromZone = null;
        DateTimeZone toZone   = null;

        // forID accepts region IDs such as Europe/Paris and offsets such as +05:30. For an ID it
        // cannot resolve it throws, and the text is reported unchanged, without trimming, in a
        // FunctionException.
        try {
            fromZone = DateTimeZone.forID(fromZoneIDVal.toString());
        } catch (Exception e) {
            throw new FunctionException(3953122, new Object[] {fromZoneIDVal.toString()});
        }

        try {
            toZone = DateTimeZone.forID(toZoneIDVal.toString());
        } catch (Exception e) {
            throw new FunctionException(3953122, new Object[] {toZoneIDVal.toString()});
        }

        DateTime source = valueIn.getLocalTimestamp().toDateTime(fromZone);
        DateTime output = source.toDateTime(toZone);
        outValue.setLocalTimestamp(output.toLocalDateTime());

        if (valueIn.getNanoSeconds() != 0) {
            // need to set nanos if there are some
            outValue.setNanoSeconds(valueIn.getNanoSeconds());
        }
        
	}
	
}
