/*
 * Declares the JDBC operations a data source connection offers on top of the capability-aware
 * connection contract. It covers preparing work on a chosen java.sql.Connection, committing or
 * rolling back that connection, creating, getting and checking in raw connections, closing
 * cursors, and running updates whose values are bound from parallel column and value arrays.
 */
package com.telrator.cdms.datasource.jdbc;

import com.telrator.cdms.datasource.CapabilityAwareDataSourceConnection;
import com.telrator.cdms.datasource.IafException;
import com.telrator.cdms.datasource.PreparedWork;
import com.telrator.cdms.datasource.util.mgmtconsole.DataSourceRequest;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.server.repository.Column;

import java.sql.Connection;
import java.sql.SQLException;

public interface JdbcConnection extends CapabilityAwareDataSourceConnection {

	int getEffectiveCommitRowLimit();

	/**
	 * Unlike prepareWork, this takes the java.sql.Connection to run on and a DataSourceRequest
	 * explicitly.
	 */
	PreparedWork createJdbcPreparedWork(Connection pWorkConn, String sql, RecordDataType outputType, DataSourceRequest dsReq) throws IafException;
	
	@Override
	PreparedWork prepareWork(String sql, RecordDataType outputType) throws IafException;
	
	void commitSqlConnection(Connection pWorkConn) throws SQLException;
	
	void rollbackSqlConnection(Connection pWorkConn) throws SQLException;

	Connection createSqlConnection() throws IafException;

	void assertConnectionInitialized() throws IafException;
	
	Connection getSqlConnection();
	
	void checkInJdbcConnection(Connection cxn) throws IafException;

	/**
	 * Overload of the single-argument check-in that also takes a boolean choosing whether the
	 * connection is closed.
	 */
	void checkInJdbcConnection(Connection adminCxn, boolean toClose) throws IafException;
	
	String ensureAllCursorsClosed(boolean allTxns) throws SQLException;

	/**
	 * colMeta and colValues are parallel arrays, and the update runs on the connection passed in.
	 */
	int executeUpdate(String sql, Column[] colMeta, Value[] colValues, Connection cxnToUse, DataSourceRequest dsReq) throws IafException;

	void setSQLToTxnWUnit(String string);

}
