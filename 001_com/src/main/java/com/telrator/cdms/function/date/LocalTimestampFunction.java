/*
 * Adds nothing to CurrTimestampFunction; it declares only a constructor that passes the identifier
 * through.
 */
package com.telrator.cdms.function.date;

public class LocalTimestampFunction extends CurrTimestampFunction {
	/**
	 * Constructor.
	 */
	public LocalTimestampFunction(final int identifier) {
		super(identifier);
	}
}
