package com.telrator.cdms.function.binary;

import com.telrator.common.logging.Logger;

public class Int8ShlFunction extends Int1ShlFunction {

	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.binary.Int8ShlFunction");
    
    /** 
     * <PRE>
     * Constructor for Int8ShlFunction.
     * <pre>
     * @param identifier the identifier
     */
	public Int8ShlFunction (int identifier) {
		super(identifier);
        // N = 8 reduces shift counts modulo 64 and skips the inherited masking and sign-extension
        // steps.
        N = 8;
	}
}
