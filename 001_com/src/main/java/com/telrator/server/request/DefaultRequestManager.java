package com.telrator.server.request;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.IafException;
import com.telrator.cdms.services.parser.Command;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.memory.MemoryManager;
import com.telrator.common.repository.Path;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.common.thread.ThreadPoolErrorListener;
import com.telrator.data.DataType;
import com.telrator.data.Value;
import com.telrator.server.api.BuiltInProcedureRequest;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.cluster.ClusterManager;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.common.thread.ServerCheckingThread;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.qe.QEPreparedStatement;
import com.telrator.server.qe.QESqlRequest;
import com.telrator.server.qe.QueryEngine;
import com.telrator.server.qe.QueryEngineException;
import com.telrator.server.qe.topology.SelectPTree;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.script.ScriptEngine;
import com.telrator.server.services.event.ServerEvents;
import com.telrator.server.session.Session;
import com.telrator.server.xquery.XQueryRequest;
import com.telrator.server.xslt.XSLTRequest;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Appender;

/**
 * Manages the running requests to the server.
 */

@SuppressWarnings("nls")
public class DefaultRequestManager implements RequestManager {

    private static DefaultRequestManager instance;
    private static Logger logger = Logger.getLogger(RequestManager.class);

    private static final String ATTR_TRANSACTION_CACHING = "transactionCached"; //$NON-NLS-1$
    private static final Path ADMIN_PATH = new Path("/services/webservices/system"); //$NON-NLS-1$
    private static final long MIN_MEMORY_FOR_TOP = 2*1024*1024;   // track any requests that use at least 2 Mb
    private static final long MIN_TIME_FOR_TOP = 1;               // track any requests that takes at least 1 ms

    private static ConfigValue turboCv = ConfigValue.get("/server/config/debug/disableAllConnectionSafetyChecks");   //$NON-NLS-1$
    private static ConfigValue topRequestsCv = ConfigValue.get("/server/processing/requests/numTopRequests");         //$NON-NLS-1$
    private static ConfigValue requestPurgeCv = ConfigValue.get("/server/processing/requests/requestPurgePeriod");    //$NON-NLS-1$
    private static ConfigValue requestPurgeMaxCv = ConfigValue.get("/server/processing/requests/maxRequestsTracked"); //$NON-NLS-1$

    private static ConfigValue waitQueueCv = ConfigValue.get("/server/processing/waitQueue/threshold");    //$NON-NLS-1$
    private static ConfigValue throttleSizeCv = ConfigValue.get("/server/processing/waitQueue/minMemory"); //$NON-NLS-1$
    private static ConfigValue gcCv = ConfigValue.get("/server/processing/waitQueue/retryPeriod");         //$NON-NLS-1$

    private static ConfigValue disableThrottling = ConfigValue.get("/server/config/debug/disableRequestThrottling");   //$NON-NLS-1$

    private static ConfigValue inactiveMinutesConfig = ConfigValue.get("/server/event/generation/requests/requestInactiveMinutes"); //$NON-NLS-1$
    private static ConfigValue runMinutesConfig = ConfigValue.get("/server/event/generation/requests/requestRunMinutes");           //$NON-NLS-1$

    // All the currently running requests.
    private static ConcurrentMap<Long, Request> requests =
        new ConcurrentHashMap<Long, Request>();

    // Requests that are waiting for memory to become available.
    private static Queue<Thread> waitingRequests =
        new ConcurrentLinkedQueue<Thread>();

    // Requests that are no long running; oldest first
    private static ArrayBlockingQueue<Request> deadRequests =
        new ArrayBlockingQueue<Request>(requestPurgeMaxCv.getInteger() <= 0 ? 1 : requestPurgeMaxCv.getInteger());

    // Requests scheduled for inactivity and run time checks
    private static final Queue<CheckedRequest> staleRequests = new ConcurrentLinkedQueue<CheckedRequest>();

    private static NavigableSet<Request> topMemoryRequests =
            new ConcurrentSkipListSet<Request>(new Comparator<Request>()
    {
        public int compare(final Request r1, final Request r2) {
            final long m1 = r1.getMemoryInfo().getMaxUsedMemory();
            final long m2 = r2.getMemoryInfo().getMaxUsedMemory();
            return m1 != m2 ? Long.compare(m1, m2) : Long.compare(r1.getRequestId(), r2.getRequestId());
        }
    });
    private static NavigableSet<Request> topTimeRequests =
        new ConcurrentSkipListSet<Request>(new Comparator<Request>()
    {
       public int compare(final Request r1, final Request r2) {
           final long t1 = r1.getEndTime() - r1.getStartTime();
           final long t2 = r2.getEndTime() - r2.getStartTime();
           return t1 != t2 ? Long.compare(t1, t2) : Long.compare(r1.getRequestId(), r2.getRequestId());
       }
    });

    // Total number of bytes that have been received by the server.
    private static AtomicLong bytesIn = new AtomicLong();
    // Total number of bytes that have been sent by the server.
    private static AtomicLong bytesOut = new AtomicLong();

    /**
     * These hold the smallest kept value in each full top set. They start at the minimums so that
     * trivial requests are never tracked.
     */
    private static volatile long topMemoryThreshold = MIN_MEMORY_FOR_TOP;
    private static volatile long topTimeThreshold = MIN_TIME_FOR_TOP;

    private static AtomicInteger numRequests = new AtomicInteger();
    private static AtomicInteger numInternalRequests = new AtomicInteger();

    private static volatile boolean acceptingRequests = true;
    /**
     * Set from thread failure reports and cleared after the suspects are dumped.
     */
    private static volatile boolean hasOutOfMemorySuspects = false;
    private static ThreadPoolErrorListener errorListener = new ErrorListener();

    /**
     * Provider initialization
     */
    public static void init() {
        // The instance must be set before the throttle thread and the error listener run, because
        // both call through it.
        Provider.register(instance = new DefaultRequestManager());

        final Runnable job = new ThrottleQueueThread();
        ThreadPool.runMinimalPriorityJob(job);

        ThreadPool.getInstance().setErrorListener(errorListener);

        // attach the REQUEST appender to the "com" and "org" loggers
        final Appender request = org.apache.log4j.Logger.getLogger("extra").getAppender("REQUEST"); //$NON-NLS-1$ //$NON-NLS-2$
        org.apache.log4j.Logger.getLogger("com").addAppender(request);
        org.apache.log4j.Logger.getLogger("org").addAppender(request);
    }

    /**
     * Creates a SQL request for a Data Source.
     * @param parentRequest If not null, the parent request that we will inherit some statistics from.
     * @param tcontext The transaction context for the request.
     * @param dataSourceId The data source id.
     * @param sqlText The sql text.
     */
    public SqlRequest createSqlRequestWithHooks(final Request parentRequest,
                                         final TransactionContext tcontext,
                                         final int dataSourceId,
                                         final String sqlText) {
        checkLicense(tcontext);
        final HookManager hookManager = HookManager.Provider.getInstance();
        return hookManager.createSqlRequest(parentRequest, 0, tcontext, dataSourceId, sqlText);
    }

