/*
 * Gives custom procedure code a working handle on the current request. It reads session and
 * request-environment properties, runs SQL queries and updates, looks up procedures and the next
 * hook, opens independent auto-commit transactions and lends out pooled JDBC connections. Each
 * thing it acquires is registered in a per-environment list or map (result sets, procedure
 * references, independent transactions, checked-out connections). That lets
 * cleanupTransactionsAndProcedures roll back, close or check in whatever the procedure left open.
 * Most entry points refuse to run once the transaction context is finished or the environment is
 * closed, and resetTransactionContext reopens it with a new context.
 */
package com.telrator.server.customproc;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.PhysicalConnectionPooledDataSource;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.TableCursor;
import com.telrator.extension.CustomProcedureException;
import com.telrator.extension.ExecutionEnvironment;
import com.telrator.extension.ProcedureConstants;
import com.telrator.extension.ProcedureReference;
import com.telrator.server.customproc.cvt.Closeable;
import com.telrator.server.customproc.cvt.CloseableResultSet;
import com.telrator.server.customproc.cvt.CustomCursor2ResultSet;
import com.telrator.server.customproc.cvt.ProcedureReferenceCloseCheck;
import com.telrator.server.customproc.cvt.ProcedureRequest2ProcedureReference;
import com.telrator.server.customproc.cvt.ResultSet2TableCursor;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.HookManager;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestEnvironment;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.session.Session;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.security.auth.Subject;

public class ExecutionEnvironmentImpl implements ExecutionEnvironment, ProcedureConstants 
{
    private static Logger logger = Logger.getLogger(ExecutionEnvironmentImpl.class);

    /**
     * Set by cleanupTransactionsAndProcedures and cleared by resetTransactionContext; while true,
     * most operations throw instead of running.
     */
    private boolean                                         closed;
    /**
     * Null for a top-level environment, which makes commit and rollback refuse; environments built
     * by createTransaction get their creator here.
     */
    private final ExecutionEnvironmentImpl                  parent;
    private final String                                    procName;
    /**
     * Position in the hook chain; lookupNextHook asks for hookIndex + 1, and environments from
     * createTransaction use -1.
     */
    private final int                                       hookIndex;
    private final Session                                   session;
    /**
     * Not final because resetTransactionContext swaps it for a new context.
     */
    private TransactionContext                              tcontext;
    /**
     * These three lists start null and are created on first use, so every reader checks for null
     * first.
     */
    private ArrayList<TransactionContext>                   independentTxnList;
    private ArrayList<ProcedureReferenceCloseCheck>         procedureList;
    private ArrayList<Closeable>                            resultSetList;
    /**
     * Maps each JDBC Connection handed to the caller to the DataSourceConnection it came from, so
     * checkin and cleanup can close the wrapper rather than the raw connection.
     */
    private HashMap                                         connMap;
    /**
     * Counters and last-request fields are updated through the recordLast methods, both here and
     * from LastHook, and resetTransactionContext leaves them untouched.
     */
    private int                                             numExecuteQuery;
    private int                                             numExecuteUpdate;
    private int                                             numCallProcedure;
    private SqlRequest                                      lastExecuteQuery;
    private SqlRequest                                      lastExecuteUpdate;
    private ProcedureRequest                               lastCallProcedure;
    /**
     * Passed as the parent when procedure requests are created here and read by LastHook when it
     * builds its own requests.
     */
    private Request                                         parentRequest;

    public ExecutionEnvironmentImpl(
            ExecutionEnvironmentImpl parent,
            String procName,
            int hookIndex,
            Session session,
            TransactionContext tcontext)
    {
        this.parent    = parent;
        this.procName  = procName;
        this.hookIndex = hookIndex;
        this.session   = session;
        this.tcontext  = tcontext;
    }
    
    public Request getParentRequest()
    {
      return this.parentRequest;
    }

    public void setParentRequest(Request pr)
    {
      this.parentRequest = pr;
    }

