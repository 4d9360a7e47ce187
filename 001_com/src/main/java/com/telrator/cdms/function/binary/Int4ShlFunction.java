package com.telrator.cdms.function.binary;

import com.telrator.common.logging.Logger;

public class Int4ShlFunction extends Int1ShlFunction {

	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.binary.Int4ShlFunction");
    
    /** 
     * <PRE>
     * Constructor for Int4ShlFunction.
     * <pre>
     * @param identifier the identifier
     */
	public Int4ShlFunction (int identifier) {
		super(identifier);
        // N = 4 reduces shift counts modulo 32 and sign-extends from bit 31.
        N = 4;
	}
}