    public SqlRequest createSqlRequestWithHooks(final TransactionContext tcontext,
                                         final int dataSourceId,
                                         final String sqlText) {
        return createSqlRequestWithHooks(null, tcontext, dataSourceId, sqlText);
    }

    /**
     * Creates a SQL request through the hook manager with throttling.
     * @param tcontext The transaction context for the request.
     * @param sqlText The sql text.
     */
    public SqlRequest createSqlRequestWithThrottle(final TransactionContext tcontext,
                                         final String sqlText) {
        final HookManager hookManager = HookManager.Provider.getInstance();
        return hookManager.createSqlRequest(Integer.MAX_VALUE, tcontext, Integer.MIN_VALUE, sqlText);
    }

    /**
     * Creates a SQL request for the query engine.
     * @param tcontext the transaction context for the request.
     * @param sqlText the sql text.
     */
    public SqlRequest createSqlRequest(final TransactionContext tcontext,
                                         final String sqlText) {
        return createSqlRequest(null, tcontext, sqlText, false);
    }
    
    /**
     * Creates a SQL request for the query engine.
     * @param parentRequest If not null, the parent request that we will inherit some statistics from.
     * @param tcontext the transaction context for the request.
     * @param sqlText the sql text.
     */
    public SqlRequest createSqlRequest(final Request parentRequest,
                                         final TransactionContext tcontext,
                                         final String sqlText) {
    
        return createSqlRequest(parentRequest, tcontext, sqlText, false);
    }

    /**
     * Creates a SQL request for the query engine.
     * @param parentRequest If not null, the parent request that we will inherit some statistics from.
     * @param tcontext the transaction context for the request.
     * @param sql the sql text.
     * @param deferProcessing if true, defer initialization until first needed.
     */
    @Override
    public SqlRequest createSqlRequest(final Request parentRequest,
                                         final TransactionContext tcontext,
                                         final String sql,
                                         boolean deferProcessing) {
        return createSqlRequest(parentRequest, tcontext, sql, deferProcessing, false);
    }
    
    /**
     * Creates a SQL request for the query engine.
     * @param parentRequest If not null, the parent request that we will inherit some statistics from.
     * @param tcontext the transaction context for the request.
     * @param sql the sql text.
     * @param deferProcessing if true, defer initialization until first needed.
     * @param dependent if true, mark it so if parent request is closed, this request will be closed also.
     */
    public SqlRequest createSqlRequest(final Request parentRequest,
    							final TransactionContext tcontext,
    							final String sql,
    							boolean deferProcessing,
    							boolean dependent) {
        // The dependent link is recorded only for parents that are AbstractRequest instances.
        // Other parent types silently get no link.
        final SqlRequest req = new QESqlRequest(parentRequest, tcontext, Integer.MIN_VALUE, true, sql, deferProcessing);
        this.addRequest(req);
        if (dependent && parentRequest != null && parentRequest instanceof AbstractRequest) {
            ((AbstractRequest)parentRequest).addDependentRequest(req);
        }
        return req;
    }

    /**
     * Creates a SQL request for the query engine.
     * @param parentRequest If not null, the parent request that we will inherit some statistics from.
     * @param tcontext the transaction context for the request.
     * @param cmd the parsed command.
     */
    @Override
    public SqlRequest createSqlRequest(final Request parentRequest,
                                         final TransactionContext tcontext,
                                         final Command cmd) {

        final SqlRequest req = new QESqlRequest(parentRequest, tcontext, Integer.MIN_VALUE, true, cmd);
        this.addRequest(req);
        return req;
    }

    /**
     * Creates a SQL request for the query engine.
     * @param parentRequest If not null, the parent request that we will inherit some statistics from.
     * @param tcontext the transaction context for the request.
     * @param sql the sql text.
     * @param plan the associated SelectPTree
     * @param preparedStatement true if the request is for a prepared statement.
     */
    public SqlRequest createSqlRequest(final Request parentRequest,
                                         final TransactionContext tcontext,
                                         final String sql,
                                         final SelectPTree plan,
                                         final boolean preparedStatement) {

        final SqlRequest req = new QESqlRequest(parentRequest, tcontext, Integer.MIN_VALUE, true, sql, plan, preparedStatement);
        this.addRequest(req);
        return req;
    }

    /**
     * Creates a SQL request for the query engine.
     * @param tcontext the transaction context for the request.
     * @param isInternal true if the request is internally generated
     * @param sqlText the sql text.
     */
    public SqlRequest createSqlRequestInternal(final TransactionContext tcontext,
                                         final int guaranteedConnId,
                                         final boolean isInternal,
                                         final String sqlText) {
        return createSqlRequestInternal(null, tcontext, guaranteedConnId, isInternal, sqlText);
    }

    /**
     * Creates a SQL request for the query engine.
     * @param parentRequst If not null, the parent request that we will inherit some statistics from.
     * @param tcontext the transaction context for the request.
     * @param isInternal true if the request is internally generated
     * @param sqlText the sql text.
     */
    public SqlRequest createSqlRequestInternal(final Request parentRequst,
                                         final TransactionContext tcontext,
                                         final int guaranteedConnId,
                                         final boolean isInternal,
                                         final String sqlText) {

        final SqlRequest req = new QESqlRequest(parentRequst, tcontext, guaranteedConnId, isInternal, sqlText, false);
        this.addRequest(req);
        return req;
    }

    @Override
    public QEPreparedStatement prepareStatement(final TransactionContext tcontext,
                                         Integer guaranteedConnId,
                                         final String sql,
                                         final DataType[] psTypes) {
        QEPreparedStatement qeps = null;
        long txnId = tcontext.getId();

        try {
            TransactionLogger.executeSql(tcontext, sql);

            // -1 is normalized to null before the query engine is called.
            if (guaranteedConnId != null && guaranteedConnId == -1) {
                guaranteedConnId = null;
            }

            qeps = QueryEngine.getInstance().prepareStatement(tcontext, sql, guaranteedConnId, psTypes);
            ServerEvents.logPreparedStatementSuccess(-1, txnId, sql, tcontext.getSession().getId());
        } catch (QueryEngineException qee) {
            ServerEvents.logPreparedStatementFail(-1, txnId, sql, qee, tcontext.getSession().getId());
            throw qee;
        } catch (Exception e) {
            ServerEvents.logPreparedStatementFail(-1, txnId, sql, e, tcontext.getSession().getId());
            CompositeRuntimeException.rethrow(e);
        }

        return qeps;
    }

