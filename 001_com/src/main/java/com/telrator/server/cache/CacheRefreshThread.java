/*
 * Refreshes the cached data of one cached resource on a background thread, one cache key after
 * another. run opens an identity context, a read-only repository connection and a session for the
 * resource's user. It then calls refreshVariant for each CacheGenKeyInfo, reading the matching
 * listener, previous active key and incremental level at the same list index. refreshVariant
 * validates the resource, runs the first refresh callback, loads the data (a table, the members of
 * a cache policy or a procedure's outputs) and runs the second callback. It then commits and
 * reports success or failure to the status table, the cache manager, server events and, for
 * incremental work, the cluster. The volatile canceled flag, set by cancel, is checked once per
 * key, just before the commit.
 */
package com.telrator.server.cache;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.common.Pair;
import com.telrator.common.StackTraceUtil;
import com.telrator.common.api.ApiException;
import com.telrator.common.cache.CacheConstants;
import com.telrator.common.cache.CacheUtil;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.config.NewConfig;
import com.telrator.common.format.FormatPrimitives;
import com.telrator.common.logging.Logger;
import com.telrator.common.primitives.ExceptionPrimitives;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.task.Cancellable;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.workflow.StageSpecification;
import com.telrator.common.workflow.Workflow;
import com.telrator.common.workflow.WorkflowBuilder;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.TableData;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.data.cursor.MeterListener;
import com.telrator.data.cursor.TypeMapMeterCursor;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.api.core.CacheGroupApi;
import com.telrator.server.api.core.CacheMetaInfo;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.api.core.StatisticsApi;
import com.telrator.server.cache.executor.InterdependentExecutors;
import com.telrator.server.cache.parallel.ParallelCacheLoader;
import com.telrator.server.cluster.ClusterManager;
import com.telrator.server.qe.QEPreparedStatement;
import com.telrator.server.qe.QESqlRequest;
import com.telrator.server.qe.stats.StatisticsManager;
import com.telrator.server.repository.Policy;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.User;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestEnvironment;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.request.primitives.RequestPrimitives;
import com.telrator.server.services.event.ServerEvents;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* Background task that refreshes the cached data of a resource for each of the given cache keys,
* invoking the configured refresh callbacks and updating the cache status table.
*/

public class CacheRefreshThread extends CompositeRunnable implements Cancellable
{
    private static String LS = System.getProperty("line.separator");
    private static Logger logger = Logger.getLogger(CacheRefreshThread.class);

    /**
     * Separate logger whose name is the class name with a task prefix; load errors and
     * status-table update failures are written here, not only to logger.
     */
    private static Logger taskLogger = Logger.getLogger("task." + CacheRefreshThread.class.getName());

    /**
     * Not final because reloadCacheMetaInfo replaces it during validation, so every step after
     * validateRefreshability uses metadata rebuilt from the current resource; run has already used
     * the constructor's userId and resourcePath to open the session.
     */
    private CacheMetaInfo info;
    private final String reason;
    /**
     * Read with the same index as cacheKeys; a value above zero names the key whose status row is
     * marked cleared when that key's refresh fails. When the list is null, -1 is used for every
     * key.
     */
    private final List<Integer> previousActiveCacheKeys;
    /**
     * Maps a status table path to the cache keys in that table that are marked cleared when a
     * cache-policy refresh fails; null skips that step.
     */
    private final Map<String, List<Integer>> previousActiveCacheKeysForAllResourceUsingCachePolicyMap;
    /**
     * One refresh per element, in list order; the other per-key lists are read at the same index,
     * so any of them that is non-null must be at least this long.
     */
    private final List<CacheGenKeyInfo> cacheKeys;
    /**
     * Optional meters; element i is passed to the load for cacheKeys element i.
     */
    private final List<CacheVariantStatus> listenerList;
    /**
     * Set only for a manual refresh started by the resource's own user; otherwise null, and passed
     * to startSession in either case.
     */
    private final String password;
    /**
     * Written by cancel from another thread and read by refreshVariant, hence volatile; once it is
     * seen, the current key returns before committing and its finally block rolls the transaction
     * back.
     */
    volatile boolean canceled = false;
    
    /**
     * Per-key incremental maintenance level. For pull-based incremental resources, a null element
     * runs only the first callback and a non-null element runs only the second.
     */
    private final List<String> incrementalMaintenanceLevels;
    
    /**
     * Running totals of bytes and rows for a load, plus the column count that reportSuccess and
     * reportDeltaLoaderSuccess record in the server profile.
     */
    static public final class Metrics
    {
        private volatile long bytes;
        private volatile int rows;
        private int numColumns;

        public Metrics(long byteCount, int rowCount, int columnCount)
        {
            bytes = byteCount;
            rows = rowCount;
            numColumns = columnCount;
        }
        
        /**
         * Adds another load's bytes and rows but keeps this object's own column count; for example
         * Metrics(0, 0, 0) after add(Metrics(100, 5, 3)) holds 100 bytes, 5 rows and 0 columns.
         */
        void add(Metrics metric)
        {
            bytes += metric.bytes;
            rows += metric.rows;
        }

        public long getBytes() { return bytes; }

        public int getRows() { return rows; }
    }
    
    /**
     * Lets cacheTableData pass the end of an incremental initial load to the reporting methods:
     * reportSuccess calls END before it writes the status table and SUCCESS after the cache
     * manager has recorded the success, while reportFailure calls FAILURE.
     */
    interface IncrementalCacheMaintainerCallback
    {
        public enum Kind
        {
            END,
            SUCCESS,
            FAILURE
        }
        
        public void call(Kind kind) throws Exception;
    }

    /**
     * Keeps the given lists as they are, without copying them; the super call names the task after
     * the resource path and runs it for info.userId.
     */
    CacheRefreshThread(TransactionContext originalTcontext, CacheMetaInfo info, String reason, 
            List<Integer> previousActiveCacheKeys, List<CacheGenKeyInfo> cacheKeys, 
            List<CacheVariantStatus> listenerList,
            List<String> incrementalMaintenanceLevels,
            Map<String, List<Integer>> previousActiveCacheKeysForAllResourceUsingCachePolicyMap)
    {
        super("Cache Refresh for " + info.resourcePath, info.userId);
        this.info = info;
        this.reason = reason;
        
        this.previousActiveCacheKeys = previousActiveCacheKeys;
        this.cacheKeys = cacheKeys;
        this.listenerList = listenerList;

        // Save the password if the session user matches the resource's userId and 
        //      it is a manual request; it is used to start the refresh session.
        if (originalTcontext != null && "MANUAL".equals(reason) && originalTcontext.getSession().getUserId() == info.userId)
            password = originalTcontext.getSession().getSessionPassword();
        else
            password = null;
        
        this.incrementalMaintenanceLevels = incrementalMaintenanceLevels;
        
        this.previousActiveCacheKeysForAllResourceUsingCachePolicyMap = previousActiveCacheKeysForAllResourceUsingCachePolicyMap;
    }

    @Override
    public void run()
    {
        Session session = null;
        RepositoryConnection repoConn = null;

        if (logger.isDebug()) logger.debug("Starting refresh thread");
        
        // With the debug serializeCache setting on, the refresh waits until the manager's task
        // list is empty; otherwise it only waits for auto-create. Both waits happen before the
        // identity context is opened.
        boolean serialize = NewConfig.getBoolean("/server/config/debug/serializeCache");
        if (serialize)
            DefaultCacheManager.getInstance().waitForEmptyTaskList();
        else
            DefaultCacheManager.getInstance().waitForAutoCreate();

        try
        {
            // The identity context for the resource's user is opened before the repository is
            // read, and the finally block clears it whatever happens.
            IdentityService.Provider.getInstance().beginContext(info.userId);
            repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
            User user = repoConn.getUser(info.userId);
            // The refresh session belongs to the resource's user and gets the password saved by
            // the constructor, which may be null.
            session = SessionManager.Provider.getInstance().startSession(user, 5,
                    -1, "localhost", 0, null, password);
            session.setTaskResourcePath(info.resourcePath);

            // Keys are refreshed one after another on this thread; refreshVariant reports a key's
            // failure in its own catch block, so a failure handled there does not stop the later
            // keys. The canceled flag is not checked in this loop; only the check inside
            // refreshVariant acts on it.
            for (int i = 0; i < cacheKeys.size(); i++)
            {
                CacheGenKeyInfo keyInfo = cacheKeys.get(i);
                MeterListener listener = listenerList == null ? null : listenerList.get(i);
                // -1 means there is no previous active key; refreshVariant clears a previous key
                // only when it is greater than zero.
                int previousActiveCacheKey = previousActiveCacheKeys == null ? -1 : previousActiveCacheKeys
                        .get(i);
                String incrementalMaintenanceLevel = incrementalMaintenanceLevels == null ? null : incrementalMaintenanceLevels.get(i);
                
                if (logger.isDebug()) logger.debug("Refreshing " + info.resourcePath + " for paramKey=" + keyInfo.paramKey + ", cacheKey=" + keyInfo.cacheKey);

                refreshVariant(session, keyInfo, previousActiveCacheKey, incrementalMaintenanceLevel, listener);
            }
        }
        finally
        {
            // Cleanup runs even when a refresh threw: the session is closed first, then the
            // repository connection. A failure to close the connection is logged only while the
            // manager is not shutting down.
            if (session != null)
                session.close(Session.REASON_DISCONNECTED);

            if (repoConn != null && !repoConn.isClosed())
            {
                try
                {
                    repoConn.close(false);
                }
                catch (Exception e)
                {
                    if (!DefaultCacheManager.getInstance().isShutdown())
                    {
                        logger.log("Cache repository connection close failure", e);
                    }
                }
            }

            if (logger.isDebug()) logger.debug("Ending refresh thread");
            IdentityService.Provider.getInstance().clearCurrentContext();
        }
    }
    