    /**
     * Returns requested property value.
     * @param name Name of the property whose value is to be returned.
     * @return String value of the requested property.  Returns null if not set.
     */
    public String getProperty(String name)
    {
      // Names are matched case-insensitively in a fixed chain of checks; a name that matches none
      // of them falls through to the final null.
      if (name.equalsIgnoreCase("dataSourceName"))
      {
        // A data source id of -1 yields null without touching the repository.
        if (session.getDataSourceId() == -1)
          return null;

        // Unlike the execute methods, this returns null rather than throwing once the environment
        // is unusable.
        if (tcontext.isFinished() || closed)
          return null;

        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        DataSource ds = null;
        try
        {
          ds = DataSourceManager.Provider.getInstance().getDataSource(session.getDataSourceId(), repoConn);
        }
        catch (com.telrator.cdms.datasource.DataSourceException e)
        {
          // The checked DataSourceException is rethrown unchecked, because getProperty declares no
          // exceptions.
          throw new CompositeRuntimeException(e);
        }

        if (ds == null)
          return null;

        return ds.getName();
      }

      if (name.equalsIgnoreCase("userName"))
      {
        return session.getUserName();
      }

      if (name.equalsIgnoreCase("userDomain"))
      {
        return session.getDomainName();
      }

      if (name.equalsIgnoreCase("caseSensitive"))
      {
        // The configured boolean is reported as the literal string "true" or "false".
        return NewConfig.getBoolean("/server/sql/language/caseSensitive") ? "true" : "false";
      }

      if (name.equalsIgnoreCase("ignoreTrailingSpaces"))
      {
        return NewConfig.getBoolean("/server/sql/language/ignoreTrailingSpaces") ? "true" : "false";
      }

      if(name.equalsIgnoreCase("loggedInUserName"))
      {
        return session.getLoggedInUserName();
      }

      if(name.equalsIgnoreCase("cachedResourcePath"))
      {
        return this.tcontext.getRequestEnvironment().getCachedResourcePath();
      }

      if(name.equalsIgnoreCase("cachedResourceType"))
      {
        RequestEnvironment.CachedResourceType result = this.tcontext.getRequestEnvironment().getCachedResourceType();
        // A null type stays null rather than becoming the string "null".
        return (result == null) ? null : result.toString();
      }

      if(name.equalsIgnoreCase("cachedResourceParamKey"))
      {
        return this.tcontext.getRequestEnvironment().getCachedResourceParamKey();
      }

      if(name.equalsIgnoreCase("cacheIncremental"))
      {
        // Concatenating with "" renders the boolean as "true" or "false".
        return this.tcontext.getRequestEnvironment().isCacheIncremental()+"";
      }

      if(name.equalsIgnoreCase("cachedResourceIncrementalMaintenanceLevel"))
      {
        return this.tcontext.getRequestEnvironment().getCachedResourceIncrementalMaintenanceLevel();
      }

      if(name.equalsIgnoreCase("cacheDatasourcePath"))
      {
        return this.tcontext.getRequestEnvironment().getCacheDatasourcePath();
      }


      if(name.equalsIgnoreCase("cachedResourceCacheKey"))
      {
        Integer result = this.tcontext.getRequestEnvironment().getCachedResourceCacheKey();
        // A null key stays null; otherwise the Integer is returned in decimal form, for example 42
        // becomes "42".
        return (result == null) ? null : result.toString();
      }
      
      if(name.equalsIgnoreCase("cachedResourceBucketPath"))
      {
        return this.tcontext.getRequestEnvironment().getCachedResourceBucketPath();
      }

      if(name.equalsIgnoreCase("cachedResourceRefreshOutcome"))
      {
        Boolean b = this.tcontext.getRequestEnvironment().getCachedResourceRefreshOutcome();
        // A null outcome means none was set and is returned as null, not as "false".
        return (b == null) ? null : b.toString();
      }
      
      if(name.equalsIgnoreCase("cachedResourceErrorMessage"))
      {
        return this.tcontext.getRequestEnvironment().getCachedResourceErrorMessage();
      }


      return null;
    }

