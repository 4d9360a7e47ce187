package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * An error found while parsing or resolving a statement; the arguments usually end with the line
 * and column it was found at.
 */
public class ParserException extends CompositeException {

    private static final long serialVersionUID = 1L;

    public static final String MODULE = "parser";

    public ParserException(int code, Object[] args) {
        super(MODULE, code, args);
    }

    public ParserException(int code, Object[] args, Throwable cause) {
        super(MODULE, code, args, cause);
    }

    /**
     * True when the error is a missing privilege on a table, column or procedure.
     */
    public boolean isAuthorizationException() {
        switch (getErrorCode()) {
            case 2900400:
            case 2900450:
            case 2900455:
            case 2900460:
            case 2900500:
            case 2900510:
            case 2900520:
            case 2900550:
            case 2900710:
                return true;
            default:
                return false;
        }
    }
}
