/*
 * Adds nothing to DayFunction; it declares only a constructor that passes the identifier through.
 */
package com.telrator.cdms.function.date;

public class ExtractDayFunction extends DayFunction {
	/**
	 * Constructor
	 */
	public ExtractDayFunction(final int identifier) {
		super(identifier);
	}
}