    public ResultSet executeQuery(String sql, Object[] args)
    throws CustomProcedureException
    {
        if (tcontext.isFinished() || closed)
        {
            throw new CustomProcedureException("The execution environment is no longer usable.");
        }

        SqlRequest request = null;
        try
        {
            request = RequestManager.Provider.getInstance().createSqlRequest(tcontext, sql);
            // Recorded before execute, so a query that fails still counts in numExecuteQuery and
            // is reported by getLastExecuteQuery.
            recordLastQuery(request);
            request.execute();
            TableCursor cursor = request.getResultCursor();
            ResultSet resultSet;
            // A cursor backed by a JDBC ResultSet is unwrapped and wrapped again as a
            // CloseableResultSet; any other cursor is adapted row by row. Both wrappers receive
            // the SQL text and the request.
            if (cursor instanceof ResultSet2TableCursor)
            {
                resultSet = new CloseableResultSet(((ResultSet2TableCursor) cursor).getResultSet(), sql, request);
            }
            else
            {
                resultSet = new CustomCursor2ResultSet(cursor, sql, request);
            }
            if (resultSetList == null)
            {
                resultSetList = new ArrayList<Closeable>();
            }
            // Registered so that cleanupTransactionsAndProcedures can close it if the caller never
            // does; the cast relies on both wrappers implementing Closeable.
            resultSetList.add((Closeable) resultSet);
            // Clearing the local hands the request over to the result set, so the finally block
            // does not close it as failed.
            request = null;
            return resultSet;
        }
        catch (CompositeRuntimeException ex)
        {
            throw new CustomProcedureException(ex);
        }
        finally
        {
            if (request != null)
            {
                // Reached only when an exception escaped before ownership passed to the result
                // set.
                request.close(Request.REQUEST_STATUS_FAILED);
            }
        }
    }

    public int executeUpdate(String sql, Object[] args)
    throws CustomProcedureException
    {
        if (tcontext.isFinished() || closed)
        {
            throw new CustomProcedureException("The execution environment is no longer usable.");
        }

        SqlRequest request = null;
        try
        {
            // This uses the three-argument createSqlRequest with a null first argument, unlike
            // executeQuery.
            request = RequestManager.Provider.getInstance().
              createSqlRequest(null, tcontext, sql);
            recordLastUpdate(request);
            request.execute();

            // The row count is read before the request is closed as successful.
            int n = request.getNumRowsAffected();
            request.close(Request.REQUEST_STATUS_SUCCESS);
            return n;
        }
        catch (CompositeRuntimeException ex)
        {
            throw new CustomProcedureException(ex);
        }
        finally
        {
            // The isClosed check skips the success path, which has already closed the request; a
            // failure during execute lands here and closes it as failed.
            if (request != null && !request.isClosed())
            {
                request.close(Request.REQUEST_STATUS_FAILED);
            }
        }
    }

    public ProcedureReference lookupProcedure(String procedureName)
    throws CustomProcedureException
    {
        if (tcontext.isFinished() || closed)
        {
            throw new CustomProcedureException("The execution environment is no longer usable.");
        }

        ProcedureRequest request = null;
        try
        {
            // The procedure path is parsed from the given name, and the request is parented to
            // getParentRequest.
            request = RequestManager.Provider.getInstance().
                createProcedureRequest(getParentRequest(), tcontext, new Path(procedureName));
            recordLastProcedure(request);
            // The reference is registered for cleanup, and the local is nulled so the finally
            // block leaves the now-owned request open.
            ProcedureReferenceCloseCheck reference = new ProcedureRequest2ProcedureReference(request);
            if (procedureList == null)
            {
                procedureList = new ArrayList<ProcedureReferenceCloseCheck>();
            }
            procedureList.add(reference);
            request = null;
            return reference;
        }
        catch (CompositeRuntimeException ex)
        {
            throw new CustomProcedureException(ex);
        }
        finally
        {
            if (request != null)
            {
                request.close(Request.REQUEST_STATUS_FAILED);
            }
        }
    }
    
    void recordLastProcedure(ProcedureRequest pr) 
    {
      this.numCallProcedure += 1;
      this.lastCallProcedure = pr;
    }

    void recordLastQuery(SqlRequest sr) 
    {
      this.numExecuteQuery += 1;
      this.lastExecuteQuery = sr;
    }

    void recordLastUpdate(SqlRequest sr) 
    {
      this.numExecuteUpdate += 1;
      this.lastExecuteUpdate = sr;
    }

