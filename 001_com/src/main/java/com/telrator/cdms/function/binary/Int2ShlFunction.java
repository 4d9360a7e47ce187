package com.telrator.cdms.function.binary;

import com.telrator.common.logging.Logger;

public class Int2ShlFunction extends Int1ShlFunction {

	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.binary.Int2ShlFunction");
    
    /** 
     * <PRE>
     * Constructor for Int2ShlFunction.
     * <pre>
     * @param identifier the identifier
     */
	public Int2ShlFunction (int identifier) {
		super(identifier);
        // N = 2 reduces shift counts modulo 16 and sign-extends from bit 15.
        N = 2;
	}
}
