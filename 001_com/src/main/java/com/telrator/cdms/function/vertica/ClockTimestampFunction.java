package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.date.CurrTimestampFunction;

// SYNTAX: clock_timestamp ()
//	Returns the date and time of the statement's execution.
//	NOTE: this function inherits all behaviour from CURRENT_TIMESTAMP
public class ClockTimestampFunction extends CurrTimestampFunction {

	/**
	 * Only the constructor is declared, so compute comes from CurrTimestampFunction unchanged.
	 */
	public ClockTimestampFunction(final int id) {
		super(id);
	}
}
