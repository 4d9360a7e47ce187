/*
 * Unchecked exception that wraps another throwable as its cause, optionally adding an error code
 * and arguments.
 */
package com.telrator.cdms.datasource.dataship;

import com.telrator.cdms.datasource.IafRuntimeException;

/**
 * An exception that other exceptions are wrapped into.
 *
 */
public class DataShipResultsProcessingException extends IafRuntimeException {

    public DataShipResultsProcessingException(Throwable t) {
        super(t);
    }

    /**
     * Passes the code and arguments to IafRuntimeException along with the cause.
     */
    public DataShipResultsProcessingException(Throwable cause, int code,
                                              Object[] args) {
        super(cause, code, args);
    }
}
