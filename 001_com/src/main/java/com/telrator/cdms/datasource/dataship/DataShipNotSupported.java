package com.telrator.cdms.datasource.dataship;

import com.telrator.cdms.datasource.DataCodes;
import com.telrator.cdms.datasource.DataSourceException;

/**
 * Runtime exception to signal
 * some data source does not support data shipping (for example as a
 * source or as a target).
 */
public class DataShipNotSupported
        extends DataSourceException implements DataCodes {

    public DataShipNotSupported(String datasourceName) {
        // Uses fixed code 2980001 in the "datasrc" group, with the data source name as the only
        // argument and no cause.
        this(2980001,
                new Object[] { datasourceName }, null);
    }

    public DataShipNotSupported(int errCode, Object[] args, Throwable cause) {
        super("datasrc", errCode, args, cause);
    }

}
