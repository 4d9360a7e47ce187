/*
 * Unchecked wrapper for data-shipping failures, built from a cause or from a message.
 */
package com.telrator.cdms.datasource.dataship;

import com.telrator.cdms.datasource.IafRuntimeException;

/**
 * A generic DataShip runtime exception.
 */
public class DataShipException extends IafRuntimeException {

    public DataShipException(Throwable t) {
        super(t);
    }

    /**
     * The message is wrapped in a plain Exception, which becomes the cause.
     */
    public DataShipException(String message) {
        super(new Exception(message));
    }
}
