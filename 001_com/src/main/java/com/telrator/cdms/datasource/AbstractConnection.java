/*
 * Provides the shared base for data source connections, where most data operations by default
 * throw an IafException with code 2900001 or an UnsupportedOperationException, so each subclass
 * overrides only what its source supports. Each request made through createRequest is registered
 * in requestsList and counted as a fetch or a change until updateSucceededRequest or
 * updateFailedRequest changes its status. commit and rollback report and fail any requests still
 * counted. close runs once per instance, guarded by checkClosed, and finalize closes connections
 * that were initialized but never closed. Static helpers build column and parameter record types
 * and estimate byte sizes from declared data types.
 */
package com.telrator.cdms.datasource;

import com.telrator.cdms.datasource.constraints.ConstraintsUtil;
import com.telrator.cdms.datasource.costestimations.SQLExecCostInfo;
import com.telrator.cdms.datasource.dataship.limitations.DataShipThreshold;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.cdms.datasource.util.mgmtconsole.DataSourceRequest;
import com.telrator.cdms.datasource.util.mgmtconsole.DataSourceRequestManager;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.workflow.TaskExecutorFactory;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Table;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionWorkUnit;
import com.telrator.server.session.Session;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The init flag set by init() controls two things: whether finalize attempts cleanup, and whether
 * close takes the instance lock. The closed flag makes every later checkClosed call fail.
 */
public abstract class AbstractConnection implements DataSourceConnection, DataCodes {

    private static Logger logger = Logger.getLogger(AbstractConnection.class);
    protected static final DataSourceLogger dsLogger = DataSourceLogger.getInstance();

    public final static int DEFAULT_EXECUTE_TIMEOUT = 30;
    public final static int DEFAULT_COMMIT_TIMEOUT = 30;

    /**
     * Volatile so that a close on one thread is seen by checkClosed and finalize on other threads,
     * including the finalizer thread.
     */
    protected volatile boolean closed;
    protected DataSource ds;

    protected final TransactionContext tcontext;
    protected TransactionWorkUnit twunit;
    /**
     * Stays false until init() runs; read by close and finalize.
     */
    protected volatile boolean init = false;
    /**
     * Used as a concurrent set of open requests, where the value is always 1. Entries are added in
     * createRequest and removed in updateFailedRequest and updateSucceededRequest.
     */
    protected ConcurrentMap<DataSourceRequest, Integer> requestsList;

    // track fetch() and write requests separately
    protected AtomicInteger dsChangeCnt = new AtomicInteger();
    /**
     * Counts outstanding requests whose action is 0, while dsChangeCnt counts all other actions. A
     * positive sum of the two is what hasActiveRequests reports.
     */
    protected AtomicInteger dsFetchCnt = new AtomicInteger();

    /**
     * Shared by all subclasses: raised in the constructor and lowered only by a completed close(),
     * so it counts instances that have been created but not yet closed.
     */
    private static AtomicInteger connectionCount = new AtomicInteger();

    /**
     * Per thread, so concurrent fetches on the same connection cannot see each other's options.
     */
    protected ThreadLocal<FetchOptions> fetchOptions = new ThreadLocal<FetchOptions>();

    /**
     * Captured only when debug logging is on at construction time; its stack trace records where
     * the connection was created and is printed by logUnclosedState.
     */
    private Exception creatorThread;


    public AbstractConnection( DataSource ds, TransactionContext tcontext ) {

        this.ds = ds;
        this.tcontext = tcontext;
        closed = false;
        requestsList = new ConcurrentHashMap<>();
        // A connection that is never closed stays in the global count for good.
        connectionCount.incrementAndGet();
        if( logger.isDebug() )
            creatorThread = new Exception();
    }

    /**
     * Until this runs, finalize skips cleanup and close runs its resource release under the
     * instance lock.
     */
    protected void init() throws IafException {
        init = true;
    }

    @Override
    public TableCursor fetch( int tableId, int[] columnIds )
    throws IafException {
        // Default for an operation a subclass does not support: the sole message argument is the
        // class name plus the method signature.
        throw new IafException( 2900001, new Object[] { getClass().getName() + ".fetch(int, int[])" } );
    }