    public ProcedureReference lookupNextHook()
    throws CustomProcedureException
    {
        if (tcontext.isFinished() || closed)
            throw new CustomProcedureException("The execution environment is no longer usable.");
      
        ProcedureReference procRef;

        // Asks HookManager for the hook after this one; a null result means this environment is at
        // the end of the chain.
        Procedure hookProc = HookManager.Provider.getInstance().getHookProcedure(this.hookIndex + 1, tcontext);
        // With no further hook, the caller gets a LastHook that runs the underlying SQL or
        // procedure itself on this environment's context.
        if (hookProc == null)
        {
          // No additional hooks defined so the procedure we've been asked to call is the one fer real
          procRef = new LastHook(tcontext, this);
        }
        else
        {
          // The next hook's procedure is requested through the variant without an authorization
          // check, using the hook's own path and procedure object.
          ProcedureRequest hookRequest = RequestManager.Provider.getInstance().
            createProcedureRequestNoAuthCheck(this.getParentRequest(), tcontext, Integer.MIN_VALUE, hookProc.getPath(), hookProc);
          this.recordLastProcedure(hookRequest);
          procRef = new ProcedureRequest2ProcedureReference(hookRequest);
          if (logger.isDebug())
            logger.debug("Lookup next hook '"+hookProc.getName()+"' "+(this.hookIndex+1));
        }
        return procRef;
    }

    public void log(int level, String st)
    {
        // Level 3 goes to debug and level 2 to info; every other value, including 0, 1 and
        // negatives, goes to the plain log call.
        switch ( level )
        {
        case 3:
            logger.debug( st );
            break;
        case 2:
            logger.info( st );
            break;
        default:
            logger.log( st );
        }
    }

    public ExecutionEnvironment createTransaction(int flags)
    throws CustomProcedureException
    {
        if (tcontext.isFinished() || closed)
        {
            throw new CustomProcedureException("The execution environment is no longer usable.");
        }
        if (independentTxnList == null)
        {
            independentTxnList = new ArrayList<TransactionContext>();
        }
        // This local shadows the field: the new auto-commit transaction belongs to the child
        // environment, not to this one.
        TransactionContext tcontext = TransactionManager.createTransaction(
                session, TransactionContext.TXN_MODE_AUTO_COMMIT, flags);
        // Tracked so that cleanup rolls back any independent transaction the procedure left
        // unfinished.
        independentTxnList.add(tcontext);
        // The child gets this environment as parent, which lets it commit and roll back, and
        // hookIndex -1.
        return new ExecutionEnvironmentImpl(this, procName, -1, session, tcontext);
    }

    public void resetTransactionContext(TransactionContext tcx)
    {
        // Reopens the environment for a new context by dropping the old tracking lists; connMap
        // and the counters carry over.
        tcontext = tcx;
        closed = false;
        resultSetList = null;
        independentTxnList = null;
        procedureList = null;
    }

