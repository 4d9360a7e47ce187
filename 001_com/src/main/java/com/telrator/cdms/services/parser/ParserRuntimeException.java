/*
 * Unchecked parser error that carries a code and arguments in the parser module, like
 * ParserException, for code that cannot throw a checked exception.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;

/**
 * A parser error raised where a checked exception cannot be thrown (inside visitors).
 */
public class ParserRuntimeException extends CompositeRuntimeException {

    private static final long serialVersionUID = 1L;

    public ParserRuntimeException(int code, Object... args) {
        super(ParserException.MODULE, code, args);
    }

    public ParserRuntimeException(int code, Throwable cause, Object... args) {
        super(ParserException.MODULE, cause, code, args);
    }

    /**
     * Rewraps a checked CompositeException with the same code and arguments, keeping it as the
     * cause.
     */
    public ParserRuntimeException(CompositeException cause) {
        super(ParserException.MODULE, cause, cause.getErrorCode(), cause.getArgs());
    }
}
