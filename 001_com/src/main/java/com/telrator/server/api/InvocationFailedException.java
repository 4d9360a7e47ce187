package com.telrator.server.api;

import com.telrator.data.Value;

/**
 * Operations throw this exception to return a fault to the
 * caller.
 */
public class InvocationFailedException extends RuntimeException {

    /**
     * Fault to return to caller.
     */
    protected Value fault;

    /**
     * Exception to return to caller.
     */
    public InvocationFailedException(Throwable cause, Value fault) {
        // cause must not be null, since its message becomes this exception's message.
        super(cause.getMessage(), cause);
        this.fault = fault;
    }

    /**
     * Get fault to return to caller.
     */
    public Value getFault() {
        return fault;
    }

    /**
     * Set fault to return to caller.
     */
    public void setFault(Value fault) {
        this.fault = fault;
    }
}
