package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

// SYNTAX: GETUTCDATE ()
//	Returns the date and time of the statement's execution in the Coordinated Universal Time (UTC) zone, without time zone.
public class GetUTCDateFunction extends AbstractFunction {

	public GetUTCDateFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(Value[] registers, int[] operands, Value result, QueryExecutionContext qec) throws FunctionException {
		// Taking UTC wall-clock fields and then dropping the zone makes the result independent of
		// the server's default time zone.
		DateTime dt = new DateTime(DateTimeZone.UTC);
        LocalDateTime local = dt.toLocalDateTime();
        result.setLocalTimestamp(local);
	}
}