    @Override
    public SqlRequest createPreparedSqlRequest(Request parentRequest,
                                         final TransactionContext tcontext,
                                         final QEPreparedStatement preparedStatement,
                                         final Value[] values) {
        checkLicense(tcontext);
        final SqlRequest req = new QESqlRequest(parentRequest, tcontext, Integer.MIN_VALUE, false, preparedStatement, values);
        this.addRequest(req);
        // Only the inner query engine request is registered with the manager. The hook wrapper
        // returned to the caller is not registered.
        return new HookSqlRequest(req, null, Integer.MIN_VALUE, req.getSourceCode());
    }

    @Override
    public SqlRequest createPreparedSqlRequest(final TransactionContext tcontext,
                                         final QEPreparedStatement preparedStatement,
                                         final Value[] values) {
        return createPreparedSqlRequest(null, tcontext, preparedStatement, values);
    }

    public ProcedureRequest createProcedureRequestWithHooks(final TransactionContext tcontext,
                                            final int dataSourceId,
                                            final Path procedurePath) {
        return createProcedureRequestWithHooks(null, tcontext, dataSourceId, procedurePath);
    }
    /**
     * Creates a procedure request for a Data Source.
     * @param parentRequest If not null, the parent request that we will inherit some statistics from.
     * @param tcontext The transaction context for the request.
     * @param dataSourceId The data source id.
     * @param procedurePath The procedure path.
     */
    public ProcedureRequest createProcedureRequestWithHooks(final Request parentRequest,
                                            final TransactionContext tcontext,
                                            final int dataSourceId,
                                            final Path procedurePath)
    {
        // Procedures under the admin web services path skip the license check.
        if (! isAdminApiPath(procedurePath)) {
            checkLicense(tcontext);
        }
        final HookManager hookManager = HookManager.Provider.getInstance();
        return hookManager.createProcedureRequest(parentRequest, 0, tcontext, dataSourceId, procedurePath);
    }
    
    /**
     * Creates a procedure request through the hook manager with throttling.
     * @param tcontext The transaction context for the request.
     * @param procedurePath The procedure path.
     */
    public ProcedureRequest createProcedureRequestWithThrottle(final TransactionContext tcontext,
                                            final Path procedurePath)
    {
        // No license check is made on this path.
        final HookManager hookManager = HookManager.Provider.getInstance();
        return hookManager.createProcedureRequest(Integer.MAX_VALUE, tcontext, Integer.MIN_VALUE, procedurePath);
    }


    /**
     * Creates a procedure request
     * @param tcontext
     * @param procedurePath
     * @return procedure request
     */
    public ProcedureRequest createProcedureRequest(final TransactionContext tcontext,
                                                   final Path procedurePath) {
        return createProcedureRequest(null, tcontext, procedurePath);
    }

    /**
     * Creates a procedure request
     * @param parentRequest
     * @param tcontext
     * @param procedurePath
     * @return procedure request
     */
    public ProcedureRequest createProcedureRequest(final Request parentRequest,
                                                   final TransactionContext tcontext,
                                                   final Path procedurePath) {

        return createProcedureRequestInternal(parentRequest, tcontext, true, procedurePath);
    }


    public ProcedureRequest createProcedureRequestNoAuthCheck(Request parentRequest,
                                                              TransactionContext tcontext,
                                                              int guaranteedConnectionId,
                                                              Path procPath,
                                                              Procedure proc) {

        // Note: the caller of this method MUST have checked for authorization already
        ProcedureRequest req = checkTransactionCachedProcedureRequest(parentRequest, tcontext, guaranteedConnectionId, true, procPath, proc);
        if (req == null) {
            req = checkCachedProcedureRequest(parentRequest, tcontext, guaranteedConnectionId, true, procPath, proc);
            if (req != null) {
                this.addRequest(req);
            }
        }
        if (req == null) {
            req = this.createProcedureRequestNoAuthCheckInternal(parentRequest, tcontext, guaranteedConnectionId, true, procPath, proc);
        }
        return req;
    }

    /**
     * Creates a procedure request, looking up the procedure in the repository
     * @param parentRequest
     * @param tcontext
     * @param isInternal
     * @param procPath
     * @return procedure request
     */
    public ProcedureRequest createProcedureRequestInternal(Request parentRequest,
                                                           TransactionContext tcontext,
                                                           boolean isInternal,
                                                           Path procPath) {

        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        Procedure proc = null;
        try {
            // The path is copied before the lookup, and a procedure that cannot be found raises an
            // error naming the path.
            proc = (Procedure) repoConn.getResource(new Path(procPath), (short) 3,
                    false, 4, -1, -1);
        } catch (Exception ex) {
            CompositeRuntimeException.rethrow(ex);
        }
        if (proc == null) {
            throw new CompositeRuntimeException("txn", 1920030, new Object[] { procPath });
        }

        ProcedureRequest req = checkTransactionCachedProcedureRequest(parentRequest, tcontext, Integer.MIN_VALUE, isInternal, procPath, proc);
        if (req == null) {
            // now check to see if caching is enabled
            req = checkCachedProcedureRequest(parentRequest, tcontext, Integer.MIN_VALUE, isInternal, procPath, proc);
            if (req != null) {
                this.addRequest(req);
            }
        }

        if (req == null) {
            req = createProcedureRequestNoAuthCheckInternal(parentRequest, tcontext, Integer.MIN_VALUE, isInternal, procPath, proc);
        }

        return req;
    }

    /**
     * Creates a procedure request without transaction caching, looking up the procedure in the repository
     * @param parentRequest
     * @param tcontext
     * @param guaranteedDataSourceId
     * @param isInternal
     * @param procPath
     * @return procedure request
     */
    public ProcedureRequest createProcedureRequestNoTransactionCacheInternal(Request parentRequest,
                                                           TransactionContext tcontext,
                                                           int guaranteedDataSourceId,
                                                           boolean isInternal,
                                                           Path procPath) {
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        Procedure proc = null;
        try {
            proc = (Procedure) repoConn.getResource(new Path(procPath), (short) 3,
                    false, 4, -1, -1);
        } catch (Exception ex) {
            CompositeRuntimeException.rethrow(ex);
        }
        if (proc == null) {
            throw new CompositeRuntimeException("txn", 1920030, new Object[] { procPath });
        }

        // The transaction cache check is skipped here, so only result caching or a fresh request
        // applies.
        ProcedureRequest req = checkCachedProcedureRequest(parentRequest, tcontext, guaranteedDataSourceId, isInternal, procPath, proc);
        if (req != null) {
            this.addRequest(req);
        }

        if (req == null) {
            req = createProcedureRequestNoAuthCheckInternal(parentRequest, tcontext, guaranteedDataSourceId, isInternal, procPath, proc);
        }

        return req;
    }