    @Override
    public TableCursor fetch( String nativeStatement, RecordDataType dataType )
    throws IafException {
        throw new IafException( 2900001, new Object[] { getClass().getName() + ".fetch(String, RecordDataType)" } );
    }

    @Override
    public TableCursor fetch( String nativeStatement, RecordDataType dataType, FetchOptions fetchOptions )
    throws IafException {
        try
        {
            // Options are bound to the calling thread so that the two-argument fetch in a subclass
            // can read them through getFetchOptions.
            setFetchOptions( fetchOptions );
            return fetch( nativeStatement, dataType );
        }
        finally
        {
            // Cleared in finally, even if the fetch throws, so the options cannot leak into a
            // later fetch on the same pooled thread.
            clearFetchOptions();
        }
    }

    @Override
    public TableCursor fetchInSeparateTxn( String nativeStatement, RecordDataType dataType )
    throws IafException {
        throw new IafException( 2900001, new Object[] { getClass().getName() + ".fetchInSeparateTxn(String, RecordDataType)" } );
    }



    @Override
    public TableCursor executePackagedQuery( int procedureId, Value[] inValues, boolean testResult )
    throws IafException {
        throw new IafException( 2900001, new Object[] { getClass().getName() + ".call(int, Value[], boolean)" } );
    }

    @Override
    public Value call( Request request, Procedure procedure, Value[] inValues )
    throws IafException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProcedureRequest call( Request parentRequest, TransactionContext tcontext,
                                  int dataSourceId, boolean isInternal, Path procedurePath, Procedure procedure ) throws IafException {
        // Does no work itself; it returns a new DataSourceProcedureRequest bound to this
        // connection and the given transaction context.
        return new DataSourceProcedureRequest( parentRequest, tcontext, dataSourceId, isInternal, procedurePath, procedure, this );
    }

    @Override
    public int insert( int tableId, int[] columnIds, Value[] values )
    throws IafException {
        throw new IafException( 2900001, new Object[] { getClass().getName() + ".insert(int[], Value[])" } );
    }

    @Override
    public int insert( int tableId, int[] columnIds, TableCursor tds )
    throws IafException {
        try {
            // row buffer reused for each fetched row
            Value[] values = tds.createValueArray();
            int count = 0;
            // Each row is read into the same array and passed to the single-row insert, and the
            // returned counts are summed. Three rows that each report 1 give 3; an empty cursor
            // gives 0.
            while( tds.next( values ) ) {
                count += insert( tableId, columnIds, values );
            }
            return count;
        } finally {
            // The cursor is closed even when a row insert throws.
            tds.close();
        }
    }

    @Override
    public int insertInSeparateTxn( int tableId, int[] columnIds, TableCursor tds )
    throws IafException {
        throw new IafException( 2900001, new Object[] { getClass().getName() + ".insert(int, int[], TableCursor)" } );
    }

    @Override
    public DataSourceBatchInsertor createBatchInsertor( int tableId, int[] columnIds )
    throws IafException {
        throw new IafException( 2900001, new Object[] { getClass().getName() + ".createBatchInsertor(int, int[])" } );
    }

    @Override
    public void insert( DataSourceBatchInsertor batchInsertor, TableCursor tds )
    throws IafException {
        throw new IafException( 2900001, new Object[] { getClass().getName() + ".insert(DataSourceBatchInsertor, TableCursor)" } );
    }

    @Override
    public int update( int tableId, int[] columnIds, Value[] values, String nativeFilter )
    throws IafException {
        throw new IafException( 2900001, new Object[] { getClass().getName() + ".update(int[], Value[], String)" } );
    }

    @Override
    public int update( int tableId, String sqlText, int[] columnIds, Value[] values )
    throws IafException {
        throw new IafException( 2900001, new Object[] { getClass().getName() + ".update(int, String, int[], Value[])" } );
    }

    @Override
    public int delete( int containerId, String nativeFilter )
    throws IafException {
        throw new IafException( 2900001, new Object[] { getClass().getName() + ".delete(int, String)" } );
    }

    @Override
    public int execute( String nativeStatement )
    throws IafException {
        throw new IafException( 2900001, new Object[] { getClass().getName() + ".execute(String)" } );
    }

