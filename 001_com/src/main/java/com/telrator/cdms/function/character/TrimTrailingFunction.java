/*
 * Exposes the trailing-trim function under another name, taking all behavior from RtrimFunction.
 */
package com.telrator.cdms.function.character;

public class TrimTrailingFunction extends RtrimFunction {

	public TrimTrailingFunction(int identifier) {
		super(identifier);
	}
}