    ProcedureRequest checkTransactionCachedProcedureRequest(Request parentRequest,
                                                            TransactionContext tcontext,
                                                            int dataSourceId,
                                                            boolean isInternal,
                                                            Path procPath,
                                                            Procedure proc)
    {
        // Only the exact string "true" enables transaction caching. Any other value, including
        // null, makes the caller fall through by returning null.
        Object obj = proc.getAttribute(ATTR_TRANSACTION_CACHING);
        if ("true".equals(obj)) { //$NON-NLS-1$
            ProcedureRequest req = new TransactionCachedProcedureRequest(parentRequest, tcontext, dataSourceId, isInternal, procPath, proc);
            this.addRequest(req);
            return req;
        }

        return null;
    }

    ProcedureRequest checkCachedProcedureRequest(Request parentRequest,
                                                 TransactionContext tcontext,
                                                 int dataSourceId,
                                                 boolean isInternal,
                                                 Path procPath,
                                                 Procedure proc)
    {

        // Returns a new, unregistered request. The caller decides whether to register it.
        if (CacheApi.isCacheEnabled(proc)) {
            return new CachedProcedureRequest(parentRequest, tcontext, dataSourceId, isInternal, procPath, proc);
        }

        return null;
    }

    /**
     * Creates a procedure request for the given procedure, based on its sub type
     * @param parentRequest
     * @param tcontext
     * @param guaranteedConnectionId
     * @param isInternal
     * @param procPath
     * @param proc
     * @return procedure request
     */
    public ProcedureRequest createProcedureRequestNoAuthCheckInternal(Request parentRequest,
                                                                      TransactionContext tcontext,
                                                                      int guaranteedConnectionId,
                                                                      boolean isInternal,
                                                                      Path procPath,
                                                                      Procedure proc)
    {
        ProcedureRequest req = null;
        // Each sub type maps to one request class. Any type not listed throws
        // IllegalStateException before anything is registered.
        switch (proc.getSubType()) {
            // procedures called through their data source connection
            case -303:
            case -114:
            case -110:
            {
                try {
                    // An existing connection in the transaction is reused. Only when none exists
                    // is one obtained from the data source.
                    DataSourceConnection connection = tcontext.getConnection(proc.getDatasourceId());
                    if (connection == null)
                    {
                        DataSource datasource = tcontext.getDataSource(proc.getDatasourceId());
                        connection = datasource.getDataSourceConnection(tcontext);
                    }
                    req = connection.call(parentRequest, tcontext, guaranteedConnectionId, isInternal, procPath, proc);
                }
                catch (IafException ex) {
                    CompositeRuntimeException.rethrow(ex);
                }
                catch (DataSourceException ex) {
                    CompositeRuntimeException.rethrow(ex);
                }
            }
                break;
            case -132:
                req = new XSLTRequest(parentRequest, tcontext, guaranteedConnectionId, isInternal, procPath, proc);
                break;
            case -131:
                req = new XQueryRequest(parentRequest, tcontext, guaranteedConnectionId, isInternal, procPath, proc);
                break;
            case -127:
                req = new XQueryTransformRequest(parentRequest, tcontext, guaranteedConnectionId, isInternal, procPath, proc);
                break;
            case -126:
                req = new UniversalTransformRequest(parentRequest, tcontext, guaranteedConnectionId, isInternal, procPath, proc);
                break;
            case -119:
                req = new BuiltInProcedureRequest(parentRequest, tcontext, guaranteedConnectionId, isInternal, procPath, proc);
                break;
            case -118:
            case -117:
            case -116:
                req = new TransformRequest(parentRequest, tcontext, guaranteedConnectionId, isInternal, procPath, proc);
                break;
            case -115:
                req = ScriptEngine.getInstance().getProcedureRequest(parentRequest, tcontext, guaranteedConnectionId, isInternal, procPath, proc);
                break;
            case -111:
                req = new ExternalSqlRequest(parentRequest, tcontext, guaranteedConnectionId, isInternal, procPath, proc);
                break;
            default:
                throw new IllegalStateException("Unsupported procedure type");
        }

        // Add it to our internal list of running requests
        this.addRequest(req);

        return req;
    }

    @Override
    public ProcedureRequest createAnonymousSqlScriptRequest(final TransactionContext tcontext,
                                                            final String sqlScriptText,
                                                            String name) {
        return createAnonymousSqlScriptRequest(null, tcontext, sqlScriptText, name);
    }

    @Override
    public ProcedureRequest createAnonymousSqlScriptRequest(final Request parentRequest,
                                                            final TransactionContext tcontext,
                                                            final String sqlScriptText,
                                                            String name) {
        checkLicense(tcontext);
        // This is a special case- the procedurePath is null and the content is a string.
        ProcedureRequest req = ScriptEngine.getInstance().getAnonymousRequest(parentRequest, tcontext, false, sqlScriptText, name);

        // Add it to our internal list of running requests
        this.addRequest(req);

        return req;
    }


    public ProcedureRequest createAnonymousExternalSqlRequest(final TransactionContext tcontext,
                                                            final Path dataSourcePath,
                                                            final String sqlText) {
        throw new UnsupportedOperationException();
    }

    /***************************************************************************
     * Private methods
     **************************************************************************/

    /**
     * Add the request to the active list.
     * @param req the request to add.
     */
    private void addRequest(final Request req) {
        // With the safety-check debug flag set, requests are not tracked, counted or recorded at
        // all. closeRequest skips them the same way.
        if (turboCv.getBoolean()) return;

        // Any failure while registering closes the request instead of propagating. The caller
        // still receives the request object.
        try {
            // If OutOfMemoryErrors have been seen, a flag is set, and dump the information out.
            if (hasOutOfMemorySuspects) {
                this.dumpSuspects();
            }

            // This is checked after the suspect dump so that pending out-of-memory information is
            // written even during shutdown.
            if(!acceptingRequests) {
                throw new IllegalStateException("Cannot start new requests because the server is shutting down.");
            }

            requests.put(req.getRequestId(), req);
            trackStaleRequest(req);
            numRequests.incrementAndGet();
            req.getSession().incrementRequestCount();
            req.getTransactionContext().addRequest(req);
            if (req.isInternal()) {
                numInternalRequests.incrementAndGet();
            }

            Logger.addRequestTL(req.getRequestId());
        } catch (RuntimeException ex) {
            req.close(Request.REQUEST_STATUS_TERMINATED);
        }
    }

    /**
     * Gets the number of requests that have been started on the server.
     * @return the number of requests.
     */
    @Override
    public int getNumRequestsSinceServerStart() {
        return numRequests.get();
    }

    /**
     * Gets the number of internal requests since the server started.
     * @return the number of internal requests since the server started.
     */
    @Override
    public int getNumInternalRequestsSinceServerStart() {
        return numInternalRequests.get();
    }

    @Override
    public int getNumActiveRequests() {
        return requests.size();
    }