    /**
     * Marks the environment closed, then rolls back unfinished independent transactions, closes
     * open procedure references and result sets, and checks in connections. A failure on any item
     * is logged and remembered, and the remaining items are still attempted. At most one exception
     * is thrown, in priority order: a rollback failure, then the first unclosed procedure, then
     * the first unclosed SQL. For example, if a rollback and a result set close both fail, only
     * the 1900101 error is raised.
     */
    public void cleanupTransactionsAndProcedures()
    {
        boolean incomplete = false;
        String unclosedProc = null;
        String unclosedSql = null;

        // Closed is set first, so any later call through this environment is rejected even if
        // cleanup throws.
        closed = true;
        if (independentTxnList != null)
        {
            for (int i=0; i<independentTxnList.size(); i++)
            {
                // This local shadows the field; only the tracked independent transactions are
                // rolled back here, never this environment's own context.
                TransactionContext tcontext = independentTxnList.get(i);
                if (!tcontext.isFinished())
                {
                    try
                    {
                        tcontext.rollback();
                    }
                    catch (Throwable t)
                    {
                        logger.log(t);
                        incomplete = true;
                    }
                }
            }
        }
        if (procedureList != null)
        {
            for (int i=0; i<procedureList.size(); i++)
            {
                ProcedureReferenceCloseCheck ref = procedureList.get(i);
                if (!ref.isClosed())
                {
                    try
                    {
                        ref.close();
                    }
                    catch (Throwable t)
                    {
                        logger.log(t);
                        // Only the first failing procedure name is kept for the error message.
                        if (unclosedProc == null)
                        {
                            unclosedProc = ref.getProcName();
                        }
                    }
                }
            }
        }
        if (resultSetList != null)
        {
            for (int i=0; i<resultSetList.size(); i++)
            {
                Closeable rs = resultSetList.get(i);
                if (!rs.isClosed())
                {
                    try
                    {
                        rs.close();
                    }
                    catch (Throwable t)
                    {
                        logger.log(t);
                        if (unclosedSql == null)
                        {
                            unclosedSql = rs.getSql();
                            if (unclosedSql == null)
                            {
                                // A placeholder keeps the error message meaningful when the
                                // wrapper has no SQL text.
                                unclosedSql = "[statement not known]";
                            }
                        }
                    }
                }
            }
        }

        // Connections are released before any of the exceptions below are thrown, so an earlier
        // failure cannot leave them checked out.
        cleanupCheckedoutConnections();

        if (incomplete)
        {
            CompositeRuntimeException ex = new CompositeRuntimeException("cproc", 1900101, new Object[]{procName});
            logger.log(ex);
            throw ex;
        }
        if (unclosedProc != null)
        {
            CompositeRuntimeException ex = new CompositeRuntimeException("cproc", 1900102, new Object[]{procName, unclosedProc});
            logger.log(ex);
            throw ex;
        }
        if (unclosedSql != null)
        {
            CompositeRuntimeException ex = new CompositeRuntimeException("cproc", 1900103, new Object[]{procName, unclosedSql});
            logger.log(ex);
            throw ex;
        }
    }

    public void commit()
    throws CustomProcedureException
    {
        // Only environments created by createTransaction have a parent, so the top-level
        // environment can never commit its own transaction here.
        if (parent == null)
        {
            throw new CustomProcedureException("cannot commit parent transaction");
        }
        if (tcontext.isFinished() || closed)
        {
            throw new CustomProcedureException("The execution environment is no longer usable.");
        }
        try
        {
            // Runtime failures from the commit are rewrapped as the checked exception the
            // interface declares.
            tcontext.commit();
        }
        catch (CompositeRuntimeException ex)
        {
            throw new CustomProcedureException(ex);
        }
    }

    public void rollback()
    throws CustomProcedureException
    {
        // As with commit, the top-level environment's transaction cannot be rolled back here.
        if (parent == null)
        {
            throw new CustomProcedureException("cannot rollback parent transaction");
        }
        if (tcontext.isFinished() || closed)
        {
            throw new CustomProcedureException("The execution environment is no longer usable.");
        }
        try
        {
            tcontext.rollback();
        }
        catch (CompositeRuntimeException ex)
        {
            throw new CustomProcedureException(ex);
        }
    }