    /**
     * Refreshes one cache key inside its own explicit-commit transaction. A second read-only
     * repository connection, opened here and closed in the finally block, is used to read member
     * statuses and to re-read the resource after the load. The finally block also removes the
     * cache writer and rolls back an unfinished transaction. That rollback covers the early
     * returns for a missing cache status and for cancel, as well as any failure.
     */
    private void refreshVariant(Session session, CacheGenKeyInfo keyInfo, int previousActiveCacheKey, String incrementalMaintenanceLevel, MeterListener listener)
    {
        TransactionContext tcontext = null;
        long eventId = -1;
        boolean passedBasicChecks = false;
        Metrics metrics = null;
        CacheStatus csForWriter = null;
        IncrementalCacheMaintainerCallback callback = null;
        boolean secondCallbackFailed = false;
        // Start of this key's refresh; used for the elapsed time in the profile and passed to the
        // manager and to cluster notifications.
        long startTime = System.currentTimeMillis();
        Resource resource = null;
        RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        
        try
        {
            tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
            
            // Fills the request environment of tcontext with this key's details before any
            // callback or load is started under that transaction.
            populateTransactionEnvironment(tcontext, keyInfo, this.info, incrementalMaintenanceLevel);
            // The returned event id ties the later end or failure event to this start.
            eventId = ServerEvents.logCacheRefreshStart(info.resourcePath, keyInfo.paramKey);
            
            resource = tcontext.getRepositoryConnection().getResource(info.resourceId);
            {
                // Validation reports separately whether the basic checks passed, because
                // reportFailure and reportDeltaLoaderFailure use that flag to decide whether to
                // write to the task log. If reloadCacheMetaInfo throws inside the validation, the
                // exception reaches the catch block with passedBasicChecks still false.
                Pair<Boolean, RuntimeException> validationOutcome = validateRefreshability(resource);
                passedBasicChecks = validationOutcome.getLeft();
                if (validationOutcome.getRight() != null)
                    throw validationOutcome.getRight();
            }
            csForWriter = DefaultCacheManager.getInstance().getCacheStatus(tcontext.getRepositoryConnection(), resource.getId());
            if (csForWriter == null)
            {
                logger.warn("Cache status for resource " + resource.getPath() + " could not be determined. Abandoning cache refresh.");
                return;
            }
            // The writer is registered only after a cache status was found, and the finally block
            // removes it only when csForWriter is set, so each add has exactly one remove.
            csForWriter.addCacheWriter();
    
            // First callback method
            if (!info.isPullBasedIncremental || incrementalMaintenanceLevel == null)
                invokeCallback(csForWriter, CacheConstants.CallbackKind.FIRST, keyInfo, tcontext, null);
            
            // The first callback above runs unless this is a pull-based key with an incremental
            // level, and invokeCallback returns at once when no callback is configured. Pull-based
            // keys skip the whole load below.
            if (!info.isPullBasedIncremental)
            {
                // Resources of this type are loaded as tables; the same value selects TABLE in
                // populateTransactionEnvironment. Indexes are dropped before the load and
                // recreated after it ends, whether or not it succeeded.
                if (resource.getType() == 2)
                {
                    CacheApi.IndexManagement.dropIndexes(session, info, keyInfo.otpsBucketPath);
                    
                    Pair<Metrics, IncrementalCacheMaintainerCallback> pair;
                    try
                    {
                        pair = cacheTableData(tcontext, (Table)resource, keyInfo, listener);
                    }
                    catch (Throwable loadError)
                    {
                        // The load's own error stays the one reported.
                        try
                        {
                            CacheApi.IndexManagement.createIndexes(session, info, keyInfo.otpsBucketPath);
                        }
                        catch (Throwable t2)
                        {
                            loadError.addSuppressed(t2);
                        }
                        throw loadError;
                    }
                    CacheApi.IndexManagement.createIndexes(session, info, keyInfo.otpsBucketPath);
                    metrics = pair.getLeft();
                    callback = pair.getRight();
                }
                else if (CacheGroupApi.isCachePolicy(resource))
                {
                    // The cache-policy refresh loads all member resources through one workflow;
                    // the policy itself produces no rows.
                    refreshCacheGroup(tcontext, (Policy)resource);
                    // The group's metrics carry no rows or columns. Its bytes are the sum of the
                    // storage used by each member's cache status; for example, members using 400
                    // and 600 bytes give 1000.
                    metrics = new Metrics(0L, 0/*rows*/, 0/*cols*/);
                    for (Resource res : CacheGroupApi.getAllResourcesUsingCachePolicy(resource))
                    {
                        // Member statuses are read through this method's own repository
                        // connection, not through the transaction.
                        CacheStatus cs = CacheManager.Provider.getInstance().getCacheStatus(repoConn, res.getId());
                        Metrics resMetric = new Metrics(cs.getStorageUsed(), 0/*rows*/, 0/*cols*/);
                        metrics.add(resMetric);
                        
                        // update column stats on the target tables
                        if (StatisticsApi.isOnCacheRefresh(res))
                            StatisticsManager.gatherCached((Table)res, false);
                    }
                }
                else
                {
                    // invoke the procedure using the paramKey
                    metrics = cacheProcedureData(tcontext, (Procedure)resource/*proc*/, keyInfo.paramKey, keyInfo.cacheKey, listener);
                }
            }
            else
                metrics = new Metrics(0L, 0/*rows*/, 0/*cols*/);
            
            // The second callback runs unless this is a pull-based key without an incremental
            // level, and gets TRUE as the outcome. secondCallbackFailed tells the catch block that
            // the error came from this callback. The catch block then does not call the callback
            // again, and in pull-based mode it picks the delta-loader report or the ACTIVE status
            // condition.
            try
            {
                // Second callback method (pass success for deltaLoader)
                if (!info.isPullBasedIncremental || incrementalMaintenanceLevel != null)
                    invokeCallback(csForWriter, CacheConstants.CallbackKind.SECOND, keyInfo, tcontext, Boolean.TRUE);
            }
            catch (Throwable t)
            {
                secondCallbackFailed = true;
                throw t;
            }
    
            // A cancel seen here skips the commit and every success report, and the finally block
            // rolls back the transaction. This is the only cancel check, and it comes after the
            // load and both callbacks have finished.
            if (canceled)
            {
                return;
            }
            
            // The transaction may already be finished, because cacheTableData commits tcontext
            // itself after an incremental initial load.
            if (!tcontext.isFinished())
                tcontext.commit();
    
            // A pull-based key with an incremental level gets the delta-loader success report;
            // every other key gets the full success report with the status table update.
            if (info.isPullBasedIncremental && incrementalMaintenanceLevel != null)
                reportDeltaLoaderSuccess(keyInfo.paramKey, metrics, eventId, startTime);
            else
            {
                reportSuccess(session, new CacheKey(keyInfo), keyInfo.paramKey, metrics, eventId, startTime, callback);
                
                // The resource is re-read after the commit. A resource without a cache policy has
                // its own cache cleaned; a cache policy cleans itself and all its members in one
                // call; a resource that uses a policy without being one gets neither cleanup here.
                Resource res = repoConn.getResource(info.resourceId);
                if (CacheGroupApi.getCachePolicy(res) == null)
                    DefaultCacheManager.getInstance().cleanupCache(info.resourceId);
                if (CacheGroupApi.isCachePolicy(res))
                {
                    List<Resource> resourcesInCacheGroup = CacheGroupApi.getAllResourcesUsingCachePolicy(res);
                    List<Integer> resourcesToGC = new ArrayList<>(resourcesInCacheGroup.size() + 1);
                    resourcesToGC.add(info.resourceId);
                    for (Resource r : resourcesInCacheGroup)
                    {
                        resourcesToGC.add(r.getId());
                    }
                    DefaultCacheManager.getInstance().cleanupCache(resourcesToGC);
                }
            }
        }
        catch (final Throwable t)
        {
            // The delta-loader failure report is used only when the second callback failed in
            // pull-based mode and the resource's clear rule is not ON_FAILURE. With ON_FAILURE,
            // the full failure report runs instead, with the ACTIVE status condition.
            if (info.isPullBasedIncremental && secondCallbackFailed && resource != null && !"ON_FAILURE".equals(CacheApi.getCacheClearRule(resource)))
            {
                reportDeltaLoaderFailure(tcontext, csForWriter, keyInfo.cacheKey, keyInfo.paramKey, passedBasicChecks, eventId, startTime, t);		// be mindful of any exceptions here
            }
            else
            {
                // The second callback is told about the failure only for a refresh that is not
                // pull-based and whose error did not come from that callback. It sees FALSE as the
                // outcome and the error message in the request environment. If it fails too, that
                // failure is logged with both stack traces and the first error is still the one
                // reported.
                if (!info.isPullBasedIncremental && !secondCallbackFailed)
                {
                    try
                    {
                        tcontext.getRequestEnvironment().setCachedResourceErrorMessage(t.getMessage());
                        invokeCallback(csForWriter, CacheConstants.CallbackKind.SECOND, keyInfo, tcontext, Boolean.FALSE);
                    }
                    catch (Throwable t2)
                    {
                        String message = "Post refresh callback " + info.secondRefreshCallback +
                                " for cached resource " + info.resourcePath +
                                " encountered error:" + FormatPrimitives.LS +
                                com.telrator.common.StackTraceUtil.getExceptionStackTrace(t2) + FormatPrimitives.LS +
                                "while invoked on cache refresh failure:" + FormatPrimitives.LS +
                                com.telrator.common.StackTraceUtil.getExceptionStackTrace(t);
                        logger.warn(message);
                        taskLogger.warn(message);
                    }
                }
                // The condition passed is ACTIVE when the pull-based second callback failed, and
                // IN_PROGRESS in every other case that reaches this call.
                reportFailure(session, csForWriter, keyInfo.cacheKey, keyInfo.paramKey, passedBasicChecks, eventId, startTime, callback, t,
                        info.isPullBasedIncremental && secondCallbackFailed ? 
                                CacheSql.CacheMetadata.StatusSql.STATUS_ACTIVE_CONDITION : 
                                CacheSql.CacheMetadata.StatusSql.STATUS_IN_PROGRESS_CONDITION);
                
                // After a failed cache-policy refresh, the listed previous active keys of each
                // member status table are marked cleared. Whether a table's cleartime column has
                // base type 267 is looked up once per status table and kept in the map; a missing
                // table or column stores null.
                if (CacheGroupApi.isCachePolicy(resource) && previousActiveCacheKeysForAllResourceUsingCachePolicyMap != null)
                {
                    Map<String, Boolean> isClearTimeVarcharMap = new HashMap<>();
                    for (Map.Entry<String, List<Integer>> entry : previousActiveCacheKeysForAllResourceUsingCachePolicyMap.entrySet())
                    {
                        String statusTable = entry.getKey();
                        List<Integer> cacheKeysToClear = entry.getValue();
                        
                        Boolean isClearTimeVarchar = isClearTimeVarcharMap.get(statusTable);
                        if (isClearTimeVarchar == null)
                        {
                            Table statusTableResource = (Table) resource.getConnection().getResource(new Path(statusTable), (short) 2);
                            if (statusTableResource != null && statusTableResource.getColumn("cleartime") != null)
                                isClearTimeVarchar = new Boolean(267 == statusTableResource.getColumn("cleartime").getDataType().getBaseType());
                            
                            isClearTimeVarcharMap.put(statusTable, isClearTimeVarchar);
                        }
                        
                        CacheSql.CacheMetadata.StatusSql.updateCacheKeyActiveToClearInStatusTable(tcontext.getSession(), resource.getPath().toString(), statusTable, cacheKeysToClear, isClearTimeVarcharMap.get(statusTable));
                    }
                }
                
                // Only a previous key above zero is cleared. A failure here is logged at info
                // level while the manager is not shutting down, and it does not stop the cleanup
                // below.
                if (previousActiveCacheKey > 0)
                {
                    SecurityContext prevContext = null;
                    try
                    {
                        // Switch temporarily to the admin identity when in automatic mode.
                        if (info.isAuto)
                            prevContext = IdentityService.Provider.getInstance().beginContext(-1973);

                        CacheSql.CacheMetadata.StatusSql.updateCacheKeyActiveToClearInStatusTable(session, info, keyInfo.paramKey, previousActiveCacheKey);
                        ServerEvents.logCacheClear(info.resourcePath, keyInfo.paramKey);
                    }
                    catch (Throwable t2)
                    {
                        if (!DefaultCacheManager.getInstance().isShutdown())
                            logger.info("Unable to clear previous data on failure", t2);
                    }
                    finally
                    {
                        if (prevContext !=  null)
                            IdentityService.Provider.getInstance().setContext(prevContext);
                    }
                }
    
                // The cleanup repeats the success path and re-reads the resource, because the
                // failure may have happened before resource was loaded.
                resource = repoConn.getResource(info.resourceId);
                if (CacheGroupApi.getCachePolicy(resource) == null)
                    DefaultCacheManager.getInstance().cleanupCache(info.resourceId);
                if (CacheGroupApi.isCachePolicy(resource))
                {
                    List<Resource> resourcesInCacheGroup = CacheGroupApi.getAllResourcesUsingCachePolicy(resource);
                    List<Integer> resourcesToGC = new ArrayList<>(resourcesInCacheGroup.size() + 1);
                    resourcesToGC.add(info.resourceId);
                    for (Resource r : resourcesInCacheGroup)
                    {
                        resourcesToGC.add(r.getId());
                    }
                    DefaultCacheManager.getInstance().cleanupCache(resourcesToGC);
                }
            }
        }
        finally
        {
            // The order is: this method's own connection is closed, the writer registration is
            // released, and then an unfinished transaction is rolled back, which undoes the work
            // of a cancelled or failed key.
            if (logger.isDebug()) logger.debug("Cache Refresh Time: " + (System.currentTimeMillis() - startTime) + " ms");
            repoConn.close(true);
            if (csForWriter != null)
                csForWriter.removeCacheWriter();
            
            if (tcontext != null && !tcontext.isFinished())
            {
                try
                {
                    tcontext.rollback();
                }
                catch (Exception e)
                {
                    logger.info("Exception during rollback", e);
                }
            }
        }
    }

