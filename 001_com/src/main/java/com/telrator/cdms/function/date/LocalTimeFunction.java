/*
 * Adds nothing to CurrTimeFunction; it declares only a constructor that passes the identifier
 * through.
 */
package com.telrator.cdms.function.date;

public class LocalTimeFunction extends CurrTimeFunction {
	/**
	 * Constructor.
	 */
	public LocalTimeFunction(final int identifier) {
		super(identifier);
	}
}
