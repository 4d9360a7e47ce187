package com.telrator.cdms.function.binary;

import com.telrator.common.logging.Logger;

public class Int4ShrFunction extends Int1ShrFunction {

	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.binary.Int4ShrFunction");

    /** 
     * <PRE>
     * Constructor for Int4ShrFunction.
     * <pre>
     * @param identifier the identifier
     */
    public Int4ShrFunction (int identifier) {
        super(identifier);
        // N = 4 reduces shift counts modulo 32 and limits values to 32-bit signed range.
        N = 4;
    }
}
