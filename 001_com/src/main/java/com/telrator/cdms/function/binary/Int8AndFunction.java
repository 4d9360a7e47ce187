package com.telrator.cdms.function.binary;

import com.telrator.common.logging.Logger;

public class Int8AndFunction extends Int1AndFunction {

	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.binary.Int8AndFunction");
    
    /** 
     * <PRE>
     * Constructor for Int8AndFunction.
     * <pre>
     * @param identifier the identifier
     */
	public Int8AndFunction (int identifier) {
		super(identifier);
        // N = 8 accepts the full long range, -2^63 to 2^63-1, in inherited checks.
        N = 8;
	}
}