    /**
     * Return the number of requests that are currently associated with this session id.
     * This is useful in determining whether a session can be closed. 
     * @param sessionId
     * @return number of requests
     */
    public int getNumActiveRequestsBySession(long sessionId) {
        // A linear scan of all active requests. The result can change as soon as it is returned.
        int count = 0;
        for (Request request : requests.values()) {
            if (request.getSession().getId() == sessionId) {
                count++;
            }
        }
        return count;
    }

    /**
     * Return the number of requests that are currently running for this user.
     * This is useful in determining whether a user can be deleted or logged out.
     * @param userId
     * @return number of requests
     */
    public int getNumActiveRequestsByUser(int userId) {
        int count = 0;
        for (Request request : requests.values()) {
            if (request.getSession().getUserId() == userId) {
        	    count++;
        	}
        }
        return count;
    }

    /**
     * Gets all the requests that the request manager knows about. Returns both
     * active or recently completed requests.
     * @return all the active and completed requests that the request manager knows about.
     */
    @Override
    public List<Request> getAllRequests() {
        // A snapshot of active and dead requests. A request closing concurrently may appear in
        // both lists or in neither.
        List<Request> r = new ArrayList<Request>(requests.size() + deadRequests.size());
        r.addAll(requests.values());
        r.addAll(deadRequests);
        return r;
    }

    /**
     * Gets the currently active requests. These are requests that have not been closed.
     * @return a copy of the list of the currently active requests.
     */
    @Override
    public List<Request> getActiveRequests() {
        final List<Request> out = new ArrayList<Request>();
        out.addAll(requests.values());
        return out;
    }

    @Override
    public List<Request> getActiveRequestsBySession(Session session) {
        List<Request> list = new ArrayList<Request>();
        for (Request request : requests.values()) {
        	// Sessions are matched by object identity here, whereas the count methods compare
        	// session ids.
        	if (request.getSession() == session) {
        		list.add(request);
        	}
        }
        return list;
    }

    /**
     * Gets the requests that have been most recently completed.
     * @return the most recently completed requests.
     */
    @Override
    public List<Request> getRecentRequests() {
        if (deadRequests.isEmpty()) return Collections.<Request>emptyList();

        // Expired entries are purged before copying, so callers never see requests older than the
        // purge window.
        this.purgeOldDeadRequests();

        final List<Request> out = new ArrayList<Request>();
        out.addAll(deadRequests);
        return out;
    }

    @Override
    public List<Request> getTopMemoryRequests() {
        // With numTop set to 0 nothing is tracked, so an empty list is returned.
        if (topRequestsCv.getInteger() == 0) return Collections.<Request>emptyList();
        final List<Request> list = new ArrayList<Request>();
        list.addAll(topMemoryRequests);
        // The sets are ascending, so the list is reversed to put the largest first.
        Collections.reverse(list);
        return list;
    }

    @Override
    public List<Request> getTopTimeRequests() {
        if (topRequestsCv.getInteger() == 0) return Collections.<Request>emptyList();
        final List<Request> list = new ArrayList<Request>();
        list.addAll(topTimeRequests);
        Collections.reverse(list);
        return list;
    }

    @Override
    public Request getRecentRequest(long reqId) {
        Request ret = requests.get(reqId);
        if (ret != null) return ret;

        // Search order is active requests, then the top lists (only when tracked), then recently
        // dead requests. Returns null if the id is found nowhere.
        if ( topRequestsCv.getInteger() != 0) {
            for (Request request : topMemoryRequests) {
                if (request.getRequestId() == reqId) {
                    return request;
                }
            }
            for (Request request : topTimeRequests) {
                if (request.getRequestId() == reqId) {
                    return request;
                }
            }
        }

        for (Request request : deadRequests) {
            if (request.getRequestId() == reqId) {
                return request;
            }
        }

        return null;
    }



    /**
     * Clears out all the recent requests.
     */
    @Override
    public void purgeAllDeadRequests() {
        if (topRequestsCv.getInteger() != 0) {
            topMemoryRequests.clear();
            topTimeRequests.clear();
        }
        deadRequests.clear();
        // Thresholds go back to their minimums so that the emptied top sets can fill again.
        topMemoryThreshold = MIN_MEMORY_FOR_TOP;
        topTimeThreshold = MIN_TIME_FOR_TOP;
    }

    /**
     * Removes dead requests that ended before the purge window. The scan stops at the first one
     * inside the window because the queue is ordered oldest first.
     */
    private void purgeOldDeadRequests() {
        if (deadRequests.isEmpty()) return;

        // requestPurgePeriod is in minutes. For example, 10 gives 600,000 ms, so requests that
        // ended more than ten minutes ago are removed.
        final long deadPurgeInterval = requestPurgeCv.getInteger() * 60000; // minutes converted to millis
        final long trimTime = System.currentTimeMillis() - deadPurgeInterval;
        Iterator<Request> iter = deadRequests.iterator();
        while (iter.hasNext()) {
            final Request request = iter.next();
            if (request.getEndTime() >= trimTime)
                break;
            iter.remove();
        }
    }

    /**
     * Gets the number of requests that are currently waiting
     * for more memory to become available.
     * @return the number of requests that are currently waiting for more memory to become available.
     */
    @Override
    public int getNumWaitingRequests() {
        // ConcurrentLinkedQueue.size() walks the whole queue, so the cost grows with the number of
        // waiters.
        return waitingRequests.size();
    }

    /**
     *Gets the threads that are currently waiting for more memory to become available.
     * @return a copy of the list of the threads that are currently waiting for more memory to become available.
     */
    @Override
    public List<Thread> getWaitingRequests() {
        final List<Thread> out = new ArrayList<Thread>();
        out.addAll(waitingRequests);
        return out;
    }

    /**
     * Gets the number of waiting requests at which wait queue threshold events are logged.
     * @return the configured wait queue threshold.
     */
    @Override
    public int getWaitQueueThreshold() {
        return waitQueueCv.getInteger();
    }

    /**
     * Gets the total number of bytes that the server has
     * received from all clients.
     * @return the total number of bytes the server has received from the clients
     */
    @Override
    public long getBytesIn() {
        return bytesIn.get();
    }

    /**
     * Increment the number of bytes received by the server.
     * @param numBytes
     */
    @Override
    public void incrementBytesIn(long numBytes) {
        bytesIn.addAndGet(numBytes);
    }

    /**
     * Gets the total number of bytes that the server has
     * sent to all clients.
     * @return the total number of bytes the server has sent to the clients
     */
    @Override
    public long getBytesOut() {
        return bytesOut.get();
    }

    /**
     * Increment the number of bytes sent by the server.
     * @param numBytes
     */
    @Override
    public void incrementBytesOut(long numBytes) {
        bytesOut.addAndGet(numBytes);
    }

    @Override
    public boolean isShutdown() {
        return !acceptingRequests;
    }

