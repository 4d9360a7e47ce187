/*
 * Inherits compute from SubstringFunction unchanged and adds only its own logger, so both
 * functions handle arguments the same way.
 */
package com.telrator.cdms.function.character;

import com.telrator.common.logging.Logger;

/**
 * SUBSTR behaves exactly like SUBSTRING.
 */
public class SubstrFunction extends SubstringFunction {
    @SuppressWarnings("unused")
    private static Logger logger = Logger.getLogger(SubstrFunction.class.getName());

    public SubstrFunction(int identifier) {
        super(identifier);
    }

}