    public Connection checkoutConnection(String datasourcePath)
    throws CustomProcedureException
    {
        if (tcontext.isFinished() || closed)
        {
            throw new CustomProcedureException("The execution environment is no longer usable.");
        }
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();

        Path path = new Path(datasourcePath);
        // The path is looked up in the repository with resource type code 8; a null result means
        // nothing of that kind exists at the path.
        Resource resource = repoConn.getResource(path, (short) 8);
        if (resource == null)
          throw new CustomProcedureException(msg("DatasourceDoesNotExist", datasourcePath));


        Session session = tcontext.getSession();
        // The user must hold privilege mask 124 on the data source's resource id; the user name
        // and path are passed to the denial message.
        if (!AuthorizationManager.Provider.getInstance().hasEffectiveResourcePrivilege(repoConn, ((Metadata) resource).getId(), session.getUserId(), 124))
          throw new CustomProcedureException(msg("InsufficientDatasourcePrivilege", tcontext.getSession().getUserName(), datasourcePath));
        try
        {
            DataSource ds = DataSourceManager.Provider.getInstance().getDataSource(((Metadata) resource).getId(), repoConn);
            // If the data source is not a connection pooled data source,
            // we don't have a way to support the method, so we simply
            // throw an exception to the caller.
            if (!(ds instanceof PhysicalConnectionPooledDataSource))
            {
                // Only data sources that pool physical connections can hand out a raw JDBC
                // Connection.
                throw new CustomProcedureException(
                        "The data source \"" + datasourcePath +
                        "\" does not have a connection pool.");
            }
            DataSourceConnection dsConn = ds.getDataSourceConnection(tcontext, false);
            // The caller receives the raw JDBC connection while the map keeps the wrapper that
            // owns it.
            Connection sqlConn = (Connection)dsConn.getPhysicalDataSourceConnection();
            if (connMap == null)
            {
                connMap = new HashMap();
            }
            connMap.put(sqlConn, dsConn);
            return sqlConn;
        }
        catch (DataSourceException ex)
        {
            logger.log(ex);
            throw new CustomProcedureException(ex);
        }
    }

    public void checkinConnection(Connection conn)
    throws CustomProcedureException
    {
        DataSourceConnection dsConn = null;
        if (connMap != null)
        {
            // Removing the entry means a second checkin of the same connection finds nothing and
            // throws "not checked out".
            dsConn = (DataSourceConnection)connMap.remove(conn);
        }
        if (dsConn == null)
        {
            throw new CustomProcedureException("Connection has not been checked out");
        }
        try
        {
            // Any close failure is logged and rethrown as CustomProcedureException; the entry has
            // already been removed, so the connection is no longer tracked.
            dsConn.close();
        }
        catch (Exception e)
        {
            logger.log(e);
            throw new CustomProcedureException(e);
        }
    }

    private void cleanupCheckedoutConnections()
    {
        // Does nothing when no connection was ever checked out or all have been checked in.
        if (connMap == null || connMap.size() == 0)
        {
            return;
        }
        // The keys are copied first so that removing entries from connMap inside the loop does not
        // disturb the iteration.
        List conns = new LinkedList(connMap.keySet());
        Iterator it = conns.iterator();
        while (it.hasNext())
        {
            Connection sqlConn = (Connection)it.next();
            DataSourceConnection dsConn = (DataSourceConnection)connMap.remove(sqlConn);
            try
            {
                dsConn.close();
            }
            catch (Exception e)
            {
                // Failures are logged and swallowed, so the remaining connections are still closed
                // and the map ends up empty.
                logger.log(e);
            }
        }
    }
  
    /**
     * The counters are cumulative over this environment's life, including work done through
     * LastHook.
     */
    public int getNumExecuteQuery() 
    {
      return this.numExecuteQuery;
    }
  
    public int getNumExecuteUpdate() 
    {
      return this.numExecuteUpdate;
    }
   
    public int getNumCallProcedure() 
    {
      return this.numCallProcedure;
    }
  
    public SqlRequest getLastExecuteQuery() 
    {
      return this.lastExecuteQuery;
    }
  
    public SqlRequest getLastExecuteUpdate() 
    {
      return this.lastExecuteUpdate;
    }
  
    public ProcedureRequest getLastCallProcedure() 
    {
      return this.lastCallProcedure;
    }

    // resource bundle loader ...

    private static final ResourceBundle rb = ResourceBundle.getBundle("com.telrator.server.customproc.resources.CustomProcMessages");
    
    /**
     * An unknown key makes ResourceBundle.getString throw MissingResourceException.
     */
    public static String msg(String key)
    {
      return rb.getString(key);
    }
   
    public static String msg(String key,String param1)
    {
      // MessageFormat substitutes param1 for {0} and, in the two-parameter overload, param2 for
      // {1}.
      return MessageFormat.format(rb.getString(key), new Object[] { param1 });
    }

    public static String msg(String key,String param1, String param2)
    {
      return MessageFormat.format(rb.getString(key), new Object[] { param1, param2});
    }

    public Subject getSessionSubject()
    {
      // An environment without a session yields a null subject.
      return (this.session == null) ? null : this.session.getSubject(); 
    }
}
