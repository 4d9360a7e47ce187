package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.date.ExtractDowFunction;

// SYNTAX: dayofweek (date_time);
//	Extracts a numeric value from a date or datetime expression (day_of_week). Returns values in the range 1 to 7 (1 is Sunday through 7 for Saturday).
//	NOTE: this function inherits all behaviour from EXTRACT_DOW
public class DayOfWeekFunction extends ExtractDowFunction {

	/**
	 * Only the constructor is declared, so every result, including Sunday as 1, comes from
	 * ExtractDowFunction.
	 */
	public DayOfWeekFunction(final int id) {
		super(id);
	}
}
