/*
 * Reuses AsciiFunction's computation under another name, adding nothing but a logger of its own.
 */
package com.telrator.cdms.function.character;

import com.telrator.common.logging.Logger;

public class UnicodeFunction extends AsciiFunction {

     private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.UnicodeFunction");

	public UnicodeFunction(int identifier) {
		super(identifier);
	}
}
