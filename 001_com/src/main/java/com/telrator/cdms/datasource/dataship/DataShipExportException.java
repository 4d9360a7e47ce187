package com.telrator.cdms.datasource.dataship;

import com.telrator.cdms.datasource.IafRuntimeException;

/**
 * A wrapper exception that contains a specific
 * data export issue.
 *
 */
public class DataShipExportException extends IafRuntimeException {

    /**
     * The underlying export failure is carried as the cause.
     */
    public DataShipExportException(Throwable t) {
        super(t);
    }
}
