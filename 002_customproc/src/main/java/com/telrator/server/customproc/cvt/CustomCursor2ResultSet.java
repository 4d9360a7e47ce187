/*
 * Lets either a server TableCursor or a custom procedure's CustomCursor serve as a ResultSet by
 * supplying next and the per-column value that AbstractResultSet reads, so each constructor sets
 * exactly one of the two cursor fields and leaves the other null. next advances whichever cursor
 * is present and marks a current row, and value reads that row: table cursor values are converted
 * to Java objects on each read, while custom cursor rows are returned as they are. The metadata is
 * fixed at construction, and once close runs, next and value throw.
 */
package com.telrator.server.customproc.cvt;

import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.coder.JavaObjectCoder;
import com.telrator.extension.CustomCursor;
import com.telrator.extension.CustomProcedureException;
import com.telrator.extension.ParameterInfo;
import com.telrator.server.request.Request;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A ResultSet over the rows of a server table cursor, or of a custom procedure's CustomCursor.
 * Closing it closes the cursor and, with code 6, the request the cursor belongs to.
 */
public class CustomCursor2ResultSet extends AbstractResultSet implements Closeable {

    private final TableCursor cursor;
    private final CustomCursor customCursor;
    private final ResultSetMetaData metaData;
    private final String sql;
    private Request request;
    /**
     * The table cursor fills this buffer in place on every next; it is created on the first call
     * and then reused.
     */
    private Value[] values;
    /**
     * For a custom cursor this holds the row's objects; for a table cursor it only marks that a
     * row is current. It is null before the first next and after the last row.
     */
    private Object[] row;
    private boolean closed;

    public CustomCursor2ResultSet(TableCursor cursor) {
        this(cursor, null, null);
    }

    public CustomCursor2ResultSet(TableCursor cursor, String sql, Request request) {
        this.cursor = cursor;
        this.customCursor = null;
        this.metaData = new RecordDataType2ResultSetMetaData(cursor.getDataType());
        this.sql = sql;
        this.request = request;
    }

    /**
     * @param info the cursor parameter whose columns describe the rows, or null to take them from
     *             the cursor itself
     * @param procName the procedure that returned the cursor
     */
    public CustomCursor2ResultSet(CustomCursor customCursor, ParameterInfo info, String procName) {
        this.cursor = null;
        this.customCursor = customCursor;
        // With no parameter info, the columns come from the cursor itself, under the procedure's
        // name with type OTHER.
        this.metaData = new ParameterInfo2ResultSetMetaData(info != null ? info
            : new ParameterInfo(procName, Types.OTHER, 0, customCursor.getColumnInfo()));
        this.sql = null;
    }

    /** The table cursor read, or null for a custom cursor. */
    public TableCursor getTableCursor() {
        return cursor;
    }

    public boolean next() throws SQLException {
        checkClosed();
        if (cursor != null) {
            if (values == null) {
                values = cursor.createValueArray();
            }
            boolean more = cursor.next(values);
            // An empty array is enough, because the row's data stays in values.
            row = more ? new Object[0] : null;
            return more;
        }
        try {
            row = customCursor.next();
        } catch (CustomProcedureException e) {
            throw new SQLException(e);
        }
        return row != null;
    }

    @Override
    protected Object value(int column) throws SQLException {
        checkClosed();
        if (row == null) {
            throw new SQLException("No current row");
        }
        // Columns are 1-based and bounded by the metadata's count, so column 1 reads index 0.
        if (column < 1 || column > metaData.getColumnCount()) {
            throw new SQLException("Invalid column index " + column);
        }
        return cursor != null ? JavaObjectCoder.valueToJavaObject(values[column - 1]) : row[column - 1];
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        return metaData;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() throws SQLException {
        if (closed) {
            return;
        }
        // This is set before the cursor closes, so a close that throws still leaves the set
        // closed, and a second call returns at once.
        closed = true;
        try {
            if (cursor != null) {
                cursor.close();
            } else {
                customCursor.close();
            }
        } catch (CustomProcedureException e) {
            throw new SQLException(e);
        } finally {
            // This runs even when closing the cursor fails; clearing the field stops the request
            // from being closed twice.
            if (request != null) {
                request.close(Request.REQUEST_STATUS_SUCCESS);
                request = null;
            }
        }
    }

    public String getSql() {
        return sql;
    }

    private void checkClosed() throws SQLException {
        if (closed) {
            throw new SQLException("The result set is closed");
        }
    }
}