    @Override
    public void stopProcessingRequests() {
        // The flag is cleared first so that addRequest rejects new requests while the existing
        // ones are being closed. The outer loop repeats until the map is empty, catching requests
        // added concurrently.
        acceptingRequests = false;
        while (!requests.isEmpty()) {
            for (Request request : requests.values()) {
                this.closeRequest(request);
            }
        }
    }

    @Override
    public void closeRequest(final Request request) {
        if (turboCv.getBoolean()) return;

        // If OutOfMemoryErrors have been seen, a flag is set, and dump the information out.
        if (hasOutOfMemorySuspects) {
            this.dumpSuspects();
        }

        // If we couldn't remove it from the map, someone else already did.
        if (requests.remove(request.getRequestId())!= null) {
            final DeadRequest dead = request.generateDeadRequest();

            if (requestPurgeMaxCv.getInteger() > 0) {
                // numRequests counts requests started, not closed, so purging happens on those
                // closes where the start counter is a multiple of 20.
                if (numRequests.get() % 20 == 0) {
                    this.purgeOldDeadRequests();
                }
                // make sure the dead requests collection does not exceed the max number of requests to track 
                while (!deadRequests.offer(dead)) {
                    deadRequests.poll();
                } 
            }
            
            this.addToTopRequests(dead);
            // A closed request may have released memory, so a throttled thread gets a chance to
            // proceed.
            this.notifyWaiter();
        }

        request.getTransactionContext().closeRequest(request);
        
        // Listeners are told about every close, including one where the request had already been
        // removed from the map.
        fireRequestRemoved(request.getRequestId());
        
        Logger.clearRequestTL(request.getRequestId());
    }

    /**
     * Keeps the numTop largest requests by peak memory and by duration. Both sets are ascending,
     * so first() is the smallest kept entry and pollFirst() drops it.
     */
    private void addToTopRequests(final Request request) {
        int numTop = topRequestsCv.getInteger();
        if (numTop == 0) return;

        long usedMemory = request.getMemoryInfo().getMaxUsedMemory();
        // Before the set is full, every request is admitted. After that, only requests above the
        // current smallest kept value are admitted.
        if (usedMemory > topMemoryThreshold || topMemoryRequests.size() < numTop) {
            topMemoryRequests.add(request);
        }
        while (topMemoryRequests.size() > numTop) {
            topMemoryRequests.pollFirst();
            // Once the set is trimmed back to numTop, the threshold becomes the smallest kept
            // value. For example, with numTop 3 and kept values 5, 8 and 9 MB, the next request
            // must exceed 5 MB.
            if (topMemoryRequests.size() == numTop) {
                final Request r = topMemoryRequests.first();
                topMemoryThreshold = r.getMemoryInfo().getMaxUsedMemory();
                break;
            }
        }

        // Duration is end time minus start time in milliseconds. The dead request is passed here,
        // so its end time has already been set.
        final long duration = request.getEndTime() - request.getStartTime();
        if (duration > topTimeThreshold || topTimeRequests.size() < numTop) {
            topTimeRequests.add(request);
        }
        while (topTimeRequests.size() > numTop) {
            topTimeRequests.pollFirst();
            if (topTimeRequests.size() == numTop) {
                final Request r = topTimeRequests.first();
                topTimeThreshold = r.getEndTime() - r.getStartTime();
                break;
            }
        }
    }

    /**
     * Prints the requests that were possibly running when an Out Of Memory Error occurred.
     */
    @Override
    public void dumpSuspects() {
    	logger.log("Dumping out of memory suspect requests"); //$NON-NLS-1$
        for (Request r : requests.values()) {
        	if (r.isOutOfMemorySuspect()) {
	            try {
	            	if (r instanceof SqlRequest) {
	            		System.out.println("Suspect Request #" + r.getRequestId() + 
	            							", user=" + r.getSession().getUserName() +  //$NON-NLS-1$
	            							", text=" + r.getSourceCode());  //$NON-NLS-1$
	            	} else if (r instanceof ProcedureRequest) {
	            		System.out.println("Suspect Request #" + r.getRequestId() + 
	            							", user=" + r.getSession().getUserName() +  //$NON-NLS-1$
		            						", path=" + ((ProcedureRequest)r).getProcedurePath() + //$NON-NLS-1$
		            						", text=" + r.getSourceCode());  //$NON-NLS-1$
	            	} else {
	            		System.out.println("Suspect Request #" + r.getRequestId() + 
	            							", user=" + r.getSession().getUserName() + //$NON-NLS-1$
	            							", text=" + r.getSourceCode());  //$NON-NLS-1$
	            	}
	            } catch (Throwable t) {
	            	System.out.println("Error printing suspect request"); //$NON-NLS-1$
	            	t.printStackTrace();
	            }        
            }
        }
        // Cleared after one dump, so suspects are printed once per reported out-of-memory error.
        hasOutOfMemorySuspects = false;
    }

    /**
     * Prints out the current status of the mamanger.
     * For debug purposes only.
     */
    @Override
    public void dump() {
        System.out.println("ACTIVE REQUESTS: " + requests.size()); //$NON-NLS-1$
        for (final Request r : requests.values()) {
            System.out.println("  " + r); //$NON-NLS-1$
        }
        System.out.println("WAITING REQUESTS: " + waitingRequests.size()); //$NON-NLS-1$
        for (final Thread t : waitingRequests) {
            System.out.println("  " + t); //$NON-NLS-1$
        }
        System.out.println("RECENT REQUESTS: " + deadRequests.size()); //$NON-NLS-1$
        for (final Request r : deadRequests) {
            System.out.println("  " + r); //$NON-NLS-1$
        }
    }

    @Override
    public long throttle(long eventId, long requestId, long txnId, long sessionId) {
        // When throttling is disabled, the event id is returned unchanged and the caller never
        // blocks.
        if (disableThrottling.getBoolean()) {
            return eventId;
        }

        try {
            return waitUntilMemoryIsAvailable(eventId, requestId, txnId, sessionId);
        } catch (InterruptedException ie) {
            // An interruption while waiting is rethrown as a runtime exception.
            CompositeRuntimeException.rethrow(ie);
        }
        return -1;
    }

