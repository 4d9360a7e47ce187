package com.telrator.cdms.datasource;

import com.telrator.cdms.datasource.util.mgmtconsole.DataSourceRequest;
import com.telrator.data.TableCursor;
import com.telrator.data.cursor.MeterCursor;

/**
 * Wraps an existing tablecursor which tracks datasource statistics
 * <p/>
 *
 */
public class DataSourceMeterCursor extends MeterCursor {

    /**
     * True counts bytes as output of the request, false as input. The direction is fixed at
     * construction.
     */
    private boolean out;
    private DataSourceRequest request;

    /**
     * Wraps the given cursor with a DataSourceMeterCursor.  If out is true
     * accumulate statistics as out attribute from the given DataSourceRequest
     * otherwise accumulate as input
     *
     * @param cursor
     * @param req
     * @param out - out or in statistics
     */
    public DataSourceMeterCursor(TableCursor cursor, DataSourceRequest req, boolean out) {

        super(cursor);
        request = req;
        this.out = out;
    }

    /**
     * Increment statistics by given bytes
     *
     * @param bytes
     */
    protected void incrSummaryBytes(long bytes) {
        // Zero counts leave the request untouched. Any other value, including a negative one, is
        // passed on.
        if (bytes == 0) return;
        if (out)
            request.incrBytesOut(bytes);
        else
            request.incrBytesIn(bytes);
    }

    /**
     * Returns underlying cursor
     *
     * @return underlying cursor
     */
    public TableCursor getCursor() {
        return inCursor;
    }
}