    /**
     * Refreshes every member of a cache policy in one workflow stage. Members form both the task
     * list and the forced set; the policy's direct dependencies are added as extra tasks but are
     * not forced. A member with no entry in the dependency graph is made to depend on all direct
     * dependencies, while members with entries keep them. Example: members 10 and 11, graph
     * {11:{10}} and direct dependencies {20} give graph {11:{10}, 10:{20}}, tasks [10, 11, 20] and
     * forced set {10, 11}.
     */
    private static void refreshCacheGroup(TransactionContext tcontext, Policy cacheGroup) throws Exception
    {
        List<Integer> resourceIds = new ArrayList<>();
        Set<Integer> forceRefreshIdSet = new HashSet<>();
        for (Resource r : CacheGroupApi.getAllResourcesUsingCachePolicy(cacheGroup))
        {
            resourceIds.add(r.getId());
            forceRefreshIdSet.add(r.getId());
        }
        // An empty policy is treated as an error, not as a no-op, so refreshVariant takes its
        // failure path.
        if (resourceIds.size() == 0)
            throw new Exception("Cache Policy : \"" + cacheGroup.getPath() + "\", contains no resources to refresh.");

        Map<Integer, Set<Integer>> dependencyGraph = cacheGroup.getImplicitDependencyMap();
        Set<Integer> directCachePolicyDependencies = CacheGroupApi.Dependency.getDirectCachePolicyDependencies(cacheGroup);
        // When the policy has no direct dependencies, the graph is used exactly as the policy
        // returned it.
        if (!directCachePolicyDependencies.isEmpty())
        {
            for (Integer resourceIdInCacheGroup : resourceIds)
            {
                Set<Integer> dep = dependencyGraph.get(resourceIdInCacheGroup);
                if (dep == null)
                {
                    dep = new HashSet<Integer>();
                    dependencyGraph.put(resourceIdInCacheGroup, dep);
                    dep.addAll(directCachePolicyDependencies);
                }
            }
        }
        resourceIds.addAll(directCachePolicyDependencies);
        
        InterdependentExecutors.Factory cacheGroupFactory = new InterdependentExecutors.Factory(tcontext, resourceIds, dependencyGraph, forceRefreshIdSet);
        // The single stage runs as the user currently in the identity context, with the task count
        // computed by the factory.
        StageSpecification<Void, Boolean> stage = new StageSpecification<>("CacheGroupExecutorsStage", IdentityService.Provider.getInstance().getUserIdInContext(), cacheGroupFactory.getTaskCount(), 0, cacheGroupFactory);
        Workflow workflow = WorkflowBuilder.build(new StageSpecification[]{stage});
        workflow.execute();
    }

