package com.telrator.server.customproc.cvt;

import com.telrator.server.request.Request;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A data source's own ResultSet as a query of a custom procedure returns it: rows and metadata
 * are the wrapped set's; closing it also closes the request that ran the query, with code 6.
 */
public class CloseableResultSet extends AbstractResultSet implements Closeable {

    private final ResultSet resultSet;
    private final String sql;
    private Request request;

    public CloseableResultSet(ResultSet resultSet, String sql, Request request) {
        this.resultSet = resultSet;
        this.sql = sql;
        this.request = request;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    @Override
    protected Object value(int column) throws SQLException {
        return resultSet.getObject(column);
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        return resultSet.getMetaData();
    }

    public boolean isClosed() {
        try {
            return resultSet.isClosed();
        } catch (SQLException e) {
            return request == null;
        }
    }

    public void close() throws SQLException {
        try {
            resultSet.close();
        } finally {
            if (request != null) {
                request.close(Request.REQUEST_STATUS_SUCCESS);
                request = null;
            }
        }
    }

    public String getSql() {
        return sql;
    }
}
