/*
 * Presents a RecordDataType as JDBC ResultSetMetaData, with one column per record element. JDBC
 * column numbers start at 1, so each column method subtracts one to reach the element index.
 */
package com.telrator.server.customproc.cvt;

import com.telrator.data.RecordDataType;
import com.telrator.data.types.JdbcDataTypes;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

class RecordDataType2ResultSetMetaData extends ResultSetMetaDataConverter {

    private RecordDataType recordDataType;

    RecordDataType2ResultSetMetaData(RecordDataType recordDataType) {
        this.recordDataType = recordDataType;
    }

    public RecordDataType getRecordDataType() {
        return recordDataType;
    }

    @Override
    public int getColumnCount() {
        return recordDataType.getNumElements();
    }
    
    /**
     * @param column is counted off of 1 
     */
    @Override
    public String getColumnName(int column) {
        return recordDataType.getElementName(column-1);
    }

    @Override
    public int getColumnType(int column) {
        // Maps the element's data type to a java.sql.Types code through JdbcDataTypes.
        return JdbcDataTypes.getJdbcType(recordDataType.getElementType(column-1));
    }
    
    @Override
    public int isNullable(int column) {
        // Only a nullable code of exactly 1 maps to columnNullable; any other byte maps to
        // columnNoNulls.
        return (recordDataType.isElementNullable(column-1) == 1
                ? ResultSetMetaData.columnNullable
                : ResultSetMetaData.columnNoNulls);
    }

    @Override
    public boolean isCaseSensitive(int column) {
        // Case sensitivity is one setting for the whole record, so the column argument is ignored.
        return recordDataType.isCaseSensitive();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            // Succeeds only when this object is an instance of iface; the ClassCastException is
            // rethrown as SQLException.
            return iface.cast(this);
        }
        catch (ClassCastException cce) {
            throw new SQLException(cce);
        }
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

}