    /**
     * Copies this key's caching details into the transaction's request environment. Path, type and
     * the incremental settings come from the info field, and the data source path comes from the
     * cacheMetaInfo argument; the only caller passes info, so both are the same object. Type 2
     * maps to TABLE and any other type to PROCEDURE, and the incremental flag and level are set
     * only in pull-based mode.
     */
    private void populateTransactionEnvironment(TransactionContext transactionContext, CacheGenKeyInfo cacheGenKeyInfo, CacheMetaInfo cacheMetaInfo, String incrementalMaintenanceLevel)
    {
        RequestEnvironment requestEnvironment = transactionContext.getRequestEnvironment();
        
        requestEnvironment.setCachedResourcePath(info.resourcePath);
        requestEnvironment.setCachedResourceType(info.resourceType == 2 ? RequestEnvironment.CachedResourceType.TABLE : RequestEnvironment.CachedResourceType.PROCEDURE);
        requestEnvironment.setCachedResourceParamKey(cacheGenKeyInfo.paramKey);
        if (info.isPullBasedIncremental)
        {
            requestEnvironment.setCacheIncremental(true);
            requestEnvironment.setCachedResourceIncrementalMaintenanceLevel(incrementalMaintenanceLevel);
        }
        requestEnvironment.setCacheDatasourcePath(cacheMetaInfo.dsPath);
        requestEnvironment.setCachedResourceCacheKey(cacheGenKeyInfo.cacheKey);
        requestEnvironment.setCachedResourceBucketPath(cacheGenKeyInfo.otpsBucketPath);
    }

    /**
     * Rebuilds info from the current resource. If building it fails with an ApiException under the
     * current identity, it is tried once more under the admin identity and the caller's identity
     * is restored afterwards; a second failure propagates to the caller.
     */
    private void reloadCacheMetaInfo(Resource resource)
    {
        try
        {
            info = new CacheMetaInfo(resource);
        }
        catch (ApiException ex)
        {
            // retry with the admin identity temporarily
            SecurityContext prevContext = IdentityService.Provider.getInstance().beginContext(-1973);
            try
            {
                info = new CacheMetaInfo(resource);
            }
            finally
            {
                IdentityService.Provider.getInstance().setContext(prevContext);
            }
        }
    }

    /**
     * Returns whether the basic checks passed, together with the first error found, or null when
     * the resource can be refreshed. A failure in the first group returns false: missing resource,
     * resource that cannot be cached, caching neither enabled nor incremental, or server node not
     * operational. A failure in the mapping, data source or callback checks returns true. Errors
     * are returned rather than thrown, so the caller can record the flag before it throws.
     */
    private Pair<Boolean/*passedBasicChecks*/, RuntimeException/*last validation outcome*/> validateRefreshability(Resource resource)
    {
        try
        {
            if (resource == null)
                throw new ApiException("IllegalState", 9901468, new Object[]{info.resourcePath});
            CacheApi.checkCanCache(resource);
            if (!CacheApi.isCacheEnabled(resource) && !CacheApi.isCacheIncremental(resource))
                throw new ApiException("IllegalState", 9901002, new Object[]{resource.getPath().toString()});
            // fail if this server node is not operational
            ClusterManager cm = RepositoryManager.Provider.getInstance().getModuleManager().getClusterManager();
            // With no cluster manager, or no server node, this check passes.
            if (cm != null && cm.getServerNode() != null && !cm.getServerNode().isOperational())
                throw new ApiException("IllegalState", 9901470, new Object[]{resource.getPath().toString()});
        }
        catch (RuntimeException e)
        {
            return new Pair<>(false, e);
        }

        // Runs between the two groups so that the checks below use the rebuilt metadata; its
        // exceptions are not caught here and reach the caller directly.
        reloadCacheMetaInfo(resource);

        try
        {
            // check the mapping and the data source configuration of the cached resource
            String msg = CacheApi.checkCompatibleMapping(resource.getConnection(), resource);
            // Each check runs only when the previous one returned no message, so only the first
            // problem ends up in the ApiException.
            if (msg == null)
                msg = CacheApi.checkResourceDataSourceConfig(resource.getConnection(), resource, false);

            // validate refresh callbacks
            if (msg == null)
                msg = CacheApi.Validation.validateRefreshCallback(info, CacheConstants.CallbackKind.FIRST, 0, resource);
            if (msg == null)
                msg = CacheApi.Validation.validateRefreshCallback(info, CacheConstants.CallbackKind.SECOND, 0, resource);

            if (msg != null)
            {
                throw new ApiException("IllegalState", 9901174, new Object[]{info.resourcePath, msg});
            }
        }
        catch (RuntimeException e)
        {
            return new Pair<>(true, e);
        }

        return new Pair<>(true, null);
    }

    /**
     * Runs the first or second refresh callback procedure as an internal procedure request in the
     * given transaction. In pull-based mode with an outcome, the incremental status row is marked
     * as started first. That update must change exactly one row; otherwise the callback is skipped
     * with only a warning. In pull-based mode the procedure is invoked with one default string
     * value, and its first output is taken as the new incremental maintenance level, which is
     * written to the status table and to cacheStatus.
     */
    private void invokeCallback(CacheStatus cacheStatus, CacheConstants.CallbackKind callbackKind, CacheGenKeyInfo cacheGenKeyInfo, TransactionContext transactionContext, Boolean refreshOutcome) throws Throwable
    {
        String refreshCallback = callbackKind == CacheConstants.CallbackKind.FIRST ? info.firstRefreshCallback : info.secondRefreshCallback;

        if (refreshCallback == null)
            return;

        boolean incrementalRefresh = false;
        // In the shown callers, refreshOutcome is null for the first callback and TRUE or FALSE
        // for the second.
        if (info.isPullBasedIncremental && refreshOutcome != null)
        {
            int count = CacheSql.CacheMetadata.StatusSql.updateIncrementalStatusOnDeltaLoaderStart(transactionContext.getSession(), info, cacheGenKeyInfo.paramKey, cacheGenKeyInfo.cacheKey);
            if (count != 1)
            {
                logger.warn("Invocation of delta loader for " + info.resourcePath + " was abandoned as incremental status update returned " + count);
                return;
            }
            incrementalRefresh = true;
        }

        if (incrementalRefresh)
        {
            // The incremental-refresh flag set here is cleared in the finally block, even when the
            // callback fails; in automatic mode the cluster is not notified of the start.
            cacheStatus.setIncrementalRefresh(true, cacheGenKeyInfo.paramKey);
            // Tell other nodes an incremental refresh is starting on this parameterization
            if (!info.isAuto)
                CacheManager.Provider.getInstance().notifyClusterOfStatusChange(info.resourcePath, info.resourceType, cacheGenKeyInfo.paramKey, "START", -1L, -1L, "LOAD");
        }

        ProcedureRequest refreshCallbackProcedureRequest = null;
        try
        {
            if (refreshOutcome != null)
                transactionContext.getRequestEnvironment().setCachedResourceRefreshOutcome(refreshOutcome);
            Path refreshCallbackPath = new Path(refreshCallback);
            Procedure refreshCallbackProcedure = (Procedure) transactionContext.getRepositoryConnection().getResource(refreshCallbackPath, (short) 3);
            refreshCallbackProcedureRequest = RequestManager.Provider.getInstance().createProcedureRequestNoAuthCheckInternal(null, transactionContext, Integer.MIN_VALUE, true, refreshCallbackPath, refreshCallbackProcedure);

            if (info.isPullBasedIncremental)
            {
                Value incrementalMaintenanceLevel = ValueFactory.createDefaultValue(DataTypeFactory.DATA_TYPE_STRING);
                refreshCallbackProcedureRequest.invoke(new Value[]{incrementalMaintenanceLevel});
                incrementalMaintenanceLevel = refreshCallbackProcedureRequest.getOutputValues()[0];
                // The last argument is true only when no outcome was given, which in the shown
                // callers means the first callback.
                CacheSql.CacheMetadata.StatusSql.updateStatusTableOnIncrementalLoaderSuccess(transactionContext.getSession(),
                        info, cacheGenKeyInfo.paramKey, cacheGenKeyInfo.cacheKey,
                        incrementalMaintenanceLevel.toString(), refreshOutcome == null);
                boolean b = cacheStatus.setIncrementalMaintenanceLevel(incrementalMaintenanceLevel.toString(), cacheGenKeyInfo.paramKey);
                if (logger.isDebug()) logger.debug((!b ? "Did not update" : "Updated") + " incremental maintenance level " + incrementalMaintenanceLevel + " for " + info.resourcePath);
            }
            else
                refreshCallbackProcedureRequest.invoke(new Value[]{});
            // A cancelled request raises here, before it would be closed as successful.
            RequestPrimitives.testCancelled(refreshCallbackProcedureRequest, refreshCallbackPath.toString(), logger);
            refreshCallbackProcedureRequest.close(Request.REQUEST_STATUS_SUCCESS);

            if (logger.isDebug()) logger.debug("Invoked cache refresh callback " + refreshCallbackPath + " for " + info.resourcePath + " using " + FormatPrimitives.LS + transactionContext.getRequestEnvironment());
        }
        catch (Throwable t)
        {
            // When an incremental second callback fails, the status row gets the root-cause
            // message and the next cache key from the cache manager before the error is rethrown.
            if (info.isPullBasedIncremental && refreshOutcome != null)
            {
                String failureMessage = ExceptionPrimitives.determineRootCausalMessage(t);
                CacheGenKeyInfo failedCacheGenKeyInfo = CacheManager.Provider.getInstance().getNextCacheKey(transactionContext.getSession(), transactionContext, info, info.resourcePath, info.resourceId, cacheGenKeyInfo.paramKey);
                CacheSql.CacheMetadata.StatusSql.updateStatusTableOnDeltaLoaderFailure(transactionContext.getSession(), info, cacheGenKeyInfo.paramKey, cacheGenKeyInfo.cacheKey, failedCacheGenKeyInfo.cacheKey, failureMessage);
            }
            throw t;
        }
        finally
        {
            if (incrementalRefresh)
                cacheStatus.setIncrementalRefresh(false, cacheGenKeyInfo.paramKey);
            // A request still open after an exception is closed as failed here; a request already
            // closed on success is left alone.
            RequestPrimitives.failUnclosed(refreshCallbackProcedureRequest, null, logger);
        }
    }
    
