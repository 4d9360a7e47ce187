package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.date.ExtractDayFunction;

// SYNTAX: dayofmonth (date_time);
//	Extracts a numeric day from a date or datetime expression (day_of_month). Returns values in the range 1 to 31.
//	NOTE: this function inherits all behaviour from EXTRACT_DAY
public class DayOfMonthFunction extends ExtractDayFunction {

	/**
	 * Only the constructor is declared, so every result comes from ExtractDayFunction unchanged.
	 */
	public DayOfMonthFunction(final int id) {
		super(id);
	}
}
