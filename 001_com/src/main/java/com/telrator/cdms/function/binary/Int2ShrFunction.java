package com.telrator.cdms.function.binary;

import com.telrator.common.logging.Logger;

public class Int2ShrFunction extends Int1ShrFunction {

	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.binary.Int2ShrFunction");

    /** 
     * <PRE>
     * Constructor for Int2ShrFunction.
     * <pre>
     * @param identifier the identifier
     */
    public Int2ShrFunction (int identifier) {
        super(identifier);
        // N = 2 reduces shift counts modulo 16 and limits values to -32768 to 32767.
        N = 2;
    }
}
