package com.telrator.cdms.datasource;

import com.telrator.common.CompositeRuntimeException;

/**
 * Datasource Runtime Exception is an unchecked exception class for Datasource related errors.
 *
 * Extends RuntimeException
 *
 */
public class DataSourceRuntimeException extends CompositeRuntimeException {

    /**
     * Every constructor reports under the "datasrc" domain.
     */
    public DataSourceRuntimeException(int errCode, Object [] args) {
        super("datasrc", errCode, args);
    }

    public DataSourceRuntimeException(int errCode, Throwable cause, Object ... args) {
        super("datasrc", cause, errCode, args);
    }

    /**
     * Passes an empty argument array, not null.
     */
    public DataSourceRuntimeException(int errCode) {
        this(errCode, new Object[0]);
    }

}
