/*
 * Wraps another TableCursor and yields its rows with the fixed cache key as an extra first column.
 * Each next call first checks the refresh thread's canceled flag, reads one input row into a
 * reused buffer, then writes the key and copies the input values one column to the right. Cancel,
 * close, reset and resettability are passed on to the input cursor.
 */
package com.telrator.server.cache;

import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.cursor.AbstractTableCursor;
import com.telrator.data.types.JdbcDataTypes;

/**
 * CacheKeyCursor -- TableCursor decorator that prepends the cache key column to every row of the input cursor.
 * Stops returning rows once the owning cache refresh thread has been canceled.
 *
 */
public final class CacheKeyCursor extends AbstractTableCursor
{
    private final CacheRefreshThread cacheRefreshThread;
    private final TableCursor inCursor;
    private final int cacheKey;
    private final Value[] row;

    public CacheKeyCursor(int cacheKey, TableCursor inCursor, CacheRefreshThread cacheRefreshThread)
    {
        this.cacheRefreshThread = cacheRefreshThread;
        this.inCursor = inCursor;
        this.cacheKey = cacheKey;
        // Column 0 is the integer cacheKey, and the input's columns follow in order, so input
        // column i becomes output column i+1.
        this.dataType = DataTypeFactory.createTableDataType(null);
        this.dataType.addElement("cacheKey", JdbcDataTypes.INTEGER, 0);

        RecordDataType dt = inCursor.getDataType();
        for ( int i = 0; i < dt.getNumElements(); i++ ) {
            dataType.addElement(dt.getElement(i));
        }
        // Sized to the input row, not the output row, and reused on every next call.
        row = dt.createValueArray();
    }

    @Override
    public boolean next(Value[] values)
    {
        checkClosed();
        // Checked before each read, so a canceled refresh ends the row stream even if the input
        // still has rows. A null thread means rows are never cut short this way.
        if ( cacheRefreshThread != null && cacheRefreshThread.canceled ) {
            return false;
        }
        if ( !inCursor.next(row) ) {
            return false;
        }
        // With key 7 and an input row (a, b), values becomes (7, a, b); values must hold one more
        // slot than the input row.
        values[0].setInteger(cacheKey, true);

        for ( int i = 0; i < row.length; i++ ) {
            values[i + 1].copyFrom(row[i]);
        }
        return true;
    }

    @Override
    public void cancel()
    {
        TableCursor inCursorRef = inCursor;
        if ( inCursorRef != null ) {
            inCursorRef.cancel();
        }
    }

    @Override
    public void close()
    {
        // A second close does nothing; the input cursor is closed only if it is not closed
        // already.
        if ( isClosed() ) {
            return;
        }
        this.closed = true;
        if ( inCursor != null && !inCursor.isClosed() ) {
            inCursor.close();
        }
    }

    @Override
    public boolean isResettable()
    {
        return inCursor.isResettable();
    }

    @Override
    public void reset()
    {
        this.inCursor.reset();
    }
}
