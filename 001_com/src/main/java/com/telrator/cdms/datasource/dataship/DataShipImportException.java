package com.telrator.cdms.datasource.dataship;

import com.telrator.cdms.datasource.IafRuntimeException;

/**
 * A wrapper exception that contains a specific
 * data import issue.
 *
 */
public class DataShipImportException extends IafRuntimeException {

    /**
     * The underlying import failure is carried as the cause.
     */
    public DataShipImportException(Throwable t) {
        super(t);
    }
}
