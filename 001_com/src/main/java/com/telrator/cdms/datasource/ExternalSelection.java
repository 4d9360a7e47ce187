package com.telrator.cdms.datasource;

import com.telrator.data.TableCursor;

/**
 * Represents an external join source that is used to execute selection to provide external selected values.
 *
 * NOTE: The users of this interface need to close the underlying request and contained cursors.
 *
 */
public interface ExternalSelection {

    /**
     * Returns whether this selection is closed or not.  Calling this method only reflects the value of the last
     * execution.  The underlying close might not have been processed.
     * @return true if the selection is closed.
     */
    boolean isClosed();

    /**
     * Close this selection by closing the underlying connection and cancelling any open cursors.  If the cursors
     * need to be processed, then this method needs to not be called.
     */
    void close();

    /**
     * Cancel this selection by forcing the connection to close and cancelling any open cursors.
     */
    void cancel();

    /**
     * Returns the cursor that represents the selection cursor values.
     * @return the cursor that represents the selection cursor values.
     */
    TableCursor getRootCursor();

    /**
     * Returns the child cursor with the scan values.
     * @return the child cursor with the scan values.
     */
    TableCursor getScanCursor();
}
