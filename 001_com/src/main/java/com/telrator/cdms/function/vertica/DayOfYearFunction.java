package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.date.ExtractDoyFunction;

// SYNTAX: dayofyear (date_time);
//	Extracts a numeric day from a date or datetime expression (day_of_year). Returns values in the range 1 to 366.
//	NOTE: this function inherits all behaviour from EXTRACT_DOY
public class DayOfYearFunction extends ExtractDoyFunction {

	/**
	 * Only the constructor is declared, so every result comes from ExtractDoyFunction unchanged.
	 */
	public DayOfYearFunction(final int id) {
		super(id);
	}
}
