/*
 * Gives upper-casing a second name; all work happens in UpperFunction's compute.
 */
package com.telrator.cdms.function.character;

public class UCaseFunction extends UpperFunction {

	public UCaseFunction(int identifier) {
		super(identifier);
	}
}
