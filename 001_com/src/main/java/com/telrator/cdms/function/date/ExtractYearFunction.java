/*
 * Adds nothing to YearFunction; it declares only a constructor that passes the identifier through.
 */
package com.telrator.cdms.function.date;

public class ExtractYearFunction extends YearFunction {
	/**
	 * Constructor
	 */
	public ExtractYearFunction(final int identifier) {
		super(identifier);
	}
}