    /**
     * Reports a successful refresh of one key. For the incremental callback the order matters: END
     * runs before the status table is written, and SUCCESS runs only after the cache manager has
     * recorded the success. An exception from the status update is thrown after the identity is
     * restored, so refreshVariant handles the key as failed. The status row gets the byte count;
     * the profile gets the time, rows and columns.
     */
    private void reportSuccess(Session session, CacheKey cacheKey, String paramKey, Metrics metrics, long eventId, long startTime, IncrementalCacheMaintainerCallback callback) throws Exception
    {
        if (callback != null)
           callback.call(IncrementalCacheMaintainerCallback.Kind.END);

        SecurityContext prevContext = null;  
        try
        {
            // Switch temporarily to the admin identity when in automatic mode.
            if (info.isAuto)
                prevContext = IdentityService.Provider.getInstance().beginContext(-1973);

            // Without a status table only a log line is written; the cache manager is still told
            // of the success below.
            if (info.dsStatusTable != null)
            {
                CacheSql.CacheMetadata.StatusSql.updateStatusTableEnd(session, info, paramKey, cacheKey.cacheKey, true/*success*/, metrics.bytes/*numBytes*/, null/*message*/);
            }
            else
            {
                logger.log("Unable to update status table for cache failure for " +
                    info.resourcePath + " with cache key " + cacheKey     +
                ": The status table is null.");
            }
    
            if (logger.isDebug()) logger.debug("Refresh finished successfully [cachekey = " + cacheKey + "]");
        }
        finally
        {
            if (prevContext != null)
                IdentityService.Provider.getInstance().setContext(prevContext);
        }
        
        DefaultCacheManager.getInstance().reportCacheRefreshSuccess(info.resourceId, paramKey, startTime, cacheKey, info.isAuto);
            
        if (callback != null)
            callback.call(IncrementalCacheMaintainerCallback.Kind.SUCCESS);
            
        ServerEvents.logCacheRefreshEnd(eventId, info.resourcePath, paramKey);
            
        // Record the load time and row count in the server profile
        ServerProfile.setTimeAndRows("caching.dataload", (System.currentTimeMillis() - startTime), metrics.rows, metrics.numColumns);
    }
    
    /**
     * Reports a successful delta-loader run without writing the status table; any status update
     * for this case is made in invokeCallback. Other nodes are notified unless in automatic mode.
     * The shown caller passes zero metrics, so the profile records the elapsed time with no rows.
     */
    private void reportDeltaLoaderSuccess(String paramKey, Metrics metrics, long eventId, long startTime) throws Exception
    {
        if (!info.isAuto)
           CacheManager.Provider.getInstance().notifyClusterOfStatusChange(info.resourcePath, info.resourceType, paramKey, "FINISH", startTime, -1L, "SUCCESS");
        ServerEvents.logCacheRefreshEnd(eventId, info.resourcePath, paramKey);
        // Record the load time and row count in the server profile
        ServerProfile.setTimeAndRows("caching.dataload", (System.currentTimeMillis() - startTime), metrics.rows, metrics.numColumns);
    }
    
    /**
     * Reports a failed refresh of one key; a failing FAILURE callback is only logged. The full
     * error goes to the task log only when the basic checks passed, the manager is not shutting
     * down and caching is still enabled for the resource. The status row gets the root-cause
     * message and the given condition, under the admin identity in automatic mode.
     */
    private void reportFailure(Session session, CacheStatus cacheStatus, int cacheKey, String paramKey, boolean passedBasicChecks, long eventId, long startTime, IncrementalCacheMaintainerCallback callback, 
            Throwable t, String statusCondition)
    {
        if (callback != null)
        {
            try
            {
                callback.call(IncrementalCacheMaintainerCallback.Kind.FAILURE);
            }
            catch (Exception e)
            {
                logger.log(e.getMessage());
            }
        }
        
        String message = 
            "Unable to refresh cache data for cachekey=" + cacheKey + " '" +
            info.resourcePath + "', paramKey=" + paramKey;
        if (passedBasicChecks && !DefaultCacheManager.getInstance().isShutdown() && resourceConfigured(info.resourceId))
        {
            taskLogger.log(message, t);
        }

        // Log the refresh failure event.
        ServerEvents.logCacheRefreshFailed(eventId, info.resourcePath, paramKey, t);

        // Need to determine the root cause for the status table.
        String statusMessage = ExceptionPrimitives.determineRootCausalMessage(t);

        SecurityContext prevContext = null;
        try
        {
            // Switch temporarily to the admin identity when in automatic mode.
            if (info.isAuto)
                prevContext = IdentityService.Provider.getInstance().beginContext(-1973);
            
            if (logger.isDebug()) logger.debug("Update status table for cache failure for " +
                info.resourcePath + " with cache key " + cacheKey);
            if (info.dsStatusTable != null)
            {
                CacheSql.CacheMetadata.StatusSql.updateStatusTableEnd(session, info, paramKey, cacheKey, 
                        false/*success*/, 0L/*numBytes*/, statusMessage, statusCondition);
                if (logger.isDebug()) logger.debug("Refresh failed [cachekey = " + cacheKey + "]");
            }
            else
            {
                taskLogger.log("Unable to update status table for cache failure for " +
                    info.resourcePath + " with cache key " + cacheKey +
                ": The status table is null, because ", t);
            }
        }
        catch (Throwable t2)
        {
            // we failed trying to update the status table so mask this and log
            // a separate message, leaving the original Exception intact.
            if (!DefaultCacheManager.getInstance().isShutdown())
            {
                taskLogger.log("Unable to update status table with failure information", t2);
                
                // Record the failed status update on the cache status.
                if (cacheStatus != null && info.dsStatusTable != null)
                {
                    cacheStatus.dbStatusUpdateFailure =
                        new CacheStatus.DBStatusUpdateFailure(paramKey, cacheKey, statusMessage, 
                                statusCondition);
                }
            }
        }
        finally
        {
            if (prevContext != null)
                IdentityService.Provider.getInstance().setContext(prevContext);
        }

        // The cache manager is told of the failure even when the status table update above failed.
        DefaultCacheManager.getInstance().reportCacheRefreshFailure(info.resourceId, paramKey, 
            startTime, cacheKey, statusMessage, info.isAuto, t);

        if (logger.isDebug())
        {
            final CacheStatus cs = DefaultCacheManager.getInstance().getCacheStatus(null, info.resourceId);
            logger.debug("Cache status for " + info.resourcePath + " at end of cache refresh failure: " + cs);
        }
    }

