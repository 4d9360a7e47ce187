package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class DaysFunction extends AbstractFunction {

	public DaysFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(Value[] registers, int[] operands, Value result, QueryExecutionContext qec) throws FunctionException {
		result.setNull();

		// do not change any of the parameter types or values
		Value param0 = registers[operands[0]];

		if (param0.isNull())
			return;

		// A varchar is tried as a timestamp first and falls back to a date if that throws; a
		// string that fails both propagates the date parse exception.
		if (param0.getBaseType() == 267) { // varchar
			// get the value param in a string
			String s = param0.toString();
			// now check to see if it's a date or a timestamp
			param0 = JdbcDataTypes.TIMESTAMP.createValue();
			try {
				param0.setString(s);
			} catch (final Exception ex) {
				param0 = JdbcDataTypes.DATE.createValue();
				param0.setString(s);
			}
		}

		// Base types other than date and timestamp leave the result null.
		switch (param0.getBaseType()) {
		case 261: // date
			LocalDate date = param0.getLocalDate();
			// Day 1 is 0001-01-01, so 0001-01-02 gives 2.
			result.setLong(Days.daysBetween(new LocalDate(1,1,1), date).getDays() + 1);
			break;
		
		case 262: // timestamp
			LocalDateTime datetime = param0.getLocalTimestamp();
			// The time of day is ignored when counting whole days.
			result.setLong(Days.daysBetween(new LocalDateTime(1,1,1,0,0), datetime).getDays() + 1);
			break;
		}
	}
}
