/*
 * Implements AT_TIME_ZONE: reads a value and a zone ID, and converts text through
 * DateFunctionUtil.convertStringValue. It treats the value as wall-clock time in the JVM default
 * zone and returns that instant's wall-clock time in the given zone; a null argument gives null.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.DateTimeZone;

/**
 * AT_TIME_ZONE(ts, zone): the wall-clock time, in the named zone, of the instant that ts reads as
 * in the server's time zone.
 */
public class AtTimeZoneFunction extends AbstractFunction implements FunctionConstants {

	public AtTimeZoneFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(final Value[] row, final int[] paramColumns, final Value outValue,
			            final QueryExecutionContext qec) throws FunctionException
	{
		outValue.setNull();
		Value valueIn = row[paramColumns[0]];
		final Value zoneVal = row[paramColumns[1]];
		if (valueIn.isNull() || zoneVal.isNull())
			return;

		final DateTimeZone zone;
		try {
			// Joda's forID throws on an unknown ID, which becomes a FunctionException carrying the
			// original text.
			zone = DateTimeZone.forID(zoneVal.toString().trim());
		} catch (Exception e) {
			throw new FunctionException(3953122, new Object[] {zoneVal.toString()});
		}
		valueIn = DateFunctionUtil.convertStringValue(valueIn);
		// Example: with a UTC default zone, 12:00 and zone "+02:00" give 14:00; a value of base
		// type 261 is read from midnight of its day.
		if (valueIn.getBaseType() == 261)
			outValue.setLocalTimestamp(valueIn.getLocalDate().toDateTimeAtStartOfDay().withZone(zone).toLocalDateTime());
		else
			outValue.setLocalTimestamp(valueIn.getLocalTimestamp().toDateTime(DateTimeZone.getDefault()).withZone(zone).toLocalDateTime());
	}
}
