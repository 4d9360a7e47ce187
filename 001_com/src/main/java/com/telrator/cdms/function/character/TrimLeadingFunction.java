/*
 * Exposes the leading-trim function under another name, taking all behavior from LtrimFunction.
 */
package com.telrator.cdms.function.character;

public class TrimLeadingFunction extends LtrimFunction {

	public TrimLeadingFunction(int identifier) {
		super(identifier);
	}
}
