/*
 * Formats the UTC offset that a time zone has at the current moment as a signed string. The zone
 * text is resolved with DateTimeZone.forID, and its offset in milliseconds is read for
 * System.currentTimeMillis. The sign, hours and minutes are always written, while seconds and
 * milliseconds are added only when non-zero. The result can change across daylight saving
 * transitions.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.format.FormatUtils;

/**
 * Returns the Time zone offset corresponding to the current date in an input time zone region or time zone offset value.
 *
 */
public class TZOffsetFunction extends AbstractFunction implements FunctionConstants {
	
	/**
     * Constructor with a unique function ID.
     * 
	 * @param id the function ID
	 */
	public TZOffsetFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(final Value[] row, final int[] paramColumns, final Value outValue, 
			            final QueryExecutionContext qec) throws FunctionException
	{
        
        outValue.setNull();
        
        final Value zoneData = row[paramColumns[0]];
        
        if (zoneData.isNull()) {
            return; // outValue already setNull()
        }
        
        DateTimeZone zone = null;
        
        try {
            zone = DateTimeZone.forID(zoneData.toString());
        } catch (Exception e) {
            throw new FunctionException(3953122, new Object[] {zoneData.toString()});
        }

        int offset = zone.getOffset(System.currentTimeMillis());
        
        StringBuffer buf = new StringBuffer();
        // The sign is written first and the offset is made positive, so the field divisions below
        // work on a non-negative number.
        if (offset >= 0) {
            buf.append('+');
        } else {
            buf.append('-');
            offset = -offset;
        }

        // Example: Asia/Kolkata gives 19800000 ms, so 5 hours leaves 1800000 and 30 minutes leaves
        // 0, and the result is +05:30; an offset of -18000000 gives -05:00.
        int hours = offset / DateTimeConstants.MILLIS_PER_HOUR;
        FormatUtils.appendPaddedInteger(buf, hours, 2);
        offset -= hours * DateTimeConstants.MILLIS_PER_HOUR;

        int minutes = offset / DateTimeConstants.MILLIS_PER_MINUTE;
        buf.append(':');
        FormatUtils.appendPaddedInteger(buf, minutes, 2);
        offset -= minutes * DateTimeConstants.MILLIS_PER_MINUTE;
        if (offset == 0) {
            outValue.setString(buf.toString());
            return;
        }

        int seconds = offset / DateTimeConstants.MILLIS_PER_SECOND;
        buf.append(':');
        FormatUtils.appendPaddedInteger(buf, seconds, 2);
        offset -= seconds * DateTimeConstants.MILLIS_PER_SECOND;
        if (offset == 0) {
            outValue.setString(buf.toString());
            return;
        }

        // Whatever milliseconds remain are padded to three digits, giving a form such as
        // +01:02:03.004.
        buf.append('.');
        FormatUtils.appendPaddedInteger(buf, offset, 3);
        outValue.setString(buf.toString());
	}
	
}
