package com.telrator.cdms.function.character;

/**
 * TRIM_BOTH is an alias for TRIM.
 */
public class TrimBothFunction extends TrimFunction {

    public TrimBothFunction(int identifier) {
        super(identifier);
    }

}