    /**
     * Reports a failed delta-loader run without writing the status table; when the callback
     * procedure itself failed, invokeCallback has already written the failure there. The local
     * cache status is reloaded for this param key, and other nodes get a FINISH notice with FAILED
     * unless in automatic mode. The task log is written under the same three conditions as in
     * reportFailure.
     */
    private void reportDeltaLoaderFailure(TransactionContext transactionContext, CacheStatus cacheStatus, int cacheKey, String paramKey, boolean passedBasicChecks, long eventId, long startTime, Throwable t)
    {
        String message =
            "Unable to incrementally refresh cache data for cachekey=" + cacheKey + " '" +
            info.resourcePath + "', paramKey=" + paramKey;
        if (passedBasicChecks && !DefaultCacheManager.getInstance().isShutdown() && resourceConfigured(info.resourceId))
        {
            taskLogger.log(message, t);
        }

        // Log the refresh failure event.
        ServerEvents.logCacheRefreshFailed(eventId, info.resourcePath, paramKey, t);

        // Update local status
        cacheStatus.loadStatus(transactionContext, false, paramKey); // Update incremental status

        if (!info.isAuto)
           CacheManager.Provider.getInstance().notifyClusterOfStatusChange(info.resourcePath, info.resourceType, paramKey, "FINISH", startTime, -1L, "FAILED");
    }

    /**
     * True only when the resource still exists and caching is enabled on it, so a resource that is
     * only incremental gives false. Uses its own short-lived read-only connection, which is closed
     * even if the lookup throws.
     */
    private static boolean resourceConfigured(int resourceId)
    {
        RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        try
        {
            Resource resource = repoConn.getResource(resourceId);
            if (resource == null)
                return false;
            if (CacheApi.isCacheEnabled(resource))
                return true;
            return false;
        }
        finally
        {
            repoConn.close(false);
        }
    }

    /**
     * Builds one line from a throwable and its causes, outermost first, joined by " - Cause: ".
     * Messages are gathered root cause first. The root message starts the result, whatever its
     * length, and outer messages are put in front until the next one would make it longer than 255
     * characters, so outer messages are dropped before inner ones. Example: "load failed" caused
     * by "timeout" gives "load failed - Cause: timeout", 28 characters.
     */
    private static String chainCausalMessages(Throwable t)
    {
        List<String> messages = new ArrayList<>();

        messages.add(pickMessage(t));
        while ((t = t.getCause()) != null)
            messages.add(0, pickMessage(t));

        String causeLink = " - Cause: ";
        StringBuilder result = new StringBuilder();
        result.append(messages.remove(0));
        while (!messages.isEmpty())
        {
            String caused = messages.remove(0);
            if (caused.length() + causeLink.length() + result.length() > 255)
                break;
            result.insert(0, causeLink);
            result.insert(0, caused);
        }

        return result.toString();
    }

    /**
     * Uses the class name when the message is null or empty, so every link in the chain has some
     * text.
     */
    private static String pickMessage(Throwable t)
    {
        String result = t.getMessage();
        return (result == null || result.isEmpty()) ?  t.getClass().getName() : result;
    }

    /**
     * Loads one key of a cached table and returns its metrics, and for incremental caching a
     * callback that finishes the initial load. Incremental tables read a snapshot taken by the
     * incremental cache maintainer through a separate transaction. Other tables first try native
     * loading by the target data source when it is enabled; if that yields no metrics, the source
     * is queried in tcontext and insertDataToTable loads the rows. The assertion requires a bucket
     * path exactly when storage is in OTPS mode.
     */
    private Pair<Metrics, IncrementalCacheMaintainerCallback> cacheTableData(TransactionContext tcontext, Table sourceTable, CacheGenKeyInfo keyInfo, MeterListener meterListener) throws Exception
    {
        assert (((keyInfo.otpsBucketPath != null)/*OTPS Mode*/ && info.isInOTPSMode()) ||
                ((keyInfo.otpsBucketPath == null)/*Regular Mode*/ && !info.isInOTPSMode())) : 
            "OTPSBucket=" + keyInfo.otpsBucketPath + " Caching Mode = " + info.getStorageType();

        Metrics metrics = null;
        
        IncrementalCacheMaintainer icm = null;
        IncrementalCacheMaintainerCallback callback = null;
        Pair<QEPreparedStatement, Map<Integer, Long>> snapshot = null;
        SqlRequest req = null;
        TransactionContext snapshotExecutionContext = null;
        int resourceId = sourceTable.getId();
        
        try
        {
            if (CacheApi.isCacheIncremental(sourceTable))
            {
                if (!DefaultCacheManager.getInstance().isEventServer())
                    logger.log("request to queryTableData for " + sourceTable.getPath() + " on request server: " + CacheSql.CacheMetadata.getServerId());
                icm = DefaultCacheManager.getInstance().getIncrementalCacheMaintainer();
                assert icm != null : "Cannot perform initial load for " + sourceTable.getPath() + ".  It's configured for incremental caching but CMS is not installed on " + CacheSql.CacheMetadata.getServerId();

                // This thread is passed as the Cancellable for the snapshot.
                snapshot = icm.getInitialLoadSnapshot(resourceId, keyInfo.cacheKey, this);
                assert(snapshot != null) : "Snapshot for " + sourceTable.getPath() + " is null";
                
                // Query the source in a separate transaction on the snapshot's repository connection.
                int snapshotCid = snapshot.getLeft().getCid();
                // The separate transaction uses a read-only connection with the cid of the
                // snapshot's prepared statement.
                snapshotExecutionContext = TransactionManager.createTransaction(tcontext.getSession(), TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0, 
                                    RepositoryManager.Provider.getInstance().getReadOnlyConnection(snapshotCid));
                req = CacheSql.CacheDataSql.SourceSql.queryTableDataIncremental(snapshotExecutionContext, sourceTable, snapshot);
            }
            else
            {
                // native cache loading
                boolean enableNativeLoading = 
                    NewConfig.getBoolean("/server/config/cache/loading/enableNativeLoading");

                if (enableNativeLoading)
                {
                    // Native loading runs in its own transaction, on a read-only connection with
                    // tcontext's cid, and commits only after postLoadViewCache; the finally block
                    // rolls it back in every other case.
                    TransactionContext nativeExecutionContext = TransactionManager.createTransaction(tcontext.getSession(), TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0, 
                        RepositoryManager.Provider.getInstance().getReadOnlyConnection(tcontext.getRepositoryConnection().getCid()));
                    Table targetTable = null;
                    
                    try
                    {
                        DataSource targetDataSource = nativeExecutionContext.getDataSource(info.dsId);
                        // In OTPS mode the target is the key's bucket; otherwise it is the storage
                        // target named result, and only that one has this key's rows cleared
                        // before loading.
                        String targetTableName = info.isInOTPSMode() ? keyInfo.otpsBucketPath : info.storageTargets.get("result");
                        targetTable = getTable(nativeExecutionContext, targetTableName);
                        if (!info.isInOTPSMode())                
                            CacheSql.CacheDataSql.TargetSql.clearCacheDataByKey(nativeExecutionContext.getSession(), targetTable.getPath().toString(), keyInfo.cacheKey);
                                                    
                        metrics = targetDataSource.loadViewCache(targetTable, sourceTable, keyInfo.cacheKey, meterListener, nativeExecutionContext, info.isInOTPSMode());
                        targetDataSource.postLoadViewCache(true/*success*/, targetTable, nativeExecutionContext);
                        nativeExecutionContext.commit();
                        
                        if (logger.isDebug()) logger.debug("Used native loading to cache " + sourceTable.getPath());
                    }
                    catch (DataSource.CacheNativeLoadingNotSupportedException e)
                    {        
                        // Unsupported native loading leaves metrics null, so the query route below
                        // runs instead.
                        if (logger.isDebug()) 
                            logger.debug("Native cache loading" + 
                                (targetTable != null ? " of " + targetTable.getPath() : "") + 
                                " is not supported. Will attempt loading through CIS. Cause: " + 
                                FormatPrimitives.LS + com.telrator.common.StackTraceUtil.getExceptionStackTrace(e));
                    }
                    catch (com.telrator.common.workflow.Cancellable.CancellationException e)
                    {
                        if (logger.isDebug()) 
                            logger.debug("Native cache loading" + (targetTable != null ? " of " + targetTable.getPath() : "") + " was cancelled.");
                        // Cancellation is rethrown instead of falling back to the query route.
                        throw e;
                    }
                    catch(Throwable t)
                    {        
                        // Any other failure removes the partial data, by truncating the OTPS
                        // bucket or deleting this key's rows, and then falls back to the query
                        // route. If the removal also fails, both stack traces are thrown in one
                        // exception.
                        if (logger.isDebug()) 
                            logger.debug("Native cache loading" + 
                                        (targetTable != null ? " of " + targetTable.getPath() : "") + " failed. Will attempt compensation. Cause: " + 
                                        FormatPrimitives.LS + com.telrator.common.StackTraceUtil.getExceptionStackTrace(t));
                        
                        //to compensate, we will delete failed data 
                        try 
                        {                            
                            if (info.isInOTPSMode())
                            {
                                CacheSql.CacheDataSql.TargetSql.truncateOTPSBuckets(tcontext.getSession(), Collections.singletonList(keyInfo.cacheKey), info);
                            }
                            else
                            {
                                CacheSql.CacheDataSql.TargetSql.clearCacheDataByKey(tcontext.getSession(), targetTable.getPath().toString(), keyInfo.cacheKey);
                            }
                        }
                        catch (Exception compensationException)
                        {
                            throw new Exception("Native cache loading" + 
                                            (targetTable != null ? " of " + targetTable.getPath() : "") + " failed. Cause: " + 
                                            FormatPrimitives.LS + com.telrator.common.StackTraceUtil.getExceptionStackTrace(t) + FormatPrimitives.LS +
                                            " Compensation attempt also failed. Cause: " + FormatPrimitives.LS + com.telrator.common.StackTraceUtil.getExceptionStackTrace(compensationException));
                        }
                        
                        if (logger.isDebug()) 
                            logger.debug("Native cache loading failure of " + 
                                    (targetTable != null ? " of " + targetTable.getPath() : "") + " was successfully compensated. Will attempt loading using JDBC.");
                    }
                    finally
                    {
                        try
                        {
                            if (!nativeExecutionContext.isFinished())
                                nativeExecutionContext.rollback();
                        }
                        catch (Exception e)
                        {
                            logger.warn("Rollback failed.", e);
                        }
                    }
                }
                                
                // load data through a query on the source
                if (metrics == null)
                {
                    req = CacheSql.CacheDataSql.SourceSql.queryTableData(tcontext, sourceTable, null, true, false);
                }
            }
            
            // The incremental route passes its result cursor directly. The regular route passes no
            // cursor but hands the query request to insertDataToTable, which loads it in parallel
            // or re-runs it as a child request.
            if (metrics == null)
            {
                TableCursor tc = icm != null ? req.getResultCursor() : null;
                String tableName = info.isInOTPSMode() ? keyInfo.otpsBucketPath : info.storageTargets.get("result");
                metrics = insertDataToTable(tcontext, tcontext.getRepositoryConnection(), tableName, info, keyInfo.cacheKey, tc, meterListener, sourceTable, icm, icm != null ? null : (QESqlRequest)req);
                req.close(Request.REQUEST_STATUS_SUCCESS);
            }
                
            // Update column stats when configured for cache refresh and the table is not in a cache policy
            if (StatisticsApi.isOnCacheRefresh(sourceTable) && !(CacheGroupApi.getCachePolicy(sourceTable) != null))
                StatisticsManager.gatherCached(sourceTable, false);

            // After an incremental load, both the snapshot transaction and tcontext are committed
            // here, before the callback is built; from then on the reporting methods call END,
            // SUCCESS or FAILURE on the maintainer.
            if (snapshot != null)
            {
                snapshotExecutionContext.commit();
                tcontext.commit();
                
                final IncrementalCacheMaintainer icmF = icm;
                final Map<Integer, Long> dataSourceTimes = snapshot.getRight();
                callback = new IncrementalCacheMaintainerCallback()
                {
                    @Override
                    public void call(Kind kind) throws Exception
                    {
                        switch (kind)
                        {
                        case END:
                            icmF.onInitialLoadEnd(dataSourceTimes, resourceId, keyInfo.cacheKey);
                            break;
                            
                        case SUCCESS:
                            icmF.onInitialLoadSuccess(resourceId);
                            break;
                            
                        case FAILURE:
                            icmF.onInitialLoadFailure(resourceId);
                            break;
                            
                        default:
                            throw new IllegalStateException("Unrecognized callback kind: " + kind);
                        }
                    }
                };
                
                // Null out icm so that it is not used in the finally block
                icm = null;
            }
        
            return new Pair<>(metrics, callback);
        }
        catch(Exception ex)
        {
            taskLogger.log(ex);
            throw ex;
        }
        finally
        {
            // A request still open is closed as failed. A maintainer not handed over to a callback
            // is told the initial load failed. The snapshot statement is closed, and its
            // transaction is rolled back if still open.
            if (req != null && !req.isClosed())
                req.close(Request.REQUEST_STATUS_FAILED);
            
            if (icm != null)
                icm.onInitialLoadFailure(resourceId);
            
            if (snapshot != null)
            {
                snapshot.getLeft().close();
                if (snapshotExecutionContext != null && !snapshotExecutionContext.isFinished())
                    snapshotExecutionContext.rollback();
            }
        }
    }

