package com.telrator.cdms.function.binary;

import com.telrator.common.logging.Logger;

public class Int4NotFunction extends Int1NotFunction {

	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.binary.Int4NotFunction");
    
    /** 
     * <PRE>
     * Constructor for Int4NotFunction.
     * <pre>
     * @param identifier the identifier
     */
	public Int4NotFunction (int identifier) {
		super(identifier);
        // N = 4 gives the signed 32-bit range, -2147483648 to 2147483647, for inherited checks.
        N = 4;
	}
}
