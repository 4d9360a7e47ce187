package com.telrator.cdms.function.binary;

import com.telrator.common.logging.Logger;

public class Int2NotFunction extends Int1NotFunction {

	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.binary.Int2NotFunction");
    
    /** 
     * <PRE>
     * Constructor for Int2NotFunction.
     * <pre>
     * @param identifier the identifier
     */
	public Int2NotFunction (int identifier) {
		super(identifier);
        // N = 2 gives the signed 16-bit range, -32768 to 32767, for the inherited check.
        N = 2;
	}
}
