package com.telrator.cdms.datasource;

import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.cdms.datasource.util.mgmtconsole.DataSourceRequest;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * An IAF connection interface that is capability aware. 
 */
public interface CapabilityAwareDataSourceConnection extends DataSourceConnection {


	/**
	* Obtain the capabilities associated with this connection.
	* 
	* @return The capabilities of this connection.
	* 
	* @throws IafException Thrown when the capabilities can not be obtained.
	*/
	public Capabilities getMetaInfo() 
	throws IafException;
	
	
	/** 
	 * Returns the batch row limit for inserts.
	 * 
	 * @return Batch row limit.
	 */
	public int getBatchRowLimit();
	
	
	/**
	 * Build an insert sql string based on the columns and data source capabilities.
	 * 
	 * @param cols		The column that will be inserted.
	 * @return The insert sql string.
	 * @throws IafException Thrown when a SQL string can not be constructed.
	 */
	public String buildInsertString(Column[] cols) 
	throws IafException;
	
	
	/**
	 * Build an update sql string based on the columns and data source capabilities.
	 * 
	 * @param cols			The columns corresponding to the update values.
	 * @param whereClause	The where clause if any.
	 * @return The update sql string.
	 * @throws IafException Thrown when a SQL string can not be constructed.
	 */
	public String buildUpdateString(Column[] cols, String whereClause) 
	throws IafException;


	/**
	 * Build a delete sql string based on the columns and data source capabilities.
	 * 
	 * @param cols1			The columns corresponding to the delete values.
	 * @param whereClause	The where clause if any.
	 * @return The delete sql string.
	 * @throws IafException Thrown when a SQL string can not be constructed.
	 */
	public String buildDeleteString(int cols1, String whereClause) 
	throws IafException;


	/** Executes a SQL query on the data source.
	 * 
	 * @param sql				The SQL to execute that corresponds to the {@code datatype}.
	 * @param datatype			The data type that defines the columns in the result set.
	 * @param request			The data source request that can handle the cancellation of requests.
	 *  
	 * @return A table cursor to the result set from the query.
	 * @throws IafException
	 */
	public TableCursor executeFetch(String sql, RecordDataType datatype, DataSourceRequest request)
	throws IafException;


	/**
	 * Execute a prepared statement using the specified sql and update parameters.
	 * 
	 * @param sql    SQL to execute.
	 * @param dt     Datatype for prepared statement parameters.
	 * @param params Parameter values.
	 * @return Table corresponding to prepared statement.
	 * @throws IafException
	 */
	public TableCursor fetchWithPreparedStatement(String sql, RecordDataType dt, Value[] params) 
	throws IafException;

	
	/** Inserts one or more rows of data into a table that has already been 
	 * created within the data  source. The data values must conform to the data types as specified by 
	 * the {@code cols} parameter. 
	 * 
	 * @param fqn      The name of the container
	 * @param cols     The columns that make up the container.
	 * @param data     The data to be inserted into the container.
	 * @param conn The database connection object
	 * @param request Request object to track cancels.
	 *  
	 * @return The number of rows inserted.
	 * 
	 * @throws IafException
	 */
	public int executeBatchInserts( String fqn, Column[] cols, TableCursor data, Connection conn,
								DataSourceRequest request, boolean usedForDataShipping )
	throws IafException;
	


	/**
	 * Executes the specified stored procedure with parameter values. 
	 * 
	 * @param proc      The procedure to be called.
	 * @param outputFQN The fully qualified name of the container where the output values will be returned.
	 * @param params    The parameter values used to execute the stored procedure that conform to the procedure's parameter list.
	 * @param request   Request object to track cancellations.
	 * @param useStreaming Whether to use streaming or cursor
	 * @return Value containing output results.
	 * @throws IafException
	 */
	public TableCursor executeQuery(Procedure proc, String outputFQN, Value[] params, DataSourceRequest request, boolean useStreaming ) 
	throws IafException;

	

	/**
	 * Create a table cursor that corresponds to obtained from the connection implementation.
	 * 
	 * @param sql    SQL used to obtain result set.
	 * @param dt     Datatype corresponding to result set.
	 * @param request The data source request object that handles request cancellation.
	 * @param stmt	 The native statement object requested by the filters.
	 * 
	 * @return Table cursor of result values.
	 */
	public TableCursor createTableCursor(String sql, RecordDataType dt, DataSourceRequest request, Statement stmt);