    @Override
    public int executeInSeparateTxn( String nativeStatement, boolean autocommit )
    throws IafException {
        throw new IafException( 2900001, new Object[] { getClass().getName() + ".executeInSeparateTxn(String)" } );
    }

    @Override
    public PreparedWork prepareWork( String nativeStatement, RecordDataType dataType )
    throws IafException {
        throw new IafException( 2900001, new Object[] { getClass().getName() + ".prepareWork(String, RecordDataType)" } );
    }

    @Override
    public void createContainer( String containerName, String[] containerFields )
    throws IafException {
        throw new IafException( 2900001, new Object[] { getClass().getName() + ".createContainer(String, String[])" } );
    }

    @Override
    public void deleteContainer( String containerName )
    throws IafException {
        throw new IafException( 2900001, new Object[] { getClass().getName() + ".deleteContainer(String)" } );
    }

    @Override
    public void commit() throws IafException {
        // The base version commits nothing. It only reports requests still counted and fails those
        // still in progress.
        if( hasActiveRequests() ) {
            // something went wrong, print open requests here and close them
            logger.info("There are outstanding active requests for data source '" + ds.getPathStr() + "' before commits");
            if( dsFetchCnt.get() > 0 ) {
                // The message shows the current counter value through AtomicInteger.toString.
                logger.info( dsFetchCnt + " fetch(es) left" );
            }
            if( dsChangeCnt.get() > 0 ) {
                logger.info( dsChangeCnt + " change(s) left" );
            }
            // Failing each in-progress request lowers its counter and removes it from
            // requestsList.
            printAndCloseDataSourceRequests();
        }
    }

    @Override
    public void rollback() throws IafException {

        // Same reporting and cleanup as commit, done before a rollback.
        if( hasActiveRequests() ) {
            // something went wrong, print open requests here and close them
            logger.info("There are outstanding active requests for data source '" + ds.getPathStr() + "' before rollback");
            if( dsFetchCnt.get() > 0 ) {
                logger.info( dsFetchCnt + " fetch(es) left" );
            }
            if( dsChangeCnt.get() > 0 ) {
                logger.info( dsChangeCnt + " change(s) left" );
            }
            printAndCloseDataSourceRequests();
        }
    }

    @Override
    public TransactionContext getTransactionContext() {
        return tcontext;
    }

    @Override
    public void setTransactionWorkUnit( TransactionWorkUnit unit ) {
        this.twunit = unit;
    }

    @Override
    public TransactionWorkUnit getTransactionWorkUnit() {
        return twunit;
    }

    @Override
    public Object getPhysicalDataSourceConnection() {
        // No physical connection is exposed by default, so getPhysicalDataSourceConnectionID
        // returns -1.
        return null;
    }

    @Override
    public int getPhysicalDataSourceConnectionID() {
        Object obj = getPhysicalDataSourceConnection();
        // Returns -1 when there is no physical connection; otherwise returns that object's
        // hashCode.
        return (obj == null ? -1 : obj.hashCode() );
    }

    public static int getGlobalConnectionCount() {
        return connectionCount.get();
    }

