/*
 * Exposes a JDBC ResultSet as a TableCursor. getDataType builds the record type once from the
 * result set's metadata, createValueArray sizes a record from that type, and next copies the
 * current JDBC row into the record, converting each object to its column's element type. close
 * closes the result set, while cancel cancels the statement that produced it. Since the cursor
 * cannot be reset, a second pass needs a new result set.
 */
package com.telrator.server.customproc.cvt;

import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.coder.JavaObjectCoder;
import com.telrator.data.types.JdbcDataTypes;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A table cursor over the rows of a JDBC ResultSet that a custom procedure returned; its record
 * type follows the result set's metadata. It reads forward once.
 */
public class ResultSet2TableCursor implements TableCursor {

    private final ResultSet resultSet;
    private RecordDataType dataType;
    private boolean closed;

    public ResultSet2TableCursor(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    /**
     * The null check runs under the lock, so only one thread builds the type.
     */
    public synchronized RecordDataType getDataType() {
        if (dataType == null) {
            try {
                ResultSetMetaData md = resultSet.getMetaData();
                RecordDataType type = DataTypeFactory.createTableDataType("ResultSet");
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    // Column labels are used rather than names, so aliases in the query name the
                    // elements.
                    type.addElement(md.getColumnLabel(i), JdbcDataTypes.convertJdbcType(md.getColumnType(i)),
                        (byte) (md.isNullable(i) == ResultSetMetaData.columnNoNulls ? 0 : 1));
                }
                // The type is stored only after every column is added, so a metadata failure
                // leaves it null and the next call tries again.
                dataType = type;
            } catch (SQLException e) {
                throw new DataRuntimeException(e);
            }
        }
        return dataType;
    }

    public Value[] createValueArray() {
        return getDataType().createValueArray();
    }

    public boolean next(Value[] record) {
        try {
            // After close this returns false without touching the result set.
            if (closed || !resultSet.next()) {
                return false;
            }
            RecordDataType type = getDataType();
            // The record's length sets how many columns are copied, and record[i] takes JDBC
            // column i + 1, so the record should come from createValueArray.
            for (int i = 0; i < record.length; i++) {
                record[i].copyFrom(JavaObjectCoder.javaObjectToValue(resultSet.getObject(i + 1), type.getElementType(i)));
            }
            return true;
        } catch (SQLException e) {
            throw new DataRuntimeException(e);
        }
    }

    public void cancel() {
        try {
            Statement statement = resultSet.getStatement();
            if (statement != null) {
                statement.cancel();
            }
        } catch (SQLException e) {
            throw new DataRuntimeException(e);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        if (!closed) {
            // The flag is set first, so a close that throws is never retried.
            closed = true;
            try {
                resultSet.close();
            } catch (SQLException e) {
                throw new DataRuntimeException(e);
            }
        }
    }

    public boolean isResettable() {
        return false;
    }

    public void reset() {
        throw new UnsupportedOperationException("A result set cursor reads forward once");
    }
}
