package com.telrator.cdms.function.binary;

import com.telrator.common.logging.Logger;

public class Int8ShrFunction extends Int1ShrFunction {

	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.binary.Int8ShrFunction");

    /** 
     * <PRE>
     * Constructor for Int8ShrFunction.
     * <pre>
     * @param identifier the identifier
     */
    public Int8ShrFunction (int identifier) {
        super(identifier);
        // N = 8 reduces shift counts modulo 64 and accepts the full long range.
        N = 8;
    }
}
