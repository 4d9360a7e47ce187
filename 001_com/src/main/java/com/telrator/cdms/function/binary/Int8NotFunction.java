package com.telrator.cdms.function.binary;

import com.telrator.common.logging.Logger;

public class Int8NotFunction extends Int1NotFunction {

	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.binary.Int8NotFunction");
    
    /** 
     * <PRE>
     * Constructor for Int8NotFunction.
     * <pre>
     * @param identifier the identifier
     */
	public Int8NotFunction (int identifier) {
		super(identifier);
        // N = 8 accepts the full long range, -2^63 to 2^63-1, in inherited checks.
        N = 8;
	}
}
