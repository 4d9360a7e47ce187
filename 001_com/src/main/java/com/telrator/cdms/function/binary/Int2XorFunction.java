package com.telrator.cdms.function.binary;

import com.telrator.common.logging.Logger;

public class Int2XorFunction extends Int1XorFunction {

	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.binary.Int2XorFunction");
    
    /** 
     * <PRE>
     * Constructor for Int2XorFunction.
     * <pre>
     * @param identifier the identifier
     */
	public Int2XorFunction (int identifier) {
		super(identifier);
        // N = 2 gives the signed 16-bit range, -32768 to 32767, for every inherited check.
        N = 2;
	}
}