	/**
	 * Create a JDBC connection table cursor that corresponds to obtained from the connection implementation.
	 * 
	 * @param tcSql       SQL used to obtain result set.
	 * @param dt          Datatype corresponding to result set.
	 * @param request     The data source cancel request that can handle the cancellation of requests.
	 * @param stat        The corresponding JDBC statement object.
	 * 
	 * @return Table cursor of result values.
	 */
	public TableCursor createJdbcConnectionTableCursor(String tcSql, RecordDataType dt, DataSourceRequest request, Statement stat);


	
	/**
	 * Given the name and index of the column, optionally obtain the data type for cursor values. 
	 * 
	 * @param colName Name of the column
	 * @param index   Index of column in result set
	 * @return The datatype of the column. This returns null for callable statements, but value for table cursors. 
	 */
	public DataType getCursorColumnDataType(String colName, int index);

	
	/**
	 * Create a JDBC statement with cursor to execute a fetch.
	 * 
	 * @param mixedInputsDt Datatype to check for mixed inputs.
	 * @param stmt          SQL statement that was converted and checked. This may be null.
	 * @param annotation    The data source request.
	 * @return Statement object. 
	 * @throws IafException
	 */
	public Statement getFetchStatement(RecordDataType mixedInputsDt, String stmt, DataSourceRequest annotation) 
	throws IafException;
	
	
	/**
	 * Return a statement object used to execute a fetch.
	 * 
	 * @return Statement object.
	 * 
	 * @throws SQLException
	 * @throws IafException
	 */
	public Statement getFetchStatement() 
	throws SQLException, IafException;
	
	
	/**
	 * Set the query timeout on a JDBC statement.
	 * 
	 * @param stmt Statement to set timeout on.
	 * @throws SQLException
	 */
	public void setStatementQueryTimeout( Statement stmt ) 
	throws SQLException;

	
	/**
	 * Set JDBC escape process on statement based on CAP property. 
	 * 
	 * @param stmt Statement to set escape processing on.
	 * @throws SQLException
	 */
	public void setStatementEscapeProcessing( Statement stmt )
	throws SQLException;
	
	
	/**
	 * Construct the SQL string that corresponds to executing the specified procedure.
	 * 
	 * @param procedure Procedure to build sql 
	 * @return String representing the behavior of the procedure.
	 * 
	 * @throws IafException
	 */
	public String getCallableStr(Procedure procedure) 
	throws IafException;
	
	
	/**
     * Whether to include catalogs referenced in the specified metadata when executing a stored procedure. 
	 * @param meta                 Specific metadata of name the catalog may be required.
	 * @return true to include the catalog in the procedure otherwise false.
	 */
	public boolean includeCatalogInProcedure(Metadata meta);

	

	/**
	 * Whether to include the schema when executing a stored procedure
	 * 
	 * @param meta                 Specific metadata of name the schema may be required.
	 * @return true to include the schema in the procedure otherwise false
	 */
	public boolean includeSchemaInProcedure(Metadata meta);

	
	
	/**
	 * Whether to include the catalog when referencing a table.
	 * 
	 * @param meta               Specific metadata of name the catalog may be required.
	 * @return true to include the catalog in the table otherwise false.
	 */
	public boolean needCatalogInTable(Metadata meta);

	
	/**
	 * Whether to include the schema when referencing a table.
	 * 
	 *  @param meta               Specific metadata of name the schema may be required.
	 * @return true to include the schema in the table otherwise false.
	 */
	public boolean needSchemaInTable(Metadata meta);

	
	
	/**
	 * Get the opening char for quoting an identifier, If identifier type is table or 
	 * column, routine char will be same, also, some JDBC drivers have different 
	 * value for both. For cases where a driver returns opening char '[', in our case
	 * it still should be "[". 
	 * 
	 * @param type				Type of identifier: TABLE, COLUMN or ROUTINE.
	 * @return The quoting character.
	 */
	public String getIdentifierOpeningChar(byte type);
	

	/**
	 * Get the closing char for quoting an identifier, If identifier type is table or
	 * column, routine char will be same, also, some JDBC drivers have different 
	 * value for both. For cases where a driver returns opening char ']', in our 
	 * case it still should be "]". 
	 * 
	 * @param type				Type of identifier: TABLE, COLUMN or ROUTINE.
	 * @return The quoting character.
	 */
	public String getIdentifierClosingChar( byte type );	
	
	
}