    /**
     * Blocks the calling thread until both heap and managed memory are above their reserves. A
     * thread that arrives while others are already waiting always queues behind them, even if
     * memory is free, so it cannot overtake them. The event id returned replaces the caller's one
     * once a wait event has been logged.
     */
    private long waitUntilMemoryIsAvailable(long eventId, long requestId, long txnId, long sessionId) throws InterruptedException {
        long newEventId = eventId;
        Thread curThread = Thread.currentThread();
        int numWaiters = waitingRequests.size();

        // If we can fit this request, do it.
        if (numWaiters == 0 && hasEnoughJavaMemory() && hasEnoughManagedMemory()) {
            return newEventId;
        }

        if (numWaiters > 0) {
            // just try to free somebody up, let this guy wait a bit
            this.notifyWaiter();
        }

        newEventId = ServerEvents.logRequestWait(newEventId, requestId, txnId, sessionId);
        waitingRequests.add(curThread);
        numWaiters++;

        // if we are passing the threshold, then log that this is happening
        if (numWaiters == this.getWaitQueueThreshold()) {
            ServerEvents.logWaitQueueThresholdPass(-1, requestId, txnId, sessionId);
        }

        // Each waiter waits on the monitor of its own Thread object, and notifyWaiter notifies
        // that same object. The loop re-checks memory after every wake-up, so a spurious or early
        // notify only leads to another wait.
        try {
            do {
                if (logger.isDebug()) {
                    logger.debug(curThread.getName() + ": WAITING... waiters: " + waitingRequests.size());
                }
                try {
                    synchronized (curThread) {
                        curThread.wait();
                    }
                } catch (InterruptedException e) {
                    if (logger.isDebug()) {
                        logger.debug(curThread.getName() + ": INTERRUPTED... waiters: " + waitingRequests.size());
                    }
                    throw e;
                }
            } while (!hasEnoughJavaMemory() || !hasEnoughManagedMemory());
        } finally {
            waitingRequests.remove(curThread);
            numWaiters--;
            // if we are losing the threshold, then log that this is happening
            if (numWaiters == this.getWaitQueueThreshold()-1) {
                ServerEvents.logWaitQueueThresholdReset(-1, requestId, txnId, sessionId);
            }
        }

        if (logger.isDebug()) {
            logger.debug(curThread.getName() + ": FREED... waiters: " + waitingRequests.size());
        }
        return newEventId;
    }

    /**
     * Wakes at most one waiter, the head of the queue, and only when memory looks sufficient. The
     * woken thread decides for itself whether it may proceed. Called on every request close and
     * periodically by ThrottleQueueThread.
     */
    private void notifyWaiter() {
        if (waitingRequests.isEmpty()) {
            return;
        }

        // If managed memory is short, a GC cannot help, so no collection is attempted.
        if (!hasEnoughManagedMemory()) {
            return;
        }

        if (!hasEnoughJavaMemory()) {
            doGc(); // this is an expensive operation- only run it every so often.
        }

        if (hasEnoughJavaMemory()) {
            // Instead of removing the request, just peek, notify it, and see if it is woken up.
            // The woken thread checks the available memory again itself.
            final Thread o = waitingRequests.peek();
            if (o != null) {
                synchronized (o) {
                    o.notify();
                }
            }
        }
    }

    /**
     * Checks to see if there is enough memory currently available without
     * having to do a gc. If there isn't, then maybe we need to put this
     * thread on wait.
     * @return true if there is enough memory, false otherwise.
     */
    private boolean hasEnoughJavaMemory() {
        Runtime rt = Runtime.getRuntime();
        // Free heap includes the part not yet committed. For example, max 4096 MB, total 3000 MB
        // and free 500 MB gives 1596 MB that can still be allocated.
        long freeMemory = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
        // minMemory is in units of 1,000,000 bytes, so a value of 200 requires 200,000,000 free
        // bytes. The long literal keeps the product from overflowing int.
        long memSizeMb = throttleSizeCv.getInteger() * 1000000L;
        if (freeMemory < memSizeMb) {
            if (logger.isDebug()) {
                logger.debug("free memory is " + freeMemory);
            }
            return false;
        }
        return true;
    }

    /**
     * Checks to see if the memory manager has enough free managed memory left.
     * @return true if there is enough managed memory, false otherwise.
     */
    private boolean hasEnoughManagedMemory() {
        long freeMemory = MemoryManager.getAvailableMemory() - MemoryManager.getUsedMemory();
        // The managed-memory reserve is fixed at 4,000,000 bytes and cannot be configured.
        if (freeMemory < 4000000L) {
            if (logger.isDebug()) {
                logger.debug("free managed memory is " + freeMemory);
            }
            return false;
        }
        return true;

    }


    public long getThrottleValue() {
        // This is the heap size above which throttling starts: the maximum heap minus the
        // configured minMemory reserve.
        return (Runtime.getRuntime().maxMemory() - (throttleSizeCv.getInteger() * 1000000L));
    }

    /***************************************************************************
     * Private/protected classes
     **************************************************************************/

    /**
     * Periodically wakes up a request waiting for memory.
     */

    static class ThrottleQueueThread extends CompositeRunnable {
        ThrottleQueueThread() {
            super("Throttle Queue Watcher"); //$NON-NLS-1$
        }

        /**
         * The period is reread on every pass, so config changes take effect without a restart.
         * Throwable is caught so that one failure never ends the watcher loop.
         */
        public void run() {
            while (true) {
                int retryPeriodMs = gcCv.getInteger() * 1000;
                try {
                    Thread.sleep(retryPeriodMs);
                    instance.notifyWaiter();
                } catch (Throwable e) {
                    logger.log(e);
                }
            }
        }
    }

    static long lastGcTime = 0;

    /**
     * Rate-limits explicit collections to at most one per retryPeriod seconds. It returns true
     * only when a GC actually ran in this call.
     */
    private static boolean doGc() {
        int gcPeriodMs = gcCv.getInteger() * 1000;
        long curTime = System.currentTimeMillis();
        if (curTime - lastGcTime > gcPeriodMs) {
            System.gc();
            logger.info("Performing GC because there is not enough Java memory to start a request.  GC took " + (System.currentTimeMillis() - curTime) + " ms.");
            lastGcTime = curTime;
            return true;
        } else {
            return false;
        }
    }

    private static void checkLicense(final TransactionContext tcontext) {

        try {

            final LicenseManager lm = LicenseManager.Provider.getInstance();
            lm.checkServerLicense();
            final Session session = tcontext.getSession();
            // Only the listed client types need a valid per-session license token. Every type
            // needs the server license.
            switch (session.getClientType()) {
                case 0:
                case 1:
                case 2:
                case 6:
                case 7:
                    lm.checkServerLicenseToken(session.getLicenseToken());
            }

            final ClusterManager clusterManager = tcontext.getModuleManager().getClusterManager();

            final ServerNode serverNode = clusterManager.getServerNode();
            // The cluster check applies only when this server is part of a cluster node.
            if (serverNode != null) {
                serverNode.checkValidCluster();
            }
        } catch (Exception e) {
            // Any license or cluster failure is rethrown, stopping creation of the request.
            CompositeRuntimeException.rethrow(e);
        }
    }

    private static boolean isAdminApiPath(Path p) {
        return p.startsWith(ADMIN_PATH);
    }