    /**
     * Invokes a cached procedure with inputs parsed from paramKey and stores every output under
     * this cache key. Outputs of base type 4097 are read as table cursors and loaded into the
     * storage target named after the output. All other outputs are copied, in order, into one row
     * loaded into the storage target with the empty name. Example: outputs orders (base type
     * 4097), total and label load orders' rows into storageTargets["orders"] and one row (total,
     * label) into storageTargets[""].
     */
    private Metrics cacheProcedureData(TransactionContext tcontext, Procedure proc, String paramKey, int cacheKey, MeterListener listener) throws Exception
    {
        ProcedureRequest req = null;
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        try
        {
            req = RequestManager.Provider.getInstance().createProcedureRequestNoAuthCheckInternal(null, tcontext, Integer.MIN_VALUE, false, proc.getPath(), proc);
            RecordDataType inDt = proc.getSignatureDataType().getInputType();
            Value[] inputValues;
            try
            {
                // A parse failure is logged at debug level and replaced by an ApiException naming
                // the resource.
                inputValues = ExecuteApi.populateValues(inDt, paramKey);
            }
            catch (Throwable ex)
            {
                logger.debug(ex);
                throw new ApiException("ServerError", 9901175, new Object[]{info.resourcePath});
            }
                    
            req.invoke(inputValues);

            RecordDataType procDt = proc.getSignatureDataType();
            RecordDataType outDt = procDt.getOutputType();
            Value[] outputValues = req.getOutputValues();
            // The request must return exactly one value per declared output.
            if (outDt.getNumElements() != outputValues.length)
                throw new ApiException("ServerError", 9901176, new Object[]{info.resourcePath});

            // collect scalars for the default table and update metrics
            int pos = 0;
            Value[] scalars = null;
            RecordDataType scalarsDt = null;
            // Scalars are collected only when a storage target with the empty name exists and the
            // outputs map has a record type under that name; a scalar output without one is an
            // error.
            if (info.storageTargets.get("") != null)
            {
                Map outMap = CacheUtil.getResourceOutputsMap(procDt);
                scalarsDt = (RecordDataType) outMap.get("");
                if (scalarsDt != null)
                    scalars = scalarsDt.createValueArray();
            }
            Metrics m = new Metrics(0L, 0/*rows*/, 0/*cols*/);
            for (int i = 0; i < outputValues.length; i++)
            {
                if (outDt.getElementType(i).getBaseType() == 4097)
                {
                    String tableName = info.storageTargets.get(outDt.getElementName(i));
                    TableCursor tc = outputValues[i].getTableCursor();
                    // An output without a cursor is skipped and adds nothing to the metrics.
                    if (tc != null)
                    {
                        m.add(insertDataToTable(tcontext, repoConn, tableName, info, cacheKey, tc, listener, proc));
                    }
                }
                else
                {
                    if (scalars == null)
                    {
                        if (logger.isDebug()) logger.debug("Found unexpected scalar output parameter " + i);
                        throw new ApiException("ServerError", 9901176, new Object[]{info.resourcePath});
                    }
                    // pos counts scalars, not output positions, so scalars fill the row in the
                    // order they appear among the outputs.
                    scalars[pos++].copyFrom(outputValues[i]);
                }
            }
            if (scalars != null)
            {
                String tableName = info.storageTargets.get("");
                
                // populate given scalars into dummy output Table
                TableData td = new TableData(scalarsDt);
                td.addRow(scalars);

                m.add(insertDataToTable(tcontext, repoConn, tableName, info, cacheKey, td.getTableCursor(), listener, proc));
            }

            // The request is closed as successful only after all inserts; otherwise the finally
            // block closes it as failed.
            req.close(Request.REQUEST_STATUS_SUCCESS);
            return m;
        }
        finally
        {
            if (req != null && ! req.isClosed())
                req.close(Request.REQUEST_STATUS_FAILED);
        }
    }

    /**
     * Loads a cursor with no incremental maintainer and no source request, so parallel loading is
     * never chosen and bulk loading may be.
     */
    private Metrics insertDataToTable(TransactionContext tcontext, RepositoryConnection repoConn, String tableName, CacheMetaInfo info, int cacheKey, TableCursor tc, MeterListener listener, Resource cachedResource) throws Exception
    {
        return insertDataToTable(tcontext, repoConn, tableName, info, cacheKey, tc, listener, cachedResource, null, null);
    }

