package com.telrator.cdms.datasource;

import com.telrator.cdms.datasource.costestimations.SQLExecCostInfo;
import com.telrator.cdms.datasource.dataship.limitations.DataShipThreshold;
import com.telrator.common.repository.Path;
import com.telrator.common.workflow.TaskExecutorFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Table;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionWorkUnit;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A base interface for Composite data source connection implementations.
 *
 *
 */
public interface DataSourceConnection extends DataSourceRequestMonitor
{
    /**
     * Executes a DV query and returns the resulting rows in an
     * implementation-defined format.
     *
     * @param internalQuery the DV query
     * @return cursor to retrieve the rows of the query.  The cursor must be closed!
     * @throws IafException on error
     */
    public TableCursor fetch(int internalQuery, int[]externalQueryColumns )
            throws IafException;

    /**
     * Executes a native SQL statement which typically return rows and returns
     * the resulting rows in an implementation-defined format.
     *
     * @param externalQuery the SQL query
     * @param inputType the data type of the parameter expressions, typically null (intended for arbitrary SQL statements)
     * @return cursor to retrieve the rows of the query.  The cursor must be closed!
     * @throws IafException on error
     */
    public TableCursor fetch( String externalQuery, RecordDataType inputType )
            throws IafException;

    /**
     * Executes a native SQL statement which typically return rows and returns
     * the resulting rows in an implementation-defined format. Supports optional
     * fetch options such as returning a specific maxFetchRows or a specific fetchSize.
     *
     * @param externalQuery the SQL query
     * @param inputType the data type of the parameter expressions, typically null (intended for arbitrary SQL statements)
     * @param fetchOptions optional fetch options such as maxFetchRows or fetchSize
     * @return cursor to retrieve the rows of the query.  The cursor must be closed!
     * @throws IafException on error
     */
    public TableCursor fetch(final String externalQuery, final RecordDataType inputType, final FetchOptions fetchOptions)
            throws IafException;

    /**
     * Executes a native SQL statement which typically returns rows in a separate transaction
     * and returns the resulting rows in an implementation-defined format.
     *
     * @param externalQuery the SQL query
     * @param inputType the data type of the parameter expressions, typically null (intended for arbitrary SQL statements)
     * @return cursor to retrieve the rows of the query.  The cursor must be closed!
     * @throws IafException on error
     */
    public TableCursor fetchInSeparateTxn( String externalQuery, RecordDataType inputType )
            throws IafException;

    /**
     * Executes an arbitrary DV query and returns its scalar value in an
     * implementation-defined format.
     *
     * @param expressionType expression type ID
     * @return the value returned from the query.
     * @throws IafException on error
     */
    public Value fetch( int expressionType )
            throws IafException;

    /**
     * Executes an external stored procedure and returns the resulting rows in
     * an implementation-defined format.
     *
     * @param externalProcedure external procedure of the query
     * @param inputValues the procedure parameter values
     * @param validateParamCount flag to determine if parameters count should be checked
     * @return cursor to retrieve the rows of the query.  The cursor must be closed!
     * @throws IafException on error
     */
    public TableCursor executePackagedQuery(
            int externalProcedure,
            Value[] inputValues,
            boolean validateParamCount)
            throws IafException;

    /**
     * Executes an internal stored procedure.
     *
     * @param input procedure request
     * @param txn transaction context for this transaction
     * @param querySizeLimit maximum number of rows to fetch.
     * @param isExactCount flag to indicate how the querySizeLimit will be evaluated.
     * @param queryTimeoutPath timeout path
     * @param procResource will be set to the resource of the called procedure
     * @return response
     * @throws IafException on error
     */
    public ProcedureRequest call( Request input, TransactionContext txn, int querySizeLimit,
            boolean isExactCount, Path queryTimeoutPath, Procedure procResource )
            throws IafException;

    /**
     * Executes an external stored procedure and returns a scalar value in an
     * implementation-defined format.
     *
     * @param externalProcedure external procedure of the query
     * @param procResource will be set to the resource of the called procedure
     * @param inputValues the procedure parameter values
     * @return the value returned from the query.
     * @throws IafException on error
     */
    public Value call( Request externalProcedure, Procedure procResource, Value[] inputValues )
            throws IafException;

    /**
     * Executes a update of a table.
     *
     * @param tableID the table to be updated
     * @param updateColumnIds the columns to be updated
     * @param updateValues the parameter values for the columns
     * @param subQuery the DV query used to determine the rows to be updated
     * @return the number of rows affected
     * @throws IafException on error
     */
    public int update(
            int tableID,
            int[] updateColumnIds,
            Value[] updateValues,
            String subQuery )
            throws IafException;

    /**
     * Executes a update of a table.
     *
     * @param tableID the table to be updated
     * @param updateColumnIds the columns to be updated
     * @param updateValues the parameter values for the columns
     * @param selection the SQL DV query used to determine the rows to be updated
     * @return the number of rows affected
     * @throws IafException on error
     */
    public int update(
            int tableID,
            int[] updateColumnIds,
            Value[] updateValues,
            ExternalSelection selection )
            throws IafException;

