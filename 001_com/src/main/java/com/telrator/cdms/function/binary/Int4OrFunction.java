package com.telrator.cdms.function.binary;

import com.telrator.common.logging.Logger;

public class Int4OrFunction extends Int1OrFunction {

	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.binary.Int4OrFunction");
    
    /** 
     * <PRE>
     * Constructor for Int4OrFunction.
     * <pre>
     * @param identifier the identifier
     */
	public Int4OrFunction (int identifier) {
		super(identifier);
        // N = 4 gives the signed 32-bit range, -2147483648 to 2147483647, for inherited checks.
        N = 4;
	}
}
