package com.telrator.cdms.function.date;

public class ExtractMonthFunction extends MonthFunction {
	/**
	 * Constructor
	 */
	public ExtractMonthFunction(final int identifier) {
		super(identifier);
	}
}
