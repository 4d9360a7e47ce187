package com.telrator.cdms.function.binary;

import com.telrator.common.logging.Logger;

public class Int8XorFunction extends Int1XorFunction {

	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.binary.Int8XorFunction");

    /** 
     * <PRE>
     * Constructor for Int8XorFunction.
     * <pre>
     * @param identifier the identifier
     */
	public Int8XorFunction (int identifier) {
		super(identifier);
        // N = 8 accepts the full long range, -2^63 to 2^63-1, in inherited checks.
        N = 8;
	}
}
