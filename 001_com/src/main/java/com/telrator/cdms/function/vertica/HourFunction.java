package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.date.ExtractHourFunction;

// SYNTAX: hour (date_time);
//	Extracts a numeric hour from a time, timestamp tz, or datetime expression. Returns values in the range 0 to 23.
//	NOTE: this function inherits all behaviour from EXTRACT_HOUR
public class HourFunction extends ExtractHourFunction {

	public HourFunction(final int id) {
		super(id);
	}
}