    @Override
    public int update( int tableId, int[] columnIds, Value[] values, ExternalSelection externalSelection )
    throws IafException {
        
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete( int tableId, ExternalSelection externalSelection )
    throws IafException {
        
        throw new UnsupportedOperationException();
    }

    @Override
    public Value fetch( int treeId ) throws IafException {
        
        throw new UnsupportedOperationException();
    }

    protected void printAndCloseDataSourceRequests() {
        
        // Iterating a ConcurrentHashMap key set while updateFailedRequest removes entries does not
        // throw ConcurrentModificationException.
        for( DataSourceRequest req : requestsList.keySet() ) {
            if( logger.isInfo() )
                logger.info( req.toString() );
            // status 0: request still in progress
            if( req.getStatus() == 0 ) {
                // Only requests still in progress are failed. Requests with any other status are
                // logged and left in requestsList.
                updateFailedRequest( req );
            }
        }
    }

    /**
     * Hook for subclasses to release physical resources. close calls it before setting closed, so
     * if it throws, the connection stays open and the global count is not lowered.
     */
    protected void closeResources() throws IafException {
        
    }

    @Override
    public final void close() throws IafException {

        // A second close throws here, which keeps the global count from being lowered twice.
        checkClosed();

        if( logger.isDebug() )
            logger.debug( "Closing " + getClass().getName() + " for transaction.id=" + tcontext.getId() );

        // connections that never finished init() close under the instance lock
        if( !init )
            synchronized(this) {
                closeResources();
                closed = true;
            }
        else {
            closeResources();
            closed = true;
        }
        // Reached only after closeResources succeeds.
        connectionCount.decrementAndGet();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public DataSource getDataSource() {
        return ds;
    }

    @Override
    public void checkDataSourceState( DataSourceRequest req ) throws IafException {
        
        // Any failure here marks the request failed, which lowers its counter and removes it,
        // before the exception is passed on.
        try {
            checkClosed();
            ds.checkEnabledStatus();
        } catch (DataSourceException e) {
            updateFailedRequest( req );
            // A DataSourceException is wrapped in an IafException so that callers see a single
            // exception type.
            throw new IafException(e);
        } catch (IafException e) {
            updateFailedRequest( req );
            throw e;
        }
    }

    protected void checkClosed() throws IafException {
        if( closed ) {
            // The message argument is the data source path.
            throw new IafException(CODE_CLOSED_IAF_CONN_EXCEPTION, new Object[] { ds.getPathStr() } );
        }
    }

    protected void applyNotNullConstraint( Column[] columns, Value[] values )
    throws IafException {
        ConstraintsUtil.applyNotNullConstraint(columns, values);
    }

    protected void checkInputDataTypes( Column[] columns, Value[] values, Capabilities metaInfo )
    throws IafException {
        ConstraintsUtil.checkInputDataTypes(columns, values, metaInfo);
    }

    protected void checkInputs( Column[] columns, Value[] values, Capabilities metaInfo )
    throws IafException {

        // Data types are checked before the not-null constraint is applied.
        checkInputDataTypes(columns, values, metaInfo);
        applyNotNullConstraint(columns, values);
    }

    @SuppressWarnings("finally")
    @Override
    protected void finalize() {

        // Set only if a fixed internal identity context was begun below; the finally block
        // restores the earlier context so the finalizer thread does not keep it.
        SecurityContext priorContext = null;

        try {
            // Only connections that finished init() and were never closed are cleaned up here.
            if( init && !closed ) {
                // something went wrong, print open requests here and close them
                printAndCloseDataSourceRequests();

                // no user in context: run under a fixed internal user id
                if( IdentityService.Provider.getInstance().getUserIdInContext()==-1 )
                    priorContext = IdentityService.Provider.getInstance().beginContext(-1974);

                // we might have a bigger problem if close() throws an exception,
                // but we are not able to print something useful here.
                logUnclosedState();
                // closed is still false at this point, so checkClosed passes and the global count
                // is lowered.
                close();
            }
        } catch (Throwable e) {
            // Every Throwable is swallowed and logged only at debug level, so cleanup never throws
            // out of finalize.
            if( logger.isDebug() )
                logger.debug( "Unable to finalize connection for datasource '" + ds.getPathStr() + "' due to", e );
        } finally {

            if( priorContext != null ) {
                IdentityService.Provider.getInstance().setContext( priorContext );
            }
        }
    }

    @SuppressWarnings("resource")
    protected void logUnclosedState() {

        // Builds a multi-line report of the data source, session and transaction state, then logs
        // it once at the end.
        StringBuilder buf = new StringBuilder("Unclosed connection\n");
        buf.append("  path=").append(ds.getPathStr()).append("\n");
        buf.append("  closed=").append(closed).append("\n");

        // session values
        Session session = tcontext.getSession();
        buf.append("  session.id=").append(session.getId()).append("\n");
        buf.append("  session.status=").append(session.getStatusName()).append("\n");
        buf.append("  session.user=").append(session.getUserName()).append("\n");
        buf.append("  session.requests=").append(session.getNumRequests()).append("\n");
        buf.append("  session.transactions=").append(session.getNumTransactions()).append("\n");
        buf.append("  session.activeRequests=").append(session.getNumActiveRequests()).append("\n");
        buf.append("  session.activeTransactions=").append(session.getNumActiveTransactions()).append("\n");

        // transaction context values
        buf.append("  transaction.id=").append(tcontext.getId()).append("\n");
        buf.append("  transaction.state=").append(tcontext.getStateString()).append("\n");
        buf.append("  transaction.numActiveRequests=").append(tcontext.getNumActiveRequests()).append("\n");
        buf.append("  transaction.isFinished=").append(tcontext.isFinished()).append("\n");
        buf.append("  transaction.mode=").append(TransactionContext.getModeString(tcontext.getMode())).append("\n");

        // Checks whether the transaction context still maps this data source id to this
        // connection. A missing or different mapping is logged on its own line, not added to the
        // report.
        DataSourceConnection iafConn = tcontext.getConnection(ds.getId());
        if( iafConn == null )
            logger.log("Data source connection for '" + ds.getPathStr() + "' is not found inside TransactionContext.id=" + tcontext.getId() + ".");
        else if( iafConn != this )
            logger.log("The unclosed data source connection=" + this + " is not the same as the one=" + iafConn + " inside TransactionContext.id=" + tcontext.getId() + ".");

        // connection values
        buf.append("  type=").append(getClass().getName()).append("\n");

        // print creator thread if there is one captured
        if( creatorThread != null ) {
            // The captured stack trace is written to an in-memory stream so it can be embedded as
            // text in the report.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            creatorThread.printStackTrace(ps);
            buf.append("  creator.thread=").append(baos.toString()).append("\n");
        }

        // Lists the request text of each request still registered, skipping requests that have
        // none.
        if( requestsList.size() > 0 ) {
            for( DataSourceRequest req : requestsList.keySet() ) {
                if( req.getRequestString()!=null ) {
                    buf.append("   request.string=").append(req.getRequestString()).append("\n");
                }
            }
        }

        logger.log(buf.toString());
    }

    /**
     * Generic method to get an array of columns for the specified column ids.
     * Returns all columns of the table when no ids are given.
     */
    public static Column[] getColumns( Table table, int[] columnIds ) throws IafException {

        // When columnIds is null, the table's own column array is returned as-is.
        Column[] allColumns = table.getColumns();
        if( columnIds == null )
            return allColumns;

        // The result follows the order of the ids and may repeat a column if an id repeats. For
        // example, ids {5, 2} over columns with ids 1, 2 and 5 give [column 5, column 2]; an empty
        // id array gives an empty result.
        Column[] columns = new Column[columnIds.length];
        for( int i = 0; i < columnIds.length; ++i ) {
            for( int j = 0; j < allColumns.length; ++j ) {
                if( columnIds[i] == allColumns[j].getId() ) {
                    columns[i] = allColumns[j];
                    break;
                }
            }
            // An id that matches no column throws an IafException carrying the id and the table
            // id.
            if( columns[i] == null ) {
                throw new IafException(CODE_UNKONWN_COLUMN_ID, new Object[] { columnIds[i]+"", table.getId()+"" } );
            }
        }
        return columns;
    }

    protected Table getTable( int id ) {

        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        // A resource that is not a Table fails with a ClassCastException; a missing resource fails
        // with the unchecked IllegalArgumentException below.
        Table table = (Table) repoConn.getResource( id );
        if( table==null )
            throw new IllegalArgumentException( "Invalid table id '" + id + "' in data source '" + ds.getPathStr() + "'" );

        return (table);
    }

    /**
     * Returns a record metadata object for the specified columns.
     */
    protected RecordDataType buildDataType( Column[] columns )
    throws IafException {

        // Produces one element per column, in the same order, copying each column's id, name and
        // data type.
        RecordDataType dt = DataTypeFactory.createTableDataType( null );
        dt.setNumElements( columns.length );
        for( int ndx = 0; ndx < columns.length; ++ndx ) {
            dt.setElementId( ndx, columns[ndx].getId() );
            dt.setElementName( ndx, columns[ndx].getName() );
            dt.setElementType( ndx, columns[ndx].getDataType() );
        }
        return (dt);
    }

    /**
     * Returns a projection of the specified output parameters of the
     * callable, in the order of the given parameter ids.
     *
     * @param procedure
     *        The callable for which the projection will be created
     * @param outParamIds
     *        The projected output parameter ids of the procedure
     * @return record data type
     * @throws IafException
     *         if an id is not found or does not name an output parameter
     */
    protected RecordDataType getCallableMetaData(
                    Procedure procedure,
                    int[] outParamIds )
    throws IafException {

        RecordDataType dt = DataTypeFactory.createTableDataType( null );
        dt.setNumElements( outParamIds.length );

        for( int outIndex = 0; outIndex < outParamIds.length; ++outIndex) {
            Parameter param = null;
            // Linear scan for each requested id. The element positions follow the order of
            // outParamIds, not the parameter order.
            for( int paramIndex = 0; paramIndex < procedure.getNumParameters(); ++paramIndex) {
                Parameter p = procedure.getParameter(paramIndex);
                if( p.getId()==outParamIds[outIndex] ) {
                    // A match with direction 1 is rejected as a non-output parameter; any other
                    // direction is accepted.
                    if( p.getDirection()==1 ) {
                        if( logger.isDebug() )
                            logger.debug( "ERROR: Trying to select a non-output id '"+ outParamIds[outIndex] + "' as "+
                                          "procedure projection");
                        throw new IafException(CODE_NOT_OUTPUT_PARAM_EXCEPTION,
                                               new Object[] {String.valueOf(p.getName()), procedure.getId()+""}) ;
                    } else {
                        param = p;
                        break;
                     }
                 }
            }
            // Reached when no parameter has the requested id.
            if( param==null ) {
                if( logger.isDebug() )
                    logger.debug( "ERROR: output parameter with id '" + outParamIds[outIndex] + "' does not exist");
                throw new IafException(CODE_NULL_PROCEDURE_OUTPUT_PARAM_EXCEPTION,
                        new Object[] { outParamIds[outIndex]+"", procedure.getId()+"" } );
            }
            if( logger.isDebug() )
                logger.debug("Creating RecordDataType projection for procedure parameter '" +
                        param.getName() + "' " + "with id '" + param.getId() + "'" );
            dt.setElementId( outIndex, param.getId() );
            dt.setElementName( outIndex, param.getName() );
            dt.setElementType( outIndex, param.getDataType() );
        }
        return (dt);
    }

    @Override
    public DataSourceRequest createRequest( byte action ) {

        // The overloads fill in a null request string and 0 for any byte counts not given.
        return createRequest( action, null, 0, 0 );
    }

    @Override
    public DataSourceRequest createRequest( byte action, long bytesIn ) {

        return createRequest( action, null, bytesIn, 0 );
    }

    @Override
    public DataSourceRequest createRequest( byte action, String requestStr, long bytesIn ) {

        return createRequest( action, requestStr, bytesIn, 0 );
    }

    @Override
    public DataSourceRequest createRequest( byte action, String requestStr, long bytesIn, long bytesOut ) {

        // The request comes from the shared manager and is then registered and counted here. It
        // stays counted until updateSucceededRequest or updateFailedRequest changes its status.
        DataSourceRequest req = DataSourceRequestManager.getInstance().createRequest(
                ds, action, requestStr, bytesIn, bytesOut );
        requestsList.put( req, 1 );
        incrRequestCnt( req );
        return req;
    }

    protected boolean isDsChangeReq( byte action ) {
        // any action other than fetch (0) counts as a change
        return action != 0;
    }

    /**
     * Lowers the counter only when the status actually changes. For example, an in-progress change
     * request takes dsChangeCnt from 1 to 0, and a second call leaves it at 0. The request is
     * removed either way.
     */
    @Override
    public void updateFailedRequest( DataSourceRequest req ) {

        byte statusBefore = req.getStatus();
        req.setStatusFailed();
        byte statusAfter = req.getStatus();
        if( statusBefore != statusAfter ) {
            decrRequestCnt( req );
        }
        requestsList.remove( req );
    }

    @Override
    public void updateSucceededRequest( DataSourceRequest req ) {

        // Same rule as updateFailedRequest: no second decrement if the status is unchanged.
        byte statusBefore = req.getStatus();
        req.setStatusSucceeded();
        byte statusAfter = req.getStatus();
        if( statusBefore != statusAfter ) {
            decrRequestCnt( req );
        }
        requestsList.remove( req );
    }

    /**
     * Raises the change count with no entry in requestsList, so commit and rollback will then
     * report a change left.
     */
    protected void incrDsChangeCnt() {

        dsChangeCnt.incrementAndGet();
    }

    /**
     * Must stay in step with decrRequestCnt: both use action 0 to choose the fetch counter.
     */
    protected void incrRequestCnt( DataSourceRequest req ) {
        // action 0 is a fetch
        if( req.getAction() == 0 ) {
            dsFetchCnt.incrementAndGet();
        } else {
            dsChangeCnt.incrementAndGet();
        }
    }

    protected void decrRequestCnt( DataSourceRequest req ) {

        if( req.getAction() == 0 ) {
            dsFetchCnt.decrementAndGet();
        } else {
            dsChangeCnt.decrementAndGet();
        }
    }

    protected boolean hasActiveRequests() {

        // True when any fetch or change is still counted.
        return ((dsFetchCnt.get() + dsChangeCnt.get()) > 0);
    }

    /**
     * Returns the 'internal' byte size of a data type.
     *
     * @param dt
     *        The data type for which the size will be returned
     * @return the 'internal' byte size of a data type
     */
    public long getByteSize( DataType dt ) {
        // Each recognized base-type code goes to the size helper for that kind, and record types
        // recurse. Any other code gives 0.
        switch( dt.getBaseType() ) {
            case 4097 :
                return getByteSize((RecordDataType)dt);
            case 265 :
                return getIntegerByteSize((PrimitiveDataType)dt);
            case 264 :
                return getFloatByteSize((PrimitiveDataType)dt);
            case 263 :
                return getDecimalByteSize((PrimitiveDataType)dt);
            case 260 :
            case 267 :
                return getStringByteSize((PrimitiveDataType)dt);
            case 257 :
            case 258 :
                return getBinaryByteSize((PrimitiveDataType)dt);
            case 261 :
                return getDateByteSize((PrimitiveDataType)dt);
            case 262 :
                return getDateTimeByteSize((PrimitiveDataType)dt);
            case 268 :
                return getTimeByteSize((PrimitiveDataType)dt);
            case 266 :
                return getNullByteSize((PrimitiveDataType)dt);
            default:
                break;
        }
        return 0;
    }

    /**
     * Returns the 'internal' byte size of a record data type.
     *
     * @param rdt
     *        The record data type for which the size will be returned
     * @return the 'internal' byte size of a record data type
     */
    public long getByteSize( RecordDataType rdt ) {
        // Sums the estimates of the element types, recursing into nested records. Elements
        // estimated at 8 and 4 give 12.
        long size = 0;
        int tot = rdt.getNumElements();
        for( int ndx=0; ndx<tot; ndx++ ) {
            size += getByteSize( rdt.getElementType( ndx ) );
        }
        return size;
    }

    /**
     * Returns the 'internal' byte size of a value.
     *
     * @param val
     *        The value for which the size will be returned
     * @return the 'internal' byte size of a value
     */
    public long getByteSize( Value val ) {
        // The size comes from the declared data type, not from the value's content.
        return getByteSize( val.getDataType() );
    }

    /**
     * Returns the 'internal' byte size of an array of values.
     *
     * @param vals
     *        The array of values for which the size will be returned
     * @return  the 'internal' byte size of an array of values
     */
    public long getByteSize( Value[] vals ) {
        long size = 0;
        for( int ndx=0; ndx<vals.length; ndx++ ) {
            size += getByteSize( vals[ndx] );
        }
        return size;
    }

    protected long getIntegerByteSize( PrimitiveDataType dt ) {
        // Only the exact signed or unsigned ranges of 1, 2 and 4 bytes map to those sizes; any
        // other range gives 8. For example, 0..255 gives 1, -32768..32767 gives 2, and 0..1000
        // gives 8.
        if( (dt.getMinIntegerValue() == -128 && dt.getMaxIntegerValue() == 127)
            || (dt.getMinIntegerValue() == 0 && dt.getMaxIntegerValue() == 255) ) {
            return 1;
        } else if( (dt.getMinIntegerValue() == -32768 && dt.getMaxIntegerValue() == 32767)
            || (dt.getMinIntegerValue() == 0 && dt.getMaxIntegerValue() == 65535) ) {
            return 2;
        } else if( (dt.getMinIntegerValue() == -2147483648 && dt.getMaxIntegerValue() == 2147483647)
            || (dt.getMinIntegerValue() == 0 && dt.getMaxIntegerValue() == 4294967295L) ) {
            return 4;
        } else {
            return 8;
        }
    }

    protected long getStringByteSize( PrimitiveDataType dt ) {
        // A fixed length (min equal to max) is returned as-is. Otherwise the estimate is half the
        // maximum, with an unbounded Long.MAX_VALUE first capped to Integer.MAX_VALUE. A maximum
        // of 100 gives 50; an unbounded maximum gives 1073741823.
        if( dt.getMaxLength() == dt.getMinLength() ) {
            // return fixed length
            return dt.getMaxLength();
        } else {
            // return half of MAX length
            long len = (dt.getMaxLength() == Long.MAX_VALUE ? Integer.MAX_VALUE : dt.getMaxLength());
            return len / 2;
        }
    }

    protected long getBinaryByteSize( PrimitiveDataType dt ) {
        // Uses the same fixed-or-half-maximum rule as strings.
        if( dt.getMaxLength() == dt.getMinLength() ) {
            // return fixed length
            return dt.getMaxLength();
        } else {
            // return half of MAX length
            long len = (dt.getMaxLength() == Long.MAX_VALUE ? Integer.MAX_VALUE : dt.getMaxLength());
            return len / 2;
        }
    }

    /**
     * The remaining helpers return fixed estimates that do not depend on dt; subclasses may
     * override them.
     */
    protected long getFloatByteSize( PrimitiveDataType dt ) {
        return 8;
    }

    protected long getDecimalByteSize( PrimitiveDataType dt ) {
        return 8;
    }

    protected long getDateByteSize( PrimitiveDataType dt ) {
        return 4;
    }

    protected long getDateTimeByteSize( PrimitiveDataType dt ) {
        return 8;
    }

    protected long getTimeByteSize( PrimitiveDataType dt ) {
        return 4;
    }

    protected long getNullByteSize( PrimitiveDataType dt ) {
        return 0;
    }

    @Override
    public boolean canTransferRows( long rowCount ) {
        throw new UnsupportedOperationException();
    }

    public void setFetchOptions( FetchOptions options ) {
        // Applies only to the calling thread.
        fetchOptions.set( options );
    }

    public void clearFetchOptions() {
        // remove() rather than set(null), so no entry is kept for the thread.
        fetchOptions.remove();
    }

    public FetchOptions getFetchOptions() {
        // Returns null when no options are set on the calling thread.
        return fetchOptions.get();
    }

    @Override
    public DataShipThreshold getThreshold() {
        // The bounds are read from the data source on every call, so a threshold object already
        // handed out sees later changes to its settings.
        return new DataShipThreshold() {

            @Override
            public long getLowerBound() {
                return ds.getLowerBoundForDataShip();
            }

            @Override
            public long getUpperBound() {
                return ds.getUpperBoundForDataShip();
            }
        };
    }

    @Override
    public boolean isDataShipTarget() {
        return ds.supportsDataShipAsTarget();
    }

    @Override
    public SQLExecCostInfo costSqlExec( String sql ) throws SQLException,IafException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ResultSet planInfo( String sql ) throws SQLException,IafException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTempTableContainerPath() {
        return ds.getTempTableContainerPath();
    }

    @Override
    public String getTempTablePrefix(){
        return ds.getDataShipTempTablePrefix();
    }

    @Override
    public boolean isDataShipSource() {
        return ds.supportsDataShipAsSource();
    }

    @Override
    public boolean supportsPreparedStatement() {
        // Defaults to false; subclasses that support prepared statements override this.
        return false;
    }

    @Override
    public TaskExecutorFactory<Value[], Boolean> getTableInsertTaskExecutorFactory(
            Table targetTable, int[] columnIds, RecordDataType recordDt) throws Exception {

        throw new UnsupportedOperationException();
    }

    public String getNativeQuery() {

        // The base connection has no native query and returns null.
        return null;
    }

    public void closeCursor( TableCursor cursor ) {
    
        // Ignores a null cursor and logs close failures without rethrowing, so this can be used on
        // cleanup paths.
        if( cursor != null ) {
            try {
                cursor.close();
            } catch (Exception e) {
                logger.log( "Failed to close the cursor :" + cursor, e);
            }
        }
    }
}