    /**
     * Executes a update of a table.
     *
     * @param tableID the table to be updated
     * @param extWhereClause extWhereClause the DV query used to determine the rows to be updated
     * @param updateColumnIds the columns to be updated
     * @param updateValues the parameter values for the columns
     * @return the number of rows affected
     * @throws IafException on error
     */
    public int update(
            int tableID,
            String extWhereClause,
            int[] updateColumnIds,
            Value[] updateValues )
            throws IafException;

    /**
     * Executes an insert into a table.
     *
     * @param tableID the table to be inserted into
     * @param columnIds the columns to be inserted
     * @param values the parameter values for the columns
     * @return the number of rows affected
     * @throws IafException on error
     */
    public int insert(
            int tableID,
            int[] columnIds,
            Value[] values )
            throws IafException;

    /**
     * Executes an insert into a table.
     *
     * @param tableID the table to be inserted into
     * @param columnIDs the columns to be inserted
     * @param cursor the input cursor to be streamed into the table
     * @return the number of rows affected
     * @throws IafException on error
     */
    public int insert( int tableID, int[] columnIDs, TableCursor cursor )
            throws IafException;

    /**
     * A special version of insert that should be performed in a separate transaction.  For instance, trigger inserts are
     * done in a separate transaction.  During creation of this insert object, special processing may be done to determine
     * what type of insert will be done, such as direct versus via external stages.
     *
     * @param tableID the table to be inserted into
     * @param columnIDs the columns to be inserted
     * @param cursor the input cursor to be streamed into the table
     * @return the number of rows affected
     * @throws IafException on error
     *
     */
    public int insertInSeparateTxn( int tableID, int[] columnIDs, TableCursor cursor )
            throws IafException;

    /**
     * Creates a batch insert object. The batch insert may be customized
     * for a specific type of DataSourceConnection depending on the detailed
     * {@link DataSourceConnection} implementation.
     *
     * @param tableID the table to be inserted into
     * @param cols the columns to be inserted
     * @return a {@link DataSourceBatchInsertor}
     */
    public DataSourceBatchInsertor createBatchInsertor( int tableID, int[] cols )
            throws IafException;

    /**
     * Inserts into a table.
     *
     * @param inserter an instance of {@link DataSourceBatchInsertor} created by
     *        {@link #createBatchInsertor(int, int[])}.
     * @param cursor the input cursor to be streamed into the table
     * @throws IafException on error
     */
    public void insert( DataSourceBatchInsertor inserter, TableCursor cursor )
            throws IafException;

    /**
     * Executes a delete of a table.
     *
     * @param tableID the table to be deleted from
     * @param extWhereClause the SQL DV query to determine the rows to be deleted
     * @return the number of rows affected
     * @throws IafException on error
     */
    public int delete( int tableID, String extWhereClause )
            throws IafException;

    /**
     * Executes a delete of a table.
     *
     * @param tableID the table to be deleted from
     * @param selection the SQL DV query to determine the rows to be deleted
     * @return the number of rows affected
     * @throws IafException on error
     */
    public int delete( int tableID, ExternalSelection selection )
            throws IafException;

    /**
     * Executes a native non-rows returning SQL statement.
     *
     * @return the number of rows affected
     * @throws IafException on error
     */
    public int execute( String externalNativeQuery )
            throws IafException;

    /**
     * Executes a native SQL statement that does not need to run in the current transaction.
     * Create a separate transaction (isolated) instead. For instance for DDL.
     *
     * @param stmt the native SQL string
     * @param executeDirect whether to execute directly with a direct connection
     * @return the number of rows affected
     * @throws IafException on error
     */
    public int executeInSeparateTxn( String stmt, boolean executeDirect )
            throws IafException;

    /**
     * Prepares a new work to be executed. Returned object allows sending
     * parameters to the statement and executing it a number of times.
     *
     * @param stmt SQL statement that will be prepared and executed
     * @param inputType a data type description for statement parameters
     * @return utility class that allows setting parameter values, cancelling,
     *      and executing the statement over and over afterwards
     */
    public PreparedWork prepareWork( String stmt, RecordDataType inputType )
            throws IafException;

    /**
     * Create a new container.
     *
     * @param repositoryPath the path of the container
     * @param columnSpecs an array of the column specs "Name Datatype"
     */
    public void createContainer( String repositoryPath, String[] columnSpecs )
            throws IafException;

    /**
     * Delete a container.
     *
     * @param repositoryPath the repository path of the container to be deleted
     */
    public void deleteContainer( String repositoryPath )
            throws IafException;

    /**
     * Commits changes since the last commit or rollback.  Note that if an
     * active transaction span multiple queries, then this may have no effect
     * for some implementation. The exact behaviour depends on the particular Implementation of this interface
     *
     * @throws IafException if there is an error
     */
    public void commit()
            throws IafException;