    @Override
    public void reportThreadFailure(String msg, Throwable t) {
        // Walks the whole cause chain, so an OutOfMemoryError wrapped in another exception is
        // still detected. Every request running at that moment is marked as a suspect.
        Throwable currentThrowable = t;
        while (currentThrowable != null) {
            if (currentThrowable instanceof OutOfMemoryError) {
                // The next addRequest or closeRequest sees this flag and dumps the suspects once.
                hasOutOfMemorySuspects = true;
                for (Request r : requests.values()) {
                    r.setOutOfMemorySuspect(true);
                }
                System.out.print("** Out of memory reported: ");
                System.out.println(msg);
            }
            currentThrowable = currentThrowable.getCause();
        }
    }

    @Override
    public ThreadPoolErrorListener getErrorListener() {
        return errorListener;
    }

    static class ErrorListener implements ThreadPoolErrorListener {
        @Override
        public void reportThreadPoolError(Throwable t) {
            // Pool errors are routed into the same out-of-memory suspect handling as thread
            // failures.
            instance.reportThreadFailure("Thread pool reported error ", t);
        }
    }

    // registers a listener that is told when a request has been removed
    @Override
    public void addRequestListener(RequestListener r) {
        // The listener list is created on first registration. fireRequestRemoved does nothing
        // until then.
        if (requestListeners == null) {
            requestListeners = new ArrayList<RequestListener>();
        }
        requestListeners.add(r);
    }
    
    /*
     * notify the listeners that a request has been removed.
     */
    private static java.util.List<RequestListener> requestListeners;
    private static void fireRequestRemoved(long requestId) {
        if (requestListeners == null) return;
        for (RequestListener r : requestListeners) {
            r.requestRemoved(requestId);
        }
    }


    /**
     * A scheduled check that fires at checkTime. A true result from checkedAndGoodToRemove removes
     * it from the queue.
     */
    public static abstract class CheckedRequest {
        public long requestId;
        public long eventId;
        public String sql;
        public long checkTime;

        boolean isInternal;
        long txnId;
        long sessionId;

        /**
         * Snapshots the id, event id and source text so that events can still be logged without
         * holding on to the request.
         */
        public CheckedRequest(Request req, long staleTime) {
            requestId = req.getRequestId();
            eventId = req.getEventId();
            sql = req.getSourceCode();
            checkTime = staleTime;
        }

        public abstract boolean checkedAndGoodToRemove();
    }
    
    public static class StaleRunningRequest extends CheckedRequest {
        long byteCount = 0;
        int minutes;

        public StaleRunningRequest(Request req, int minutes, long staleTime) {
            super(req, staleTime);
            this.minutes = minutes;
        }

        /**
         * Returns false while the request's total bytes have changed since the last check, and
         * records the new total and moves the check the set minutes on. Once the total is
         * unchanged between two checks, inactivity is logged and the entry is dropped.
         */
        public boolean checkedAndGoodToRemove() {
            Request request = requests.get(requestId);
            // A request that has already closed produces no event.
            if (request == null) return true; // not in active requests
            if (request.isClosed()) return true;
            if (request.getBytesIn() + request.getBytesOut() != byteCount) {
                byteCount = request.getBytesIn() + request.getBytesOut();
                checkTime = System.currentTimeMillis() + (minutes * 60 * 1000L);
                return false;
            }
            
            ServerEvents.logRequestInactive(eventId, requestId, isInternal, txnId, sessionId, minutes, sql);
            return true;
        }
    }

    public static class LongRunningRequest extends CheckedRequest {
        int minutes;

        public LongRunningRequest(Request req, int minutes, long staleTime) {
            super(req, staleTime);
            this.minutes = minutes;
        }

        /**
         * Logs at most once per tracked request, and only if the request is still open when its
         * time comes.
         */
        public boolean checkedAndGoodToRemove() {
            Request request = requests.get(requestId);
            if (request == null) return true; // not in active requests
            if (request.isClosed()) return true;
            ServerEvents.logRequestRunForTooLong(eventId, requestId, isInternal, txnId, sessionId, minutes, sql);
            return true;
        }
    }

    private static ServerCheckingThread staleCheckingThread = new ServerCheckingThread("Check Stale Request") {
        @Override
        public void check() {
            CheckedRequest r = null;
            long now = System.currentTimeMillis();
            // The queue is in insertion order, not due-time order. Processing stops at the first
            // entry that is not yet due and reschedules for its time, so entries behind it wait
            // even if they are due earlier.
            while ((r = staleRequests.peek()) != null) {
                if (r.checkTime > now) {
                    schedule(r.checkTime);
                    break;
                }
                // An entry whose check returns false goes to the tail with its new time, and is
                // examined again when that time comes.
                if (r.checkedAndGoodToRemove()) {
                    staleRequests.remove();
                } else {
                    staleRequests.add(staleRequests.remove());
                }
            }
        }
    };

    static {

        // The checker thread always runs; this flag only controls whether it does any work. It is
        // enabled when either limit is positive.
        if (inactiveMinutesConfig.getInt() > 0 || runMinutesConfig.getInt() > 0) {
            staleCheckingThread.setEnabled(true);
        }

        ThreadPool.runMinimalPriorityJob(staleCheckingThread);

        // Keeps the checker's enabled state in sync when either limit changes at runtime. The new
        // value of the changed property is read from the event, and the other limit is read from
        // config.
        PropertyChangeListener changeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                String propName = evt.getPropertyName();
                if ("/server/event/generation/requests/requestInactiveMinutes".equals(propName)) {
                    int i = (Integer) evt.getNewValue();
                    staleCheckingThread.setEnabled( (i > 0) || (runMinutesConfig.getInt() > 0) );
                } else if ("/server/event/generation/requests/requestRunMinutes".equals(propName)) {
                    int i = (Integer) evt.getNewValue();
                    staleCheckingThread.setEnabled( (i > 0) || (inactiveMinutesConfig.getInt() > 0) );
                }
            }
        };
        NewConfig.addPropertyChangeListener(changeListener);
    }


    /**
     * Queues up to two checks per request: one for inactivity and one for total run time, each due
     * a fixed number of minutes after start.
     */
    private static void trackStaleRequest(Request req) {

        int inactiveMinutes = inactiveMinutesConfig.getInt();
        if (inactiveMinutes > 0) {
            // For example, 30 minutes gives start time plus 1,800,000 ms. The long literal keeps
            // the multiplication from overflowing int.
            long staleTime = req.getStartTime() + (inactiveMinutes * 60 * 1000L);
            try {
                staleRequests.add(new StaleRunningRequest(req, inactiveMinutes, staleTime));
                staleCheckingThread.schedule(staleTime);
            } catch (Exception e) {
                // eat this
            }
        }
        
        int runMinutes = runMinutesConfig.getInt();
        if (runMinutes > 0) {
            long staleTime = req.getStartTime() + (runMinutes * 60 * 1000L);
            // Unlike the inactivity check, a failure here propagates to addRequest, which then
            // closes the request.
            staleRequests.add(new LongRunningRequest(req, runMinutes, staleTime));
            staleCheckingThread.schedule(staleTime);
        }
    }
    
}
