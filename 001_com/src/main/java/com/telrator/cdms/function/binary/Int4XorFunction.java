package com.telrator.cdms.function.binary;

import com.telrator.common.logging.Logger;

public class Int4XorFunction extends Int1XorFunction {

	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.binary.Int4XorFunction");
    
    /** 
     * <PRE>
     * Constructor for Int4XorFunction.
     * <pre>
     * @param identifier the identifier
     */
	public Int4XorFunction (int identifier) {
		super(identifier);
        // N = 4 gives the signed 32-bit range, -2147483648 to 2147483647, for inherited checks.
        N = 4;
	}
}