    /**
     * Writes one cursor or source query into a cache target table for a cache key and returns the
     * loaded bytes, rows and column count. There are three routes: a parallel workflow when a
     * source request is given and parallel loading is enabled; a bulk data-source load when
     * neither a maintainer nor a request is given and the debug bulk flag is set; otherwise
     * row-by-row inserts in a separate transaction. With a maintainer, the target index is dropped
     * before the load and recreated after it.
     */
    private Metrics insertDataToTable(TransactionContext tcontext, RepositoryConnection repoConn, String targetTablePathname, CacheMetaInfo info, int cacheKey, TableCursor tc, MeterListener listener, Resource cachedResource, IncrementalCacheMaintainer icm, QESqlRequest tableReadRequest) throws Exception
    {
        Table targetTable = getTable(tcontext, targetTablePathname);
        // Column ids are taken in the target table's column order and used by every insert route.
        int[] targetColumnIds = new int[targetTable.getNumColumns()];
        for (int j = 0; j < targetTable.getNumColumns(); j++)
        {
            targetColumnIds[j] = targetTable.getColumn(j).getId();
        }
        // The data source connection already open in tcontext is reused; otherwise one is obtained
        // from the data source for tcontext.
        DataSourceConnection targetDataSourceConnection = tcontext.getConnection(info.dsId);
        if (targetDataSourceConnection == null)
        {
            DataSource datasource = tcontext.getDataSource(info.dsId);
            targetDataSourceConnection = datasource.getDataSourceConnection(tcontext);
        }

        // Clear previous data before loading; OTPS buckets are not cleared here
        if (!info.isInOTPSMode())
        {
            int deletedRows = CacheSql.CacheDataSql.TargetSql.clearCacheDataByKey(tcontext.getSession(), targetTablePathname, cacheKey);
            
            if (logger.isDebug()) logger.debug("Removed " + deletedRows + " from " + targetTablePathname);
        }
        
        if (icm != null)
            icm.dropCacheTableIndex(targetTable);
        
        // parallel cache loading
        Workflow cacheLoadingWorkflow = null;
        if (tableReadRequest != null)
        {
            boolean enableParallelLoading = 
                NewConfig.getBoolean("/server/config/cache/loading/enableParallelLoading");
        
            if (enableParallelLoading)
            {
                cacheLoadingWorkflow = ParallelCacheLoader.buildCacheLoadingWorkflow(
                    cacheKey, listener, repoConn.getCid(), targetTable, targetColumnIds,
                    targetDataSourceConnection, tcontext.getSession(), tableReadRequest,
                    (Table)cachedResource, false, info.isInOTPSMode());
            }
        }
        
        if (cacheLoadingWorkflow != null)
        {
            cacheLoadingWorkflow.execute();

            if (logger.isDebug()) logger.debug("Used parallel loading to cache " + cachedResource.getPath());        
            
            // After a parallel load, the source request's row count is set from the listener's
            // count, or 0 without a listener.
            tableReadRequest.setSyntheticRowCount(listener == null ? 0 : listener.getCurrentRowCount());
        }
        else
        {
            // In the shown callers this is reached only for procedure outputs, since
            // cacheTableData passes either a maintainer or a source request.
            if (icm == null && tableReadRequest == null)
            {
                if (ConfigValue.get("/server/config/debug/enableBulkDataLoading").getBoolean())
                {
                    DataSource targetDataSource = targetDataSourceConnection.getDataSource();
                    try
                    {
                        Metrics result = targetDataSource.loadData(targetTable, null, Collections.singletonList(tc), cachedResource, cacheKey, tcontext);
                        if (logger.isDebug()) 
                            logger.debug(new StringBuilder("Used fast loading to cache ").append(result.getRows()).append(" rows").append(" of ").append(cachedResource.getPath()).append("[").append(cacheKey).append("]")
                                    .append(" into ").append(targetTablePathname).toString());
                        // A bulk load returns the data source's own metrics at once, skipping the
                        // row-by-row insert and the debug line below.
                        return result;
                    }
                    catch (DataSource.DataLoadNotSupportedException e)
                    {   
                        //Do nothing, we will be using JDBC to cache
                        if (logger.isDebug()) 
                            logger.debug(new StringBuilder("Fast loading not supported. Will use JDBC to cache").append(cachedResource.getPath()).append("[").append(cacheKey).append("]")
                                    .append(" into ").append(targetTablePathname).toString());
                    }
                    catch (com.telrator.common.workflow.Cancellable.CancellationException e)
                    {
                        if (logger.isDebug()) 
                            logger.debug("Native cache loading" + (targetTable != null ? " of " + targetTable.getPath() : "") + " was cancelled.");
                        throw e;
                    }
                    catch(Throwable t)
                    {        
                        // Any other bulk failure deletes this key's rows and falls back to
                        // row-by-row loading; if the deletion fails, both stack traces are thrown
                        // together.
                        if (logger.isDebug()) 
                            logger.debug("Native cache loading" + 
                                        (targetTable != null ? " of " + targetTable.getPath() : "") + " failed. Will attempt compensation. Cause: " + 
                                        FormatPrimitives.LS + com.telrator.common.StackTraceUtil.getExceptionStackTrace(t));
                        
                        //to compensate, we will delete failed data 
                        try 
                        {
                            CacheSql.CacheDataSql.TargetSql.clearCacheDataByKey(tcontext.getSession(), targetTable.getPath().toString(), cacheKey);
                        }
                        catch (Exception compensationException)
                        {
                            throw new Exception("Native cache loading" + 
                                            (targetTable != null ? " of " + targetTable.getPath() : "") + " failed. Cause: " + 
                                            FormatPrimitives.LS + com.telrator.common.StackTraceUtil.getExceptionStackTrace(t) + FormatPrimitives.LS +
                                            " Compensation attempt also failed. Cause: " + FormatPrimitives.LS + com.telrator.common.StackTraceUtil.getExceptionStackTrace(compensationException));
                        }
                        
                        if (logger.isDebug()) 
                            logger.debug("Native cache loading failure of " + 
                                    (targetTable != null ? " of " + targetTable.getPath() : "") + " was successfully compensated. Will attempt loading using JDBC.");
                    }
                }
            }

            QESqlRequest childRequest = null;
            try
            {
                // without a cursor, re-run the table read request as a child request
                if (tc == null)
                {
                    // The child request re-runs the source request's SQL in the source request's
                    // transaction; this path needs tableReadRequest whenever tc is null.
                    childRequest = (QESqlRequest)(RequestManager.Provider.getInstance()).createSqlRequest(tableReadRequest, 
                        tableReadRequest.getTransactionContext(), tableReadRequest.getSourceCode(), false, true);
                    childRequest.execute();
                    tc = childRequest.getResultCursor();
                }            
                // Outside OTPS mode, rows are wrapped in a CacheKeyCursor built with the cache key
                // and this thread as its Cancellable; in OTPS mode they pass unchanged. The meter
                // cursor is built with the target table's data type and the listener.
                TableCursor cacheCursor = info.isInOTPSMode() ? tc : new CacheKeyCursor(cacheKey, tc, this);
                TypeMapMeterCursor meterCursor = new TypeMapMeterCursor(targetTable.getTableDataType(), cacheCursor, listener);
                targetDataSourceConnection.insertInSeparateTxn(targetTable.getId(), targetColumnIds, meterCursor);                    
                meterCursor.close();
        
                if (childRequest != null)
                {
                    // A child request found closed after the insert was terminated, so the load
                    // fails even though the insert returned.
                    if (childRequest.isClosed())
                        throw new Exception("Request was terminated. [" + childRequest.getSourceCode() + "]");   
                    childRequest.close(Request.REQUEST_STATUS_SUCCESS);
                }
                
                if (cachedResource != null)
                {
                    if (logger.isDebug()) logger.debug("Used regular loading to cache " + cachedResource.getPath());
                }
            }
            finally
            {
                if (childRequest != null && !childRequest.isClosed())
                    childRequest.close(Request.REQUEST_STATUS_FAILED);
            }
        }
        
        if (logger.isDebug()) logger.debug("** (Refresh) " + info.resourcePath + " using " + cacheKey + " loaded " + targetTablePathname + " with " + (listener == null ? "unknown" : String.valueOf(listener.getCurrentRowCount())) + " rows");

        // The index dropped before the load is recreated only when the load succeeds; an exception
        // skips this step.
        if (icm != null)
            icm.createCacheTableIndex((Table)cachedResource, targetTable);
        
        // Counts come from the listener (0 without one), and the column count is that of the target table.
        return new Metrics(listener == null ? 0L : listener.getCurrentByteCount(), listener == null ? 0 : listener.getCurrentRowCount(), targetColumnIds.length);
    }

    /**
     * Looks up the table by path through tcontext's repository connection and casts the result to
     * Table.
     */
    private static Table getTable(TransactionContext tcontext, String tableName)
    {
        return (Table)tcontext.getRepositoryConnection().getResource(new Path(tableName), (short) 2, 32);
    }

    /**
     * Only sets the flag; refreshVariant acts on it at its check before the commit. The snapshot
     * and the cache-key cursors that received this object as their Cancellable can also see it.
     */
    public void cancel()
    {
        canceled = true;
    }

    public boolean isCancelled()
    {
        return canceled;
    }

}