    /**
     * Rolls back changes since the last commit or rollback.  Note that if an
     * active transaction span multiple queries, then this may have no effect
     * for some implementation. The exact behaviour depends on the particular Implementation of this interface
     *
     * @throws IafException if there is an error
     */
    public void rollback()
            throws IafException;

    /**
     * Closes this connection.
     *
     * @throws IafException if there is an error.
     */
    public void close()
            throws IafException;

    /**
     * Returns true if this connection has been closed.
     *
     * @return true if this connection has been closed
     */
    public boolean isClosed();

    /**
     * Returns the data source this is a connection to.
     *
     * @return the data source
     */
    public DataSource getDataSource();

    /**
     * Returns the transaction context for this work object.
     *
     * @return the transction
     */
    public TransactionContext getTransactionContext();

    /**
     * Assigns a transcation unit to this instance which will
     * contain the sequence of commands and connections used
     *
     * @param txnWorkUnit specifies a user transaction and
     * its related priority and workflow
     */
    public void setTransactionWorkUnit( TransactionWorkUnit txnWorkUnit );

    /**
     * Returns the user transaction unit to this instance which
     * contains the sequence of commands, connections and priority of work
     *
     * @return the transction
     */
    public TransactionWorkUnit getTransactionWorkUnit();

    /**
     * Returns the JDBC physical connection associated with this
     * connection. Returns null if there is no physical connection.
     *
     * @return the JDBC physical connection associated with this
     * connection. Returns null if there is no physical connection.
     */
    public Object getPhysicalDataSourceConnection();

    /**
     * Returns a plain int, so unlike getPhysicalDataSourceConnection the interface names no "no
     * physical connection" value here; each implementation decides what it returns when none
     * exists.
     */
    public int getPhysicalDataSourceConnectionID();

    /**
     * Declared with no IafException, so implementations must not raise a checked error while
     * reporting the threshold.
     */
    public DataShipThreshold getThreshold();

    /**
     * Target and source are separate flags, so one connection may report both, either, or neither;
     * callers must check each role on its own.
     */
    public boolean isDataShipTarget();

    public boolean isDataShipSource();

    /**
     * Gets the optimizer column byte size real number of average result.
     *
     * @param sqlstmt the SQL statement to estimate
     * @return The cost info
     * @throws SQLException on error
     * @throws IafException on error
     */

    public SQLExecCostInfo costSqlExec( String sqlstmt )
            throws SQLException, IafException;

    /**
     * Returns the temporary container path for this conection.
     * If not applicable returns null
     * @return the temporary container path, or null
     */

    public String getTempTableContainerPath();

    /**
     * Declared apart from getTempTableContainerPath; unlike that method, the interface does not
     * say whether null may come back, so callers should not assume either way.
     */
    public String getTempTablePrefix();

    /**
     * Declared without exceptions, so implementations must answer from state they already hold
     * rather than from a call that could fail.
     */
    public boolean supportsPreparedStatement();


    /**
     *  Returns a boolean to indicate whether the driver is capable of transferring rows to remote data sources.
     *
     *  Note that the driver should be capable of handling at least SHORT rows in order to be eligible to transfer
     *  rows to the remote data source.
     */
    public boolean canTransferRows(long dataSizeEstimate);

    /**
     * Returns a java.sql.ResultSet, which the caller owns and should close like any JDBC result
     * set. It throws both SQLException and IafException, as costSqlExec does, so both must be
     * handled.
     */
    public ResultSet planInfo( String stmt )
            throws SQLException, IafException;

    /**
     * Declared to throw plain Exception, so callers must be ready for any checked exception, not
     * only IafException. The factory's type arguments fix each task's input as a Value[] row and
     * its result as a Boolean.
     */
    public TaskExecutorFactory<Value[], Boolean> getTableInsertTaskExecutorFactory( Table table,
            int[] colIds, RecordDataType resultMetadata )
            throws Exception;

    /**
     * A class nested in an interface is implicitly public and static. Instances are immutable:
     * both fields are final and there are no setters.
     */
    static class FetchOptions
    {
        /**
         * Boxed Integer so that null can be passed. This class neither checks nor interprets null,
         * zero or negative values; that is left to the fetch implementation that receives the
         * options.
         */
        private final Integer fetchSize;
        private final Integer maxRows;

        /**
         * Argument order is fetchSize first, then maxRows. Both are Integer, so swapping them
         * still compiles. For example, new FetchOptions(500, null) sets fetchSize to 500 and
         * leaves maxRows null.
         */
        public FetchOptions(final Integer fetchSize, final Integer maxRows) {
            this.fetchSize = fetchSize;
            this.maxRows = maxRows;
        }

        /**
         * May return null; unboxing it straight into an int throws NullPointerException.
         */
        public Integer getFetchSize() {
            return fetchSize;
        }

        /**
         * May return null, the same as getFetchSize; check it before unboxing.
         */
        public Integer getMaxRows() {
            return maxRows;
        }
    }
}
