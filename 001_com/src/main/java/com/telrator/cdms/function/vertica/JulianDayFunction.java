package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

// SYNTAX: JULIAN_DAY (datetime)
//	Returns the number of days from November 24, 4714 B.C. (the start of the Julian period) to the specified datetime. 
public class JulianDayFunction extends AbstractFunction {

	public JulianDayFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(Value[] registers, int[] operands, Value result, QueryExecutionContext qec) throws FunctionException {
		result.setNull();

		// do not change any of the parameter types or values
		Value param0 = registers[operands[0]];
		
		if (param0.isNull())
			return;
	
		// Same varchar handling as DaysFunction: a timestamp first, then a date.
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

		switch (param0.getBaseType()) {
		case 261: // date
			LocalDate date = param0.getLocalDate();
	        int y = date.getYear();
	        int m = date.getMonthOfYear();
	        // January and February count as months 13 and 14 of the previous year, which puts the
	        // leap day at the end of the counted year.
	        if (m <= 2) {
	            y -= 1;
	            m += 12;
	        }
	        // Dates from 1582-10-15 on use b = y/400 - y/100 with the shifted year; earlier dates
	        // keep -2.
	        int b = -2;
	        if (date.getYear() > 1582 || 
	        		(date.getYear() == 1582 && (date.getMonthOfYear() > 10 || (date.getMonthOfYear() == 10 && date.getDayOfMonth() >= 15)))) 
	            b = y / 400 - y / 100;
	        // For 2000-01-01: y=1999, m=13, b=4-19=-15, giving 730134 + 428 - 15 + 1720996.5 + 1 =
	        // 2451544.5, which rounds to 2451545.
	        result.setLong( Math.round( Math.floor(365.25 * y) + Math.floor(30.6001 * (m + 1)) + b + 1720996.5 + date.getDayOfMonth() ) );
			break;
		
		// Uses only the date fields; the time of day does not affect the result.
		case 262: // timestamp
			LocalDateTime date1 = param0.getLocalTimestamp();
	        int y1 = date1.getYear();
	        int m1 = date1.getMonthOfYear();
	        if (m1 <= 2) {
	            y1 -= 1;
	            m1 += 12;
	        }
	        int b1 = -2;
	        if (date1.getYear() > 1582 || 
	        		(date1.getYear() == 1582 && (date1.getMonthOfYear() > 10 || (date1.getMonthOfYear() == 10 && date1.getDayOfMonth() >= 15)))) 
	            b1 = y1 / 400 - y1 / 100;
	        result.setLong( Math.round( Math.floor(365.25 * y1) + Math.floor(30.6001 * (m1 + 1)) + b1 + 1720996.5 + date1.getDayOfMonth() ) );
			break;
		}

	}
}
