/*
 * Presents another cursor under a caller-chosen record type: fetching, reset, close and cancel go
 * to the wrapped cursor, while getDataType and createValueArray use the given type.
 */
package com.telrator.server.script.util;

import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;

/**
 * Wraps a cursor and reports a different record data type for it.
 */
public class TypeWrapCursor implements TableCursor {
    private RecordDataType dataType;
    private TableCursor cursor;
    private int numColumns;
    private Value[] rowData;

    public TypeWrapCursor (RecordDataType dataType, TableCursor cursor) {
        this.dataType = dataType;
        this.cursor = cursor;
        numColumns = cursor.getDataType().getNumElements();
    }

    public RecordDataType getDataType() {
        return dataType;
    }

    public Value[] createValueArray() {
        return dataType.createValueArray();
    }

    public boolean next (Value[] record) {
        // An empty record still advances a wrapped cursor with columns by reading into a private
        // buffer made on first use and then reused, so the caller gets only the boolean; any other
        // array is passed straight to the wrapped cursor.
        if (record.length <= 0 && numColumns != 0) {
            if (rowData == null) {
                rowData = cursor.createValueArray();
            }
            return cursor.next(rowData);
        }
        return cursor.next(record);
    }

    public void cancel() {
        cursor.cancel();
    }

    public boolean isClosed() {
        return cursor.isClosed();
    }

    public void close() {
        cursor.close();
    }

    public boolean isResettable () {
        return cursor.isResettable();
    }

    public void reset () {
        cursor.reset();
    }
}
