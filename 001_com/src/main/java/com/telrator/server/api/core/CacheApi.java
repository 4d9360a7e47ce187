package com.telrator.server.api.core;

import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.Pair;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.api.Schedule;
import com.telrator.common.cache.CacheConstants;
import com.telrator.common.cache.CacheUtil;
import com.telrator.common.config.NewConfig;
import com.telrator.common.config.primitives.ConfigurationPrimitives;
import com.telrator.common.logging.Logger;
import com.telrator.common.primitives.CollectionPrimitives;
import com.telrator.common.primitives.StringPrimitives;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.cache.CacheException;
import com.telrator.server.cache.CacheGenKeyInfo;
import com.telrator.server.cache.CacheKey;
import com.telrator.server.cache.CacheManager;
import com.telrator.server.cache.CacheResources;
import com.telrator.server.cache.CacheSql;
import com.telrator.server.cache.CacheStatus;
import com.telrator.server.ddl.DDLBlock;
import com.telrator.server.ddl.DDLEngine;
import com.telrator.server.ddl.meta.CreateIndex;
import com.telrator.server.ddl.meta.DDLInfo;
import com.telrator.server.ddl.meta.DDLStatement;
import com.telrator.server.ddl.meta.DropIndex;
import com.telrator.server.qe.QueryEngine;
import com.telrator.server.qe.stats.CachedResourceStatisticsConfig;
import com.telrator.server.qe.util.QEDataSourceMetaInfo;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryAuthException;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.Trigger;
import com.telrator.server.repository.User;
import com.telrator.server.repository.primitives.MetadataPrimitives;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.PrivilegeTable;
import com.telrator.server.security.api.rbs.RowBasedSecurityApi;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionTlv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * Static operations for configuring resource caching and creating its storage tables. Cache
 * settings live as attributes on a resource's Metadata. Most entry points check effective right 1
 * and the resource type with checkCanCache before reading or writing them.
 */
public class CacheApi implements CacheConstants {
    static Logger logger = Logger.getLogger(CacheApi.class);
    static AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
    
    /**
     * Automatic storage keeps its target tables under this folder, and checkCompatibleMapping
     * refuses it for other storage modes.
     */
    public static final String AUTOMATIC_STORAGE_PATH = "/lib/sources/cacheDataSource";
    /**
     * The procedure called by the TIMER triggers that getResourceCacheTrigger creates.
     */
    public static final String CACHE_REFRESH_PROC_PATH = "/lib/resource/RefreshResourceCache";
    public static final String TABLE_TYPE_TARGETS = "TARGETS";

    private static final int MASK_SUID = 120;

    public enum CacheTableType { STATUS, TRACKING, TARGET };
 
    /**
     * Flush all data from a resource's cache table
     *  
     * @param tcontext
     * @param path
     * @param type
     */
    public static void clearResourceCache(TransactionContext tcontext, Path path, short type) {
        // Checks run in this order: effective right 1, resource privilege 2, cacheable type, not a
        // cache policy member, not incremental, enabled. The first failing check throws.
        azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 1);

        Metadata meta = ResourceApi.getResource(tcontext.getRepositoryConnection(), path, type, 2, true);

        checkCanCache(meta);
        
        Metadata cachePolicy = CacheGroupApi.getCachePolicy(meta);
        
        // Members of a cache policy cannot be cleared on their own. Clearing a policy itself
        // passes this check, because isCachePolicy is true for it.
        if (!CacheGroupApi.isCachePolicy(meta) && cachePolicy != null) {
            throw new ApiException( "IllegalState", 
                                    9901705,
                                    new Object[] {path});
        }

        // Incremental caches cannot be cleared through this call.
        if (isCacheIncremental(meta)) {
            throw new ApiException( "IllegalState", 
                    9902133,
                    new Object[] {path});
        }
        
        if (!isCacheEnabled(meta)) {
            throw new ApiException("IllegalState", 9901001, new Object[] { meta.getPath() });                
        }
        
        CacheManager cm = CacheManager.Provider.getInstance();
        cm.clearCache(tcontext, meta);
    }

    /**
     * Refreshes the cache for the specified resource without waiting for the load to finish.
     * 
     * @param tcontext
     * @param path
     * @param type
     */

    public static void refreshResourceCache(TransactionContext tcontext, Path path, short type) {
        // Asynchronous form: it does not wait and passes a null polling interval.
        refreshResourceCache(tcontext, path, type, false, null);

    }

    /**
     * Refreshes the cache for the specified resource.
     * 
     * @param tcontext
     * @param path
     * @param type
     * @param synchronous     wait until the cache is loaded
     * @param pollingInterval polling interval used while waiting
     * 
     */
    public static void refreshResourceCache(TransactionContext tcontext, Path path, short type, boolean synchronous, Long pollingInterval) {
        // Refresh needs effective right 1 plus resource privileges. Procedures (type 3) are looked
        // up with privilege mask 4, every other type with MASK_SUID.
        azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 1);

        int userPrivs = MASK_SUID;
        if (type == 3) {  
            userPrivs = 4;
        }

        Metadata meta = ResourceApi.getResource(tcontext.getRepositoryConnection(), path, type, userPrivs, true);
        Metadata cachePolicy = CacheGroupApi.getCachePolicy(meta);

        // A resource that belongs to a cache policy is refreshed through its policy, not on its
        // own. A request naming the policy itself passes this check.
        if (!CacheGroupApi.isCachePolicy(meta)) {
            if (cachePolicy != null) {

                // If individual caching is being requested and using cache policy we only allow
                // if coming from a TIMER.  Otherwise fail.
                String threadName = Thread.currentThread().getName();
                // Timer threads are recognised by "(TIMER)" appearing in the thread name after its
                // first character. A scheduled refresh of a policy member is dropped with a log
                // line, while any other caller gets 9901706.
                if (threadName != null && threadName.indexOf("(TIMER)") > 0) {
                    if (logger.isDebug()) { 
                        logger.info("Scheduled Cache refresh of resource " + path.toString() + " ignored as it belongs to a cache policy " + cachePolicy.getName());
                    }
                    return;
                }
                else
                    throw new ApiException("IllegalState", 
                            9901706,
                            new Object[] {path});
            }
        }
        
        int id = meta.getId();
        CacheManager cm = CacheManager.Provider.getInstance();
        // From here on, unlike the policy checks above, failures are recorded against the resource
        // id before being rethrown.
        try {
            checkCanCache(meta);

            // Incremental caches are not refreshed through this call. It returns without error
            // here, whereas clearResourceCache rejects them.
            if (isCacheIncremental( meta )){
                return;
            }
                
            if ( !isCacheEnabled( meta ) ) {
                throw new ApiException( "IllegalState", 9901002, new Object[] { meta.getPath() } );
            }

            String reason = "MANUAL";
            String threadName = Thread.currentThread().getName();
            // The same thread-name test as above decides whether the refresh is recorded as
            // SCHEDULED or MANUAL.
            if (threadName != null && threadName.indexOf("(TIMER)") > 0) {
                reason = "SCHEDULED";
            }
            
            // Waits up to 600000 ms, that is 10 minutes, for automatic bootstrap of this
            // resource's cache before asking for a refresh.
            cm.waitForAutoBootstrap(meta, 600000L);

            // When synchronous is false, the refresh is only started and the returned key is not
            // used further.
            CacheKey ck = cm.refreshCache(tcontext, id, null, reason);

            // If Sync then poll until cache refresh complete
            if (synchronous) {
                // Waits on the key just handed out. A null pollingInterval is passed on unchanged.
                cm.waitForCacheToBeLoaded(tcontext, meta, null, ck.cacheKey, pollingInterval);                
            }
           
        } catch(RuntimeException ex) {
            // Only RuntimeExceptions are caught here. They are reported as a failed refresh
            // attempt and rethrown unchanged.
            cm.reportRefreshAttemptFailure(id, ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Force a reload of the cache status table for the specified resource.
     * <p>
     * Normally the CacheMetaInfo information for a resource is cached for performance reasons, so any
     * direct manipulation of the status table (via data source) will not be noticed by the server.
     * Using this call the cache status table will be reloaded, and if in a cluster a notification
     * sent to other servers so they can reload their cache status table information as well.
     *  
     * @param repoConn
     * @param path
     * @param type
     */
    public static void loadCacheStatus(RepositoryConnection repoConn, Path path, short type) {
        // Only configured caches have a status table to reload. An unconfigured resource is
        // refused with 9901177 before the cache manager is used.
        azm.verifyEffectiveRight(repoConn, 1);
        Resource meta = (Resource) ResourceApi.getResource(repoConn, path, type, 2, true);
        checkCanCache(meta);
        if (!isCacheConfigured(meta)) {
            throw new ApiException("IllegalState", 
                                    9901177,
                                    new Object[] {path.toString()});
            }
        CacheManager cm = CacheManager.Provider.getInstance();
        cm.loadCacheStatus(meta);

        // The status is reloaded locally first, then the cluster is notified with a LOAD event so
        // the other servers reload their status information as well.
        cm.notifyClusterOfStatusChange(path.toString(),
                                meta.getType(),
                                null,
                                "LOAD",
                                0L,
                                0L,
                                "LOAD");
    }

    /**
     * Allocates the next cache key for a resource whose cache is configured and whose storage has
     * a status table; see validateApiCall for the checks. Pair it with updateCacheKeyStatus once
     * the load ends.
     */
    public static int createCacheKey(Session session, RepositoryConnection repoConn, Path path, short type) {
        Pair<CacheMetaInfo, Resource> pair = validateApiCall(repoConn, path, type);

        // Get the key information
        CacheGenKeyInfo keyInfo = 
            CacheManager.Provider.getInstance().getNextCacheKey(session, null, pair.getLeft(), path.toString(),
                    pair.getRight().getId(), null); 
                    
        return keyInfo.cacheKey;
    }

    /**
     * Get the current record for the specified key.
     * 
     * @param tcontext transaction context.
     * @param path path of the cached resource.
     * @param type type of the cached resource.
     * @param cacheKey cache key of the status row to return.
     * @return the cache status info of the specified cache key.
     */
    public static CacheManager.CacheStatusInfo getResourceCacheStatus(TransactionContext tcontext, Path path, short type, int cacheKey) {
        Pair<CacheMetaInfo, Resource> pair = validateApiCall(tcontext.getRepositoryConnection(), path, type);
        CacheManager cm = CacheManager.Provider.getInstance();

        // Get the key information
        return cm.getCacheStatusByKey(tcontext, pair.getLeft(), cacheKey);
    }

    /**
     * Updates the specified cache key status to COMPLETE or FAILED.  This assumes 
     * createCacheKey has already been called.
     * 
     * @param tcontext transaction context.
     * @param path resource path.
     * @param type resource type.
     * @param cacheKey cache key.
     * @param status status of update (false === FAILED) 
     * @param startTime start time of the refresh.
     * @param message failure message if known else null.
     * @throws com.telrator.common.api.ApiException specified cache key doesn't exist
     * 
     */
    public static void updateCacheKeyStatus(TransactionContext tcontext, Path path, short type, int cacheKey, boolean status, long startTime, String message) {
        // Steps run in order: mark the status row as ended, re-read it, report success or failure
        // to the manager, then clean up. If no row exists for cacheKey on re-read, 9901621 is
        // thrown.
        Pair<CacheMetaInfo, Resource> pair = validateApiCall(tcontext.getRepositoryConnection(), path, type);

        // Mark as complete
        CacheSql.CacheMetadata.StatusSql.updateStatusTableEnd(tcontext.getSession(), pair.getLeft(), null, cacheKey, status, 0L, message);

        // Update the refresh status.
        CacheManager.CacheStatusInfo csi = CacheManager.Provider.getInstance().getCacheStatusByKey(tcontext, pair.getLeft(), cacheKey);
        if (csi == null) {
            throw new ApiException("IllegalState",
                    9901621,
                    new Object[] {cacheKey, pair.getLeft().dsStatusTable});
        }

        if (status) {
            String fullBucketPath = null;
            // An OTPS refresh fills a bucket table, so a successful OTPS refresh must name its
            // bucket; the bucket path from the status row goes into the CacheKey. Other storage
            // modes pass a null bucket.
            if ((pair.getLeft()).isInOTPSMode()) {
                if (csi.bucket == null) {
                    // OTPS should have a bucket name
                    throw new ApiException("IllegalState",
                            9901622,
                            new Object[] {cacheKey, pair.getLeft().dsStatusTable});
                }
                fullBucketPath = csi.bucket;
            }
            CacheManager.Provider.getInstance().reportCacheRefreshSuccess(pair.getRight().getId(), null, startTime, new CacheKey(cacheKey, fullBucketPath), pair.getLeft().isAuto);
        } else {
            // The caller's message is wrapped as the cause, so the manager records the same text.
            CacheManager.Provider.getInstance().reportCacheRefreshFailure(pair.getRight().getId(), null, startTime, cacheKey, message, pair.getLeft().isAuto, new CompositeRuntimeException(new Throwable(message)));
        }

        // Runs after both success and failure.
        CacheManager.Provider.getInstance().cleanupCache(pair.getRight().getId());
    }

    /**
     * Shared checks for the key-level calls: effective right 1, resource privilege 2, cacheable
     * type, cache configured, and a status table known for the storage. Returns the cache meta
     * info and the resource together so callers need not look them up again.
     */
    private static Pair<CacheMetaInfo, Resource> validateApiCall(RepositoryConnection repoConn, Path path, short type) throws ApiException {
        azm.verifyEffectiveRight(repoConn, 1);
        Resource meta = (Resource) ResourceApi.getResource(repoConn, path, type, 2, true);
        checkCanCache(meta);
        if (!isCacheConfigured(meta)) {
            throw new ApiException("IllegalState", 
                    9901177,
                    new Object[] {path.toString()});
        }
        CacheMetaInfo info = new CacheMetaInfo(meta);
        // The error names the current user and domain when a user is bound to the thread,
        // otherwise "undefined" for both.
        if (info.dsStatusTable == null) {
            User u = SessionTlv.getUserInThread(repoConn);
            if (u == null) 
                throw new ApiException("IllegalState", 
                        9901163,
                        new Object[] {info.dsStatusTable, "undefined", "undefined"});
            else
                throw new ApiException("IllegalState", 
                        9901163,
                        new Object[] {info.dsStatusTable, u.getName(), u.getDomain().getName()});
        }
        return new Pair<CacheMetaInfo, Resource>(info, meta);
    }
    
    /**
     * Create target tables in a data source with appropriate columns.
     * <p>
     * Cache tables can be both new/be already existing as per createOrReplace 
     * 
     * @param tcontext
     * @param storageDataSourcePath path of the data source to use for storage.
     * @param storageTargets        map of output name to fully qualified path of the target table.
     * @param resourceDt            signature of the resource.
     * @param paramName             if null don't filter;
     *                              else restrict creation to this cursor parameter only. 
     * @param storageType           indicates if it is an OTPS refresh
     * @param cachedResource 
     * @param bucketInfo            information about query bucket(optional)
     * @param createOrReplace
     * @param introspectDdlChanges  introspect the created tables afterwards
     * @return a list of paths of the created tables.
     */
    
    public static List<String> createTargetTables(TransactionContext tcontext,
                                                  String storageDataSourcePath,
                                                  Map<String, String> storageTargets,
                                                  RecordDataType resourceDt,
                                                  String paramName,
                                                  String storageType,
                                                  Path cachedResource,
                                                  @Nullable ResourceCacheConfigInfo.BucketInfo bucketInfo,
                                                  boolean createOrReplace,
                                                  boolean introspectDdlChanges)
    {
        // The OTPS relational check runs before the rights check; for other storage types it does
        // nothing.
        assertStorageDSisRelational(tcontext.getRepositoryConnection(), storageDataSourcePath, storageType);

        azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 1);

        // Only the bucket mode of bucketInfo is used here. A null bucketInfo means no bucket mode.
        return createUsingDdl(tcontext, storageDataSourcePath,
                null, TABLE_TYPE_TARGETS,
                storageTargets, 
                resourceDt, paramName, 
                storageType, cachedResource, 
                bucketInfo == null ? null : bucketInfo.bucketMode, createOrReplace, introspectDdlChanges);
    }
    
    public static List<String> createTargetTablesOTPSAutoGen(TransactionContext tcontext, String storageDataSourcePath,
            ResourceCacheConfigInfo.BucketInfo bucketInfo, RecordDataType cachedResourceDt, Path cachedResource, boolean createOrReplace, boolean introspectDdlChanges) {
        // Each bucket table gets its own createTargetTables call with introspection switched off.
        // All buckets are then introspected together in one call below instead of once per table.
        assert bucketInfo != null && bucketInfo.bucketMode == CacheConstants.BucketMode.AUTO_GEN;
        Collection<String> tables = expandBucketNames(storageDataSourcePath, bucketInfo, tcontext).values();
        for (String tableName: tables) {
            Map<String, String> m = new HashMap<String, String>();
            m.put("result", tableName);
            // Each bucket is a single-output target keyed "result". It is created with storage
            // type DATA_SOURCE_OTPS, so no cachekey column is added.
            createTargetTables(tcontext, storageDataSourcePath, m, cachedResourceDt, null, "DATA_SOURCE_OTPS", cachedResource, bucketInfo, createOrReplace, false);
        }
        if (introspectDdlChanges) {
            // Introspect all tables as a single call.
            List<String> createdTables = introspectDdlChanges(tcontext.getSession(), tcontext.getRepositoryConnection(), storageDataSourcePath, new ArrayList<String>(tables));
            // The message is built only when debugging is on. The trailing ", " is removed when at
            // least one name was appended.
            StringBuilder sb = new StringBuilder(100);
            if (logger.isDebug()) {
                sb.append("Tables introspected while creating cache tables for otps resource : ");
                if (createdTables == null) {
                    sb.append("<NONE>");
                } else {
                    for (String s: createdTables) {
                        sb.append(s).append(", ");
                    }
                    if (createdTables.size() > 0) {
                        sb.delete(sb.length()-2, sb.length());
                    }
                }
                logger.log(sb.toString());
            }
            // Fewer introspected tables than buckets means at least one bucket was not picked up.
            // That case, and a null result, are reported as CacheException 1900001 listing all
            // bucket tables.
            if (createdTables != null && createdTables.size() >= tables.size()) {
                return createdTables;
            } else {
                throw new CacheException(1900001, tables);
            }
        } else {
            // Without introspection, the intended bucket paths are returned in bucket order.
            return new ArrayList<String>(tables);
        }
    }
    
    /**
     * Create the status or tracking table in a specified data source.
     * <p>
     * Cache tables can be both new/be already existing as per createOrReplace 
     * 
     * @param tcontext
     * @param storageDataSourcePath
     * @param tableName         fully qualified name of the table.
     * @param dsTableType       either "status" or "tracking".
     * @param createOrReplace   <code>true</code> to perform a "create or replace".
     * @param introspectDdlChanges introspect the created table afterwards
     * @return                  a list of paths of the created table.
      */
    public static List<String> createDSTable(TransactionContext tcontext, String storageDataSourcePath, String tableName, String dsTableType, boolean createOrReplace, boolean introspectDdlChanges) {
        azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 1);
        // Status and tracking tables pass a tableName and no targets, so createUsingDdl takes its
        // non-target branch.
        return createUsingDdl(tcontext, storageDataSourcePath, tableName, dsTableType, null, null, null, null, null, null, createOrReplace, introspectDdlChanges);
    }

    /**
     * Create the target or status/tracking tables. For a FileCache storage data source the
     * native DDL runs in the given transaction, otherwise in a separate committed transaction.
     * 
     * @param tcontext
     * @param storageDataSourcePath
     * @param tableName                 status/tracking table; null for target tables
     * @param tableType
     * @param storageTargets            required for target tables
     * @param resourceDt   
     * @param paramName                 Only used when not null and target
     * @param storageType
     * @param cachedResource
     * @param bucketMode
     * @param createOrReplace
     * @param introspectDdlChanges
     * @return list of created table names.
     */
    private static List<String> createUsingDdl(TransactionContext tcontext, String storageDataSourcePath,
                                               String tableName, String tableType,
                                               Map<String, String> storageTargets,
                                               RecordDataType resourceDt,
                                               String paramName,
                                               @Nullable String storageType,
                                               @Nullable Path cachedResource,
                                               @Nullable CacheConstants.BucketMode bucketMode,
                                               boolean createOrReplace,
                                               boolean introspectDdlChanges)
    {
        // Exactly one of tableName (status/tracking table) and storageTargets (target tables) must
        // be given. A non-null paramName must be one of the storageTargets keys.
        assert tableName != null || storageTargets != null;
        assert tableName == null || storageTargets == null;
        if (paramName != null) {
            assert storageTargets != null : "storageTargets is null";
            assert storageTargets.containsKey(paramName) : "storageTargets doesn't have key '" + paramName + "'";
        }

        Path p;
        try {
            // An empty path is raised as a CacheException here only so the catch below reports it
            // with the same 9901151 message as a path that does not parse.
            if (storageDataSourcePath.isEmpty()) {
                throw new CacheException(1900002);
            }
            p = new Path(storageDataSourcePath);            
        } catch (Exception ex) {
            User u = SessionTlv.getUserInThread(tcontext.getRepositoryConnection());
            if (u == null) {
                throw new ApiException("IllegalState", 
                                        9901151,
                                        new Object[] {storageDataSourcePath, "undefined", "undefined"});
            }
            else {
                throw new ApiException("IllegalState", 
                                    9901151,
                                    new Object[] {storageDataSourcePath, u.getName(), u.getDomain().getName()});
            }
        }
        
        Metadata ds;
        try {
            ds = tcontext.getRepositoryConnection().getResource(p, (short) 8);
            if (ds == null) {
                throw new CacheException(1900027, storageDataSourcePath);
            }
        } catch (Exception ex) {
            User u = SessionTlv.getUserInThread(tcontext.getRepositoryConnection());
            if (u == null) {
                throw new ApiException("IllegalState", 
                        9901151,
                        new Object[] {storageDataSourcePath, "undefined", "undefined"});
            }
            else {
                throw new ApiException("IllegalState", 
                        9901161,
                        new Object[] {storageDataSourcePath, u.getName(), u.getDomain().getName()});
            }
        }
        
        // The data source's type attribute picks the execution path below. "FileCache" is the only
        // value handled specially.
        String type = (String) ds.getAttribute("type");
        
        // OTPS cache tables have no cachekey column.
        boolean addCacheKeyColumn = !"DATA_SOURCE_OTPS".equals(storageType);

        // A FileCache storage source runs the native DDL inside the caller's transaction and
        // returns at once. It skips the status/tracking table check, the separate committed
        // transaction and introspection, so introspectDdlChanges has no effect for this data
        // source type.
        if ("FileCache".equals(type)) {
            DDLBlock ddlBlock;
            if (TABLE_TYPE_TARGETS.equals(tableType)) {  // target cache table
                ddlBlock = makeTargetTableDDL(tcontext, storageDataSourcePath, storageTargets, makeSafeColumns(resourceDt, paramName),
                                                paramName, addCacheKeyColumn, cachedResource, storageType, bucketMode, createOrReplace);
            } else {
                // status or tracking cache tables
                ddlBlock = makeDSTableDDL(tcontext, storageDataSourcePath, tableName, tableType, createOrReplace);
            }
            
            //ddlBlock contains a list of created tables, return to caller.
            DDLEngine.executeNativeDDL(tcontext, ddlBlock);
            return ddlBlock.getCreatedTables();
        }

        // Only target tables need the data source's status and tracking tables to exist and match.
        // Status and tracking tables are themselves created through this method, so checking them
        // at that point would reject the very setup being built.
        if (tableType.equals(TABLE_TYPE_TARGETS)) {
            // Target tables require valid status and tracking tables on this data source.
            String message = checkDataSourceConfig(tcontext.getRepositoryConnection(), ds);
            if (message != null) {
                throw new ApiException("IllegalState", 
                                        9901166,
                                        new Object[] {ds.getPath(), message});
            }
        }
        // Run the DDL in its own transaction so that it is committed when this returns.
        TransactionContext tcontext2 = null;
        DDLBlock ddlBlock;

        try {
            // This second transaction uses the same session and repository connection. Committing
            // it makes the new tables exist in the data source before introspection reads them,
            // whatever the caller later does with its own transaction.
            tcontext2 = TransactionManager.createTransaction(tcontext.getSession(), TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0, tcontext.getRepositoryConnection(), false);
        
            if (TABLE_TYPE_TARGETS.equals(tableType)) {
                ddlBlock = makeTargetTableDDL(tcontext2, storageDataSourcePath, storageTargets, makeSafeColumns(resourceDt, paramName),
                        paramName, addCacheKeyColumn, cachedResource, storageType, bucketMode, createOrReplace);
            } else {
                ddlBlock = makeDSTableDDL(tcontext2, storageDataSourcePath, tableName, tableType, createOrReplace);
            }       
    
            DDLEngine.executeNativeDDL(tcontext2, ddlBlock);
            
            // Commit happens before the finally block runs, so the finally block sees isFinished()
            // and leaves the transaction alone.
            tcontext2.commit();
        } finally {
            // Roll back the DDL transaction if it was not committed
            if (tcontext2 != null && !tcontext2.isFinished()) {
                // This is reached only when an exception came before the commit. A rollback
                // failure is logged and swallowed, so the exception that got us here is the one
                // that propagates.
                try {
                    tcontext2.rollback();
                } catch (Throwable t) {
                    logger.log("Error rolling back DDL transaction", t);
                }
            }
        }
        List<String> createdTableCISPaths = ddlBlock.getCreatedTables();
        
        // If neither a single parameter nor a status/tracking table name was given, one table per
        // storage target is expected. Otherwise exactly one table is expected.
        if (paramName == null && tableName == null)  // As this cache tables will be created for a list of params
            assert createdTableCISPaths.size() == storageTargets.size() : "created table list doesn't match storageTargets";
        else  // Single cache table has been created 
            assert createdTableCISPaths.size() == 1 : "expected 1 table, found: " + createdTableCISPaths.size();

        // Introspection runs after the DDL commit and in its own transaction (see
        // introspectDdlChanges), so the repository picks up tables that already exist in the data
        // source.
        if (introspectDdlChanges) {
            return introspectDdlChanges(tcontext.getSession(), tcontext.getRepositoryConnection(), storageDataSourcePath, createdTableCISPaths);
        } else {
            return createdTableCISPaths;
        }
    }

    /**
     * Generate the DDL for all auto-generated OTPS bucket tables of a cached resource.
     * 
     * @param tcontext  used to run transaction
     * @param cachedResource  resource being cached. 
     * @param storageDataSourcePath data source being used for storage.
     * @param bucketInfo  bucket configuration; tables are named {@code prefix}&lt;integer&gt;.
     * @param cachedResourceDt  signature of the cached resource.
     * @return the DDL of all bucket tables.
     */
    public static String generateTargetTableDDLOTPSAutoGen(TransactionContext tcontext, Path cachedResource, 
            String storageDataSourcePath, ResourceCacheConfigInfo.BucketInfo bucketInfo, RecordDataType cachedResourceDt) {
        // Produces one block per bucket, each with its own header, separated by a newline.
        // createOrReplace is always true here.
        StringBuilder sb = new StringBuilder();
        for (String tableName: expandBucketNames(storageDataSourcePath, bucketInfo, tcontext).values()) {
            Map<String, String> m = new HashMap<String, String>();
            m.put("result", tableName);
            sb.append(generateTargetTableDDL(tcontext, cachedResource, storageDataSourcePath, m, cachedResourceDt, null, "DATA_SOURCE_OTPS", bucketInfo, true))
                    .append('\n');
        }
        return sb.toString();
    }

    /**
     * Maps result, result1, result2... to the bucket table paths &lt;prefix&gt;0, &lt;prefix&gt;1, &lt;prefix&gt;2...
     */
    private static LinkedHashMap<String, String> expandBucketNames(String storageDataSourcePath, ResourceCacheConfigInfo.BucketInfo bucketInfo, TransactionContext tcontext) {
        // Preconditions: a prefix and at least one bucket. Worked example: data source
        // "/shared/ds", catalog "c", schema "s", prefix "bkt" and numBuckets 3 give result ->
        // /shared/ds/c/s/bkt0, result1 -> /shared/ds/c/s/bkt1 and result2 -> /shared/ds/c/s/bkt2.
        // The first key has no digit, so it matches the "result" key used for single-target
        // resources.
        assert bucketInfo != null;
        assert bucketInfo.prefix != null;
        assert bucketInfo.numBuckets > 0;
        
        // Null and empty paths are both refused with 1900003 before any repository lookup.
        if (storageDataSourcePath == null || storageDataSourcePath.length() == 0) {
            throw new CacheException(1900003);
        }

        // A LinkedHashMap keeps the buckets in order 0 to numBuckets-1. That way, tables created
        // and DDL generated from values() follow bucket order.
        LinkedHashMap<String, String> storageMap = new LinkedHashMap<String, String>();
        StringBuilder fullBucketPath = new StringBuilder(storageDataSourcePath);
        boolean dsPathEndWithSlash = storageDataSourcePath.endsWith("/");

        Capabilities capabilities = null;
        try    {
            RepositoryConnection repoConn = tcontext.getRepositoryConnection();
            Resource ds = repoConn.getResource(new Path(storageDataSourcePath), (short) 8);
            if (ds == null) {
                throw new CacheException(1900027, storageDataSourcePath);
            }
            
            // Only DataSourceException is translated to an ApiException. A data source that cannot
            // be found is reported by the CacheException above.
            capabilities = DataSourceManager.Provider.getInstance().getDataSource(ds.getId(), repoConn).getMetaInfo(null);
        }
        catch( DataSourceException e ) {
            throw new ApiException(e, "NotFound", 9901087, new Object[] {storageDataSourcePath, e});
        }

        // A separator is added only when the data source path lacks one, so "/shared/ds" and
        // "/shared/ds/" both lead to "/shared/ds/...".
        if (!dsPathEndWithSlash)
            fullBucketPath.append('/');
        if (bucketInfo.catalog != null && bucketInfo.catalog.length() > 0) {
            // A catalog level is refused when the storage data source's capabilities exclude
            // catalogs from relational introspection. The schema level below follows the same
            // rule.
            if (capabilities != null && ! capabilities.getBoolean("introspect.relational.include_catalog")) {
                throw new ApiException("NotAllowed", 9901632, new Object[] {storageDataSourcePath});
            }
            fullBucketPath.append(bucketInfo.catalog).append('/');
        }
        if (bucketInfo.schema != null && bucketInfo.schema.length() > 0) {
            if (capabilities != null && ! capabilities.getBoolean("introspect.relational.include_schema")) {
                throw new ApiException("NotAllowed", 9901633, new Object[] {storageDataSourcePath});
            }
            fullBucketPath.append(bucketInfo.schema).append('/');
        }
        fullBucketPath.append(bucketInfo.prefix);
        // fullBucketPath is only appended to and never reset, so every entry shares one prefix and
        // only the trailing number differs.
        storageMap.put("result", fullBucketPath + "0");
        for (int i=1; i<bucketInfo.numBuckets; ++i) {
            storageMap.put("result"+i, fullBucketPath.toString() + i);
        }
        return storageMap;
    }
    
    /**
     * Returns native DDL text with SQL comment headers; nothing is executed. Unlike
     * createTargetTables, a null or empty data source path is refused up front with 9901151.
     */
    public static String generateTargetTableDDL(TransactionContext tcontext, Path cachedResource, String storageDataSourcePath,
                                 Map<String, String> storageTargets,
                                 RecordDataType cachedResourceDt,@Nullable String paramName,
                                 String storageType,
                                 @Nullable ResourceCacheConfigInfo.BucketInfo bucketInfo, boolean createOrReplace){
        
        // Validate the storage DataSource
        if (storageDataSourcePath == null || storageDataSourcePath.isEmpty()) {
            throw new ApiException("IllegalState",  
                    9901151, 
                    new Object[] {storageDataSourcePath, "undefined", "undefined"});
        }
        
        assertStorageDSisRelational(tcontext.getRepositoryConnection(), storageDataSourcePath, storageType);

        azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 1);
        // OTPS cache tables have no cachekey column.
        boolean addCacheKeyColumn = !"DATA_SOURCE_OTPS".equals(storageType);
        DDLBlock ddlBlock = makeTargetTableDDL(tcontext, storageDataSourcePath,
                                               storageTargets, makeSafeColumns(cachedResourceDt, paramName),
                                               paramName, addCacheKeyColumn, cachedResource, storageType, bucketInfo == null ? null : bucketInfo.bucketMode,createOrReplace);

        StringBuilder nativeDdl = new StringBuilder();
        nativeDdl.append("-- DDL generated by Composite Studio (");
        nativeDdl.append(new Date());
        nativeDdl.append(")\n");
        
        nativeDdl.append("-- To cache resource '");
        nativeDdl.append(cachedResource);
        // For base type 4099, the header names the scalar outputs when paramName is empty,
        // otherwise the cursor parameter.
        if (cachedResourceDt.getBaseType() == 4099) {
            if ("".equals(paramName)) {
                nativeDdl.append("' ");
                nativeDdl.append("output scalar values\n");
            } else {
                nativeDdl.append("' ");
                nativeDdl.append("output cursor parameter '");
                nativeDdl.append(paramName);
                nativeDdl.append("'\n");
            }
        } else
            nativeDdl.append("'\n");
        
        nativeDdl.append("-- To data source '").append(storageDataSourcePath).append("'\n");

        // Base type 4097 always keeps its single target under "result". For other types, the table
        // line appears only when a parameter was named.
        if (cachedResourceDt.getBaseType() == 4097) {
            String targetTable = storageTargets.get("result");
            nativeDdl.append("-- In table '").append(targetTable).append("'\n");
        } else {
            if (paramName != null) {
                String targetTable = storageTargets.get(paramName);
                nativeDdl.append("-- In table '").append(targetTable).append("'\n");
            }
        }
        // Blank lines around the block keep the header comments apart from the DDL.
        nativeDdl.append('\n').append(ddlBlock.toNativeDDLString()).append('\n');

        if (logger.isDebug()) {
            logger.debug("Native DDL generated is:\n " + nativeDdl.toString());
        }

        return nativeDdl.toString();
    }
        
    /**
     * Builds Composite DDL that starts with "USE SOURCE <data source>;" followed by one CREATE
     * TABLE per target. It then converts that to native DDL for the storage data source without
     * executing it.
     */
    private static DDLBlock makeTargetTableDDL(TransactionContext tcontext,
                                               String storageDataSourcePath,
                                        Map<String, String> storageTargets,
                                        RecordDataType resourceDt,
                                        String paramName,
                                        boolean addCacheKeyColumn, 
                                        Path cachedResource,
                                        @Nullable String storageType,
                                        @Nullable CacheConstants.BucketMode bucketMode,
                                        boolean createOrReplace) {
        StringBuffer compositeDdl = new StringBuffer();
        
        String targetTable = null;

        Path dsPath;
        try {
            dsPath = new Path(storageDataSourcePath);
        } catch (Exception ex) {
            throw new ApiException("IllegalState", 9901151, new Object[] {storageDataSourcePath});
        }
        
        compositeDdl.append("USE SOURCE ");
        compositeDdl.append(dsPath.toSqlString());
        compositeDdl.append(";");
                                
        // A view signature has a single target table.
        if (resourceDt.getBaseType()==4097) {
            // Base type 4097 has exactly one target, keyed "result". "result" is also passed as
            // paramName so messages name it.
            assert storageTargets.size() == 1 : "Expected exactly 1 entry in storageTargets. found " + storageTargets.size();
            targetTable = storageTargets.get("result");
            assert targetTable != null : "didn't find targetTable for '" + paramName + "' in storageTargets";
            compositeDdl.append("\n");
            makeCompositeDdl(tcontext, storageDataSourcePath, targetTable, "result", resourceDt, addCacheKeyColumn, compositeDdl, cachedResource, storageType, bucketMode, createOrReplace);
        } else if (resourceDt.getBaseType()==4099) {
            
            Map<String, RecordDataType> procedureTypes = CacheUtil.getResourceOutputsMap(resourceDt);

            // If no param is specified, create a separate table for each output.
            if (paramName == null) {
                // With no paramName, every output gets a table. Each output key needs an entry in
                // storageTargets, or makeCompositeDdl throws 1900007 for the null table.
                for (Map.Entry<String, RecordDataType> e: procedureTypes.entrySet()) {
                    targetTable = storageTargets.get(e.getKey());
                    compositeDdl.append("\n");
                    // Procedure outputs always pass a null bucket mode, so no index DDL is
                    // appended for them.
                    makeCompositeDdl(tcontext, storageDataSourcePath, targetTable, e.getKey(), e.getValue(), addCacheKeyColumn, compositeDdl, cachedResource, storageType, null, createOrReplace);
                }
            }
            else {
                // Only the table of the specified output.
                targetTable = storageTargets.get(paramName);
                assert targetTable != null : "didn't find targetTable for '" + paramName + "' in storageTargets";

                compositeDdl.append("\n");
                makeCompositeDdl(tcontext, storageDataSourcePath, targetTable, paramName, procedureTypes.get(paramName), addCacheKeyColumn, compositeDdl, cachedResource, storageType, null, createOrReplace);
            }
        } else {
            // Only base types 4097 and 4099 have target table DDL; anything else is refused with
            // 1900004.
            throw new CacheException(1900004, resourceDt.getBaseType());
        }
        compositeDdl.append('\n');
        if (logger.isDebug()) {
            logger.debug("Composite DDL generated is:\n " + compositeDdl.toString());
        }
        
        // The Composite DDL is only converted here. Execution happens in createUsingDdl, or not at
        // all for the generate methods.
        return DDLEngine.generateNativeDDL(tcontext, compositeDdl.toString());
    } 
    
    /**
     * Generate native DDL for the status or tracking table.
     * 
     * @param tcontext
     * @param storageSource
     * @param targetTable
     * @param dsTableType
     * @param createOrReplace if true, the table declaration will have create OR replace.
     * @return status/tracking table creation DDL 
     */
    public static String generateDSTableDDL(TransactionContext tcontext, String storageSource, String targetTable, String dsTableType, boolean createOrReplace) {
        // Rights check, then DDL generation. The result is text only, prefixed with SQL comment
        // lines naming the data source and table.
        azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 1);
        DDLBlock ddlBlock = makeDSTableDDL(tcontext, storageSource, targetTable, dsTableType, createOrReplace);

        StringBuilder nativeDdl = new StringBuilder();
        nativeDdl.append("-- DDL generated by Composite Studio (");
        nativeDdl.append(new Date());
        nativeDdl.append(")\n");
        nativeDdl.append("-- To configuring caching for data source '");
        nativeDdl.append(storageSource);
        nativeDdl.append("'\n");
        nativeDdl.append("-- Using table '");
        nativeDdl.append(targetTable);
        nativeDdl.append("'\n");
        
        nativeDdl.append(ddlBlock.toNativeDDLString());

        if (logger.isDebug()) {
            logger.debug("Native DDL generated is:\n " + nativeDdl.toString());
        }

        return nativeDdl.toString();
    }
    
    /**
     * Create the DDL of a status or tracking table.
     * 
     * @param tcontext
     * @param storageSource
     * @param targetTable   Table to create.
     * @param dsTableType   either "status" or "tracking".
     * @param createOrReplace if true, the table declaration will have create OR replace.
     * @return the generated DDL block
     */
    private static DDLBlock makeDSTableDDL(TransactionContext tcontext, String storageSource, String targetTable,
                                           String dsTableType, boolean createOrReplace) {
        RecordDataType sourceDt;
        // dsTableType must be exactly "status" or "tracking" in lower case. It selects the fixed
        // signature and is passed on as the parameter name for error messages.
        if ("status".equals(dsTableType)) {
            sourceDt = CacheUtil.getStatusTableSignature();
        } else if ("tracking".equals(dsTableType)) {
            sourceDt = CacheUtil.getTrackingTableSignature();
        } else {
            throw new CacheException(1900006, dsTableType);
        }

        Path dsPath;
        try {
            dsPath = new Path(storageSource);
        } catch (Exception ex) {
            throw new ApiException("IllegalState", 9901151, new Object[] {storageSource});
        }
        
        // Uses the same USE SOURCE preamble as target DDL, followed by a blank line.
        StringBuffer compositeDdl = new StringBuffer();
        compositeDdl.append("USE SOURCE ");
        compositeDdl.append(dsPath.toSqlString());
        compositeDdl.append(";\n\n");
        
        // Status and tracking tables never get a cachekey column or indexes, because a null
        // storage type and bucket mode are passed.
        makeCompositeDdl(tcontext, storageSource, targetTable, dsTableType, sourceDt, false, compositeDdl, null, null, null, createOrReplace);
        return DDLEngine.generateNativeDDL(tcontext, compositeDdl.toString());
    }

    private static void makeCompositeDdl(TransactionContext tcontext, String storageSource, String targetTable,
                                         String paramName,
                                         RecordDataType sourceDt, boolean addCacheColumn,
                                         StringBuffer compositeDdl,
                                         @Nullable Path cachedResource,
                                         @Nullable String storageType,
                                         @Nullable CacheConstants.BucketMode bucketMode,
                                         boolean createOrReplace) {
        Path dsPath;
        try {
            dsPath = new Path(storageSource);
        } catch (Exception ex) {
            throw new ApiException("IllegalState", 
                                                            9901151, 
                                                            new Object[] {storageSource});
        }
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        Metadata ds = repoConn.getResource(dsPath, (short) 8);
        if (ds == null) {
            throw new ApiException("IllegalState", 
                                                9901151, 
                                                new Object[] {storageSource});
        }
        
        if (targetTable == null) {
            throw new CacheException(1900007);
        }
        Path targetPath;
        try {
            targetPath = new Path(targetTable);
        } catch (Exception e) {
            throw new ApiException("IllegalState", 
                    9901152, 
                    new Object[] {targetTable, formatParamName(paramName)});
        }        
        // The table must lie inside the storage data source, because the part of its path below
        // the data source becomes the table name.
        if (!targetPath.startsWith(new Path(storageSource))) {
            throw new ApiException("IllegalState", 
                    9901155, 
                    new Object[] {targetTable, formatParamName(paramName), storageSource}); 
        }

        // Worked example: data source /shared/ds and target /shared/ds/cat/sch/t give the parts
        // cat, sch and t. They are written as cat.sch.t, with each part passed through
        // ParserUtil.convert.
        Path inDsPath = targetPath.subpath(dsPath.getNumParts(), targetPath.getNumParts());
        List inDsParts = inDsPath.getParts();
        
        // Create DDL via composite
        compositeDdl.append("CREATE");
        if (createOrReplace)
            compositeDdl.append(" OR REPLACE");

        compositeDdl.append(" TABLE ");
        for (int i=0; i<inDsParts.size(); ++i) {
            if (i != 0) {
                compositeDdl.append(".");
            }
            compositeDdl.append(ParserUtil.convert((String) inDsParts.get(i)));
        }
        compositeDdl.append(" (\n");
        // The cachekey column always comes first. mapColumns and getColumnTypeMapping rely on this
        // when they skip one target column. The comma is written only when signature columns
        // follow.
        if (addCacheColumn) {
            compositeDdl.append("    ").append("cachekey").append(" INTEGER NOT NULL");
            if (sourceDt.getNumElements() > 0) {
                compositeDdl.append(",\n");
            }
        }
        for (int i=0; i<sourceDt.getNumElements(); ++i) {
            compositeDdl.append("    ");
            
            String name = sourceDt.getElementName(i);
            DataType type = sourceDt.getElementType(i);
            switch (type.getBaseType()) {
            case 270:
            case 4097:
            case 4098:
            case 4100:
                // These are the same base types that checkInvalidTypes refuses. Keep both lists
                // together so validation and generated DDL agree.
                throw new ApiException("IllegalState", 
                                        9901195, 
                                        new Object[] {JdbcDataTypes.getBestJdbcDataTypeName(type)});
            default:
                // Rename a column that clashes with the cachekey column.
                if (addCacheColumn && name.equalsIgnoreCase("cachekey")) {
                    // A source column called cachekey in any letter case would clash with the
                    // added column. It is renamed to cachekey1, cachekey2 and so on, taking the
                    // first name not already present in the signature.
                    int counter = 1;
                    boolean found;
                    do {
                        name = "cachekey"+counter;
                        found = false;
                        for (int j=0; j<sourceDt.getNumElements(); ++j) {
                            if (name.equals(sourceDt.getElementName(j))) {
                                found = true;
                                break;
                            }
                        }
                    } while (found);
                }
                compositeDdl.append(ParserUtil.convert(name));
                compositeDdl.append(' ');
                // Base type 266 is written as INTEGER instead of its JDBC type name.
                if (type.getBaseType()==266) {
                    // ROWID columns are created as INTEGER
                    compositeDdl.append("INTEGER");
                } else {
                    compositeDdl.append(JdbcDataTypes.getBestJdbcDataTypeName(type));
                }
                // An element nullability of 2 adds NOT NULL; any other value leaves the column
                // nullable.
                if (sourceDt.isElementNullable(i) == 2) {
                    compositeDdl.append(" NOT NULL");
                }
                // Commas go between columns only, never after the last one.
                if (i != sourceDt.getNumElements()-1) {
                    compositeDdl.append(",\n");
                }
            }
        }
        compositeDdl.append("\n);");
        // Generate cache table indexes for OTPS caching in auto-generated bucket mode
        QEDataSourceMetaInfo qeDSinfo = QueryEngine.getDataSourceMetaInfo(storageSource, tcontext); 

        if ("DATA_SOURCE_OTPS".equals(storageType) && bucketMode == CacheConstants.BucketMode.AUTO_GEN) {
            if (qeDSinfo.supportsCreateIndex()) {
                Table meta = (Table)repoConn.getResource(cachedResource, (short) 2);
                List<Index> indexes = IndexManagement.getIndexes(meta, false);
                compositeDdl.append("\n");
                for (Index idx: indexes) {
                    compositeDdl.append(CacheDDL.generateCreateIndexDDL(idx, qeDSinfo, dsPath, targetPath));
                }                
            }
        }
        if (logger.isDebug()) {
            StringBuilder sb = new StringBuilder("Generated CIS DDL ");
            if (cachedResource != null) 
                sb.append(" for cached resource: ").append(cachedResource).append(". DDL: ");
            sb.append(compositeDdl);
            logger.debug(sb);
        }
    }
    
    /**
     * Introspects the given tables of the storage data source in a separate transaction.
     * @param session
     * @param repoConn
     * @param storageSource
     * @param createdTableCISPaths paths of the tables to introspect.
     * @return the introspected tables.
     */
    private static List<String> introspectDdlChanges(Session session, RepositoryConnection repoConn,
                                                     String storageSource,
                                                     List<String> createdTableCISPaths) {
        // Introspection runs in its own transaction, committed before return; a rollback failure
        // is logged, not thrown. The result may be null, which createTargetTablesOTPSAutoGen
        // checks for.
        TransactionContext tcontext = null;
        List<String> result = null;

        try {
            tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0, repoConn, false);
            result = DataSourceApi.introspectTableChanges(tcontext, storageSource, createdTableCISPaths);
            tcontext.commit();
        } finally {
            // Roll back the transaction if it was not committed
            if (tcontext != null && !tcontext.isFinished()) {
                try {
                    tcontext.rollback();
                } catch (Throwable t) {
                    logger.log("Error rolling back introspection transaction", t);
                }
            }
        }

        return result;
    }
    
    
    /**
     * Returns a copy of the type where column names that are not safe are replaced by safe ones,
     * or the type itself if all column names are safe.
     */
    private static RecordDataType makeSafeColumns(RecordDataType origType, String paramName) {
        // Works in two passes: first decide whether any relevant name fails isSafeColumnName, then
        // rename on a clone. When no name fails, the original object is returned, so callers must
        // not modify the result.
        boolean fixNames = false;

        // For signatures other than base type 4099, every element name is checked.
        if (origType.getBaseType() != 4099) {
            // Table or view signature type.
            for (int i = 0; i < origType.getNumElements(); i++) {
                if (!isSafeColumnName(origType.getElementName(i))) {
                    fixNames = true;
                    break;
                }
            }
        }
        else {
            // For base type 4099, paramName selects what is checked. A named cursor output has its
            // own columns checked. An empty string checks the scalar outputs, meaning elements not
            // of base type 4097. null checks nothing, so the signature comes back unchanged.
            for (int i = 0; i < origType.getNumElements(); i++) {
                if (paramName != null && paramName.equals(origType.getElementName(i))) {
                    RecordDataType workingType = (RecordDataType) origType.getElementType(i);
                    for (int j = 0; j < workingType.getNumElements(); j++) {
                        if (!isSafeColumnName(workingType.getElementName(j))) {
                            fixNames = true;
                            break;
                        }
                    }
                } else if (paramName != null && paramName.equals("") &&
                        origType.getElementType(i).getBaseType() != 4097 &&
                        !isSafeColumnName(origType.getElementName(i))) {
                    fixNames = true;
                    break;
                }
            }
        }

        if (!fixNames) {
            return origType;
        }

        // Renaming happens only on the clone; origType itself is not modified.
        RecordDataType newType = (RecordDataType) DataTypeFactory.cloneDataType(origType);
        if (origType.getBaseType() != 4099) {
            // Table or view signature type.
            for (int i = 0; i < newType.getNumElements(); i++) {
                    RecordElement re = newType.getElement(i);

                    if (!isSafeColumnName(re.getName())) {
                        newType.setElementName(i, makeSafeName(re.getName(), newType));
                    }
            }
        }
        else {
            for (int i = 0; i < newType.getNumElements(); i++) {
                // Cursor column names are made unique within that cursor's own columns, not across
                // the whole signature.
                if (paramName != null && paramName.equals(newType.getElementName(i))) {
                    RecordDataType workingType = (RecordDataType) newType.getElementType(i);
                    for (int j = 0; j < workingType.getNumElements(); j++) {
                        RecordElement re = workingType.getElement(j);

                        if (!isSafeColumnName(re.getName())) {
                            workingType.setElementName(j, makeSafeName(re.getName(), workingType));
                        }
                    }
                } else if (paramName != null && paramName.equals("")) {
                    // Scalar parameters.
                    RecordElement re = newType.getElement(i);

                    // Scalar outputs are made unique against every element of the signature,
                    // cursor names included.
                    if ((re.getDataType().getBaseType() != 4097) && !isSafeColumnName(re.getName())) {
                        newType.setElementName(i, makeSafeName(re.getName(), newType));
                    }
                }
            }
        }

        return newType;
    }
    
    /**
     * A safe column name has at most 28 characters, only letters, digits and underscores,
     * and is not a literal.
     *
     * @param name
     * @return true if the name is safe
     */
    public static boolean isSafeColumnName(String name) {
        // Worked example: "order_id" passes. "order-id" fails the character test, and any
        // 29-character name fails the length test. An empty name fails the pattern, which needs at
        // least one character.
        if (name.length() > 28) {
            return false;
        }
        
        if (!name.matches("^[A-Za-z0-9_]+$")) {
            return false;
        }
        // A name that ParserUtil reads as a literal fails even when all its characters are
        // allowed.
        if (ParserUtil.isLiteral(name)) {
            return false;
        }
        return true;
    }

    private static String makeSafeName(String name, RecordDataType newType) {
        // Collects the names of all elements of newType, so the new name is unique within that
        // record.
        ArrayList<String> allNames = new ArrayList<String>(newType.getNumElements());
        for (int i = 0; i < newType.getNumElements(); i++) {
            allNames.add(newType.getElementName(i));
        }
        return makeSafeName(name, allNames);
    }
        
    /**
     * Make this column name at most 28 characters long and also safe.
     * <p>
     * @param originalName Column name to make unique.
     * @param allNames Existing names to make unique against.
     * @return         The new unique name.
     */
    public static String makeSafeName(String originalName, List<String> allNames) {
        // Steps: truncate to 28 characters, replace characters outside [A-Za-z0-9_] with "_",
        // append "_" to a literal, then add a number if the result is taken. Worked example: "unit
        // price" becomes "unit_price". If allNames already holds "unit_price", the result is
        // "unit_price2", then "unit_price3". The first suffix is 2 because count starts at 1 and
        // is incremented before use.
        String tempName;
        
        String name = originalName;

        if (name.length() > 28) {
            name = name.substring(0, 28);
        }

        // Replace all non-alphanumerics with _.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);

            if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_".indexOf(c) == -1) {
                // Both branches put "_" in place of the character at i. The length stays the same,
                // so i keeps pointing into the same string.
                if (i + 1 < name.length()) {
                    name = name.substring(0, i) + '_' + name.substring(i + 1);
                } else {
                    name = name.substring(0, i) + '_';
                }
            }
        }
        
        if (ParserUtil.isLiteral(name)) {
            StringBuilder sb = new StringBuilder(name.length()+2);
            sb.append(name).append('_');
            name = sb.toString();
        }

        // A name that needed no change is returned as is and is not checked against allNames.
        if (name.equals(originalName)) {
            return originalName;
        }
        
        // See if the name already exists as a column.
        tempName = name;
        int count = 1;
        while (allNames.contains(tempName)) {
            tempName = name + (++count);
        }
        return tempName;
    }
    
    /**
     * Map columns from a target table to the source resource according to the specified compare mode.
     * 
     * @param sourceDt input source resource that conforms to source table.
     * @param targetDt target table during caching.
     * @param sourceMeta source metadata.
     * @param targetTable target table.
     * @param compareMode how to compare between source and target type.
     * @return map column names.
     * @throws an API exception if the number of columns does not match its expectation
     */
    private static Map<String, String> mapColumns(RecordDataType sourceDt, RecordDataType targetDt, Metadata sourceMeta, Table targetTable, CacheUtil.CompareMode compareMode) {
        // Columns are mapped by position, not by name: source column i maps to target column i
        // plus the cachekey offset. Worked example: a non-OTPS table with 3 columns needs a
        // 4-column target, and source column 0 maps to target column 1. OTPS targets have no
        // cachekey column, so the offset is 0.
        Map<String, String> result = new HashMap<String, String>();
        int targetHasCacheKeyColumn = compareMode == CacheUtil.CompareMode.TABLE_OTPS ? 0 : 1;
        // A column count mismatch throws 9901158, carrying CacheUtil's description of the
        // incompatibility.
        if (targetHasCacheKeyColumn + sourceDt.getNumElements() != targetDt.getNumElements()) {
            throw new ApiException("IllegalState", 
                    9901158,
                    new Object[] {targetTable.getPath().toString(), sourceMeta.getPath(), CacheUtil.checkCompatibleMappingOfTypes(sourceDt, targetDt, compareMode)});
        }
        
        for (int i = 0; i < sourceDt.getNumElements(); i++) {
            result.put(sourceDt.getElementName(i), targetDt.getElementName(i+targetHasCacheKeyColumn));
        }
        
        return result;
    }
    
    /**
     * @param sourceDt procedure output data type.
     * @param targetDt target table data type.
     * @param sourceMeta source procedure.
     * @param targetTable target table.
     * @return a map of source column names to target column names.
     */
    public static Map<String, String> getColumnNameMappingForProcedure(RecordDataType sourceDt, RecordDataType targetDt,
            Metadata sourceMeta, Table targetTable) {
        return mapColumns(sourceDt, targetDt, sourceMeta, targetTable, CacheUtil.CompareMode.PROCEDURE);
    }
    
    /**
     * Returns a map of current source columns to target columns.
     * <p>
     * No type checking is performed, assuming checkCompatibleMapping() has already been run.
     * <p>
     * @param sourceMeta
     * @param targetMeta
     */
    public static Map<String, String> getColumnNameMapping(Metadata sourceMeta, Metadata targetMeta) {
        // The target must be a valid target table. No type checks happen here.
        checkCanCache(sourceMeta);

        checkValidTargetTable(targetMeta);
        Table targetTable = (Table) targetMeta;

        if (sourceMeta.getType() == 2) {
            Table sourceTable = (Table) sourceMeta;

            RecordDataType sourceDt = sourceTable.getTableDataType();
            RecordDataType targetDt = targetTable.getTableDataType();
            return mapColumns(sourceDt, targetDt, sourceMeta, targetTable, isInOTPSMode(sourceMeta) ? CacheUtil.CompareMode.TABLE_OTPS : CacheUtil.CompareMode.TABLE);
        } else if (sourceMeta.getType() == 3) {
            Procedure sourceProc = (Procedure) sourceMeta;
            RecordDataType targetDt = targetTable.getTableDataType();
            RecordDataType procDt = sourceProc.getSignatureDataType();

            Map<String, RecordDataType> outMap = CacheUtil.getResourceOutputsMap(procDt);
            Map<String, String> targetsMap = getStorageTargets(sourceProc);
            
            // Find the output parameter mapped to the target table.
            Iterator<Map.Entry<String, RecordDataType>> ii = outMap.entrySet().iterator();
            // Each output is looked up in the storage targets in turn, and an output without a
            // target throws 1900007 when reached. The target table is matched by its full path
            // string. If no output maps to it, null is returned.
            while (ii.hasNext()) {
                Map.Entry<String, RecordDataType> e = ii.next();
                RecordDataType sourceDt = (RecordDataType) e.getValue();
                
                String paramName = (String) e.getKey();
                String tableName = (String) targetsMap.get(paramName);
                
                if (tableName == null)
                    throw new CacheException(1900007);
                if (tableName.equals(targetTable.getPath().toString())) {
                    return mapColumns(sourceDt, targetDt, sourceMeta, targetTable, CacheUtil.CompareMode.PROCEDURE);
                }
            }  // while
            // The target table is not mapped to any output.
            return null;
        } else { 
            throw new CacheException(1900008);
        }
    }

    /**
     * Compare source resource data to target table and return columns with different types.
     * <p>
     * @param sourceMeta
     * @param targetMeta
     */
    public static Map<String, DataType> getColumnTypeMapping(Metadata sourceMeta, Metadata targetMeta) {
        Table targetTable = (Table) targetMeta;

        if (sourceMeta.getType() == 2) {
            checkCanCache(sourceMeta);
            Table sourceTable = (Table) sourceMeta;

            RecordDataType sourceDt = sourceTable.getTableDataType();
            RecordDataType targetDt = targetTable.getTableDataType();

            Map<String, DataType> result = new HashMap<String, DataType>();
            // Columns are compared by best JDBC type name, by position, with the same cachekey
            // offset as mapColumns. The target must have at least that many columns. The result
            // maps each mismatching source column name to its source type.
            int cacheKeyOffset = isInOTPSMode(sourceMeta) ? 0 : 1;
            for (int i = 0; i < sourceDt.getNumElements(); i++) {
                if (!JdbcDataTypes.getBestJdbcDataTypeName(sourceDt.getElementType(i)).equals(JdbcDataTypes.getBestJdbcDataTypeName(targetDt.getElementType(i+cacheKeyOffset)))) {
                    result.put(sourceDt.getElementName(i), sourceDt.getElementType(i));
                }
            }
            return result;
            
        } else if (sourceMeta.getType() == 3) {
            Procedure sourceProc = (Procedure) sourceMeta;
            throw new UnsupportedOperationException("need to implement procedure support");
        } else { 
            throw new CacheException(1900008);
        }
    }
    /**
     * Scan all columns of source resource and create map from column name to column id.
     * <p>
     * @param sourceMeta
     * @return  
     *          a columnName to columnId HashMap of the <code>sourceMeta</code>.
     */
    public static Map<String, Integer> getColumnIdMapping(Metadata sourceMeta) {
        if (sourceMeta.getType() == 2) {
            checkCanCache(sourceMeta);
            Table sourceTable = (Table) sourceMeta;
            RecordDataType sourceDt = sourceTable.getTableDataType();
            
            Map<String, Integer> result = new HashMap<String, Integer>();
            // If two elements share a name, the id of the later one is kept.
            for (int i = 0; i < sourceDt.getNumElements(); i++) {
                result.put(sourceDt.getElementName(i), sourceDt.getElementId(i));
            }
            return result;
        } else if (sourceMeta.getType() == 3) {
            Procedure sourceProc = (Procedure) sourceMeta;
            throw new UnsupportedOperationException("need to implement procedure support");
        } else { 
            throw new CacheException(1900008);
        }
    }
    
    /**
     * Verifies that the storage data source of a cached resource has been set and is configured
     * with valid tracking/status tables.
     * <p>
     * Returns error message as String if anything wrong. 
     * 
     * @param repoConn Repository Connection.
     * @param resource cached resource to check.
     * @param correctLastTracking store the tracking table path on the resource.
     * @return error message, or null if the configuration is valid.
     */
    public static String checkResourceDataSourceConfig(RepositoryConnection repoConn, Metadata resource, boolean correctLastTracking) {
        // Returns the first problem found as a localized message, or null. Checks run in order:
        // storage source set, parsable, visible with access 1, has status and tracking tables,
        // OTPS on a relational source, then the tables themselves.
        String sourcePath = getStorageSource(resource);
        if (sourcePath == null) {
            return ApiResources.getBundleMessage(9901151, new Object[] {""});
        }
        
        Path p;
        Metadata meta = null;
        try {
            p = new Path(sourcePath);
            meta = null;
        } catch (Exception ex) {
            return ApiResources.getBundleMessage(9901151, new Object[] {sourcePath});
        }
        // Any exception from the lookup counts as not found.
        try {
            meta = repoConn.getResource(p, (short) 8, 1);
        } catch (Exception ex) {}
        if (meta == null) {
            User u = SessionTlv.getUserInThread(repoConn);
            if (u == null)
                return ApiResources.getBundleMessage(9901161,
                                                                 new Object[] {sourcePath, "undefined", "undefined"});
            else
                return ApiResources.getBundleMessage(9901161,  
                                                                 new Object[] {sourcePath, u.getName(), u.getDomain().getName()});
        }
        
        String statusTable = getDataSourceStatusTable(meta);
        String trackingTable = getDataSourceTrackingTable(meta);

        if (statusTable == null || trackingTable == null)
            return ApiResources.getBundleMessage(9901165, new Object[] {sourcePath});

        // getStorageType returns AUTOMATIC when unset and never null.
        boolean isAuto = getStorageType(resource).equals("AUTOMATIC");
        SecurityContext priorContext = null;
        try 
        {
            // Automatic storage is checked under identity -1973. The prior context is restored in
            // the finally block, including on an early return.
            if (isAuto) {
                priorContext = IdentityService.Provider.getInstance().beginContext(-1973);
            }
            
            // otps cache tables need a relational storage data source
            if ("DATA_SOURCE_OTPS".equals(getStorageType(resource)) && meta.getSubType() != -100) {
                return ApiResources.getBundleMessage(9901627);
            }

            // The status table is checked against the minimum version the resource needs: V2 for
            // OTPS or pull-based incremental, V1 otherwise.
            String st = checkDataSourceConfig(repoConn, meta, MetaData.determineMinimumCacheVersion(resource));
            if (st != null) {
                return ApiResources.getBundleMessage(9901166, new Object[] {sourcePath, st});
            }
        } finally {
            if (priorContext != null) {
                IdentityService.Provider.getInstance().setContext(priorContext);
            }
        }
        
        // The tracking table path is stored on the resource only after every check passed.
        if (correctLastTracking) 
            resource.setAttribute("cacheLastTracking", trackingTable);

        return null;
    }
    
    /**
     * Verifies that a data source has valid status and tracking tables.
     * <p>
     * Returns error message as String if anything wrong. 
     * 
     * @param repoConn
     * @param dataSource
     * @return
     */
    static String checkDataSourceConfig(RepositoryConnection repoConn, Metadata dataSource) {
        // Checks against the V1 status table signature.
        return checkDataSourceConfig(repoConn, dataSource, CacheUtil.CacheVersion.V1);
    }
    
    /**
     * Verifies that a data source has valid status and tracking tables.
     * <p>
     * Returns error message as String if anything wrong. 
     * 
     * @param repoConn Repository Connection
     * @param dataSource
     * @param cacheVersion 
     * @return message as String .  
     */
    public static String checkDataSourceConfig(RepositoryConnection repoConn, Metadata dataSource, CacheUtil.CacheVersion cacheVersion) {
        // Returns the first problem as a localized message, or null. Each table must parse as a
        // path, lie under the data source, be visible with access 1 and match its signature
        // exactly. The status table is checked before the tracking table.
        String statusTable = getDataSourceStatusTable(dataSource);
        String trackingTable = getDataSourceTrackingTable(dataSource);
        
        Path dsPath = dataSource.getPath();
        // Check that status table is available on this data source.
        Path p;
        try {
            p = new Path(statusTable);
            if (!p.startsWith(dsPath)) {
                return ApiResources.getBundleMessage(9901156,
                                                                 new Object[] {statusTable, dsPath.toString()});
            }
        } catch (Exception ex) {
            return ApiResources.getBundleMessage(9901153, new Object[] {statusTable});
        }
        Metadata meta = null;
        try  {
            meta = repoConn.getResource(p, (short) 2, 1);
        } catch (Exception ex) {
        }
        if (meta == null) {
            User u = SessionTlv.getUserInThread(repoConn);
            if (u == null)
                return ApiResources.getBundleMessage(9901163,
                                                                 new Object[] {statusTable, "undefined", "undefined"});
            else
                return ApiResources.getBundleMessage(9901163,  
                                                                 new Object[] {statusTable, u.getName(), u.getDomain().getName()});
        }
        // The status table signature depends on cacheVersion; the tracking table has a single
        // signature.
        String tableTest = CacheUtil.checkCompatibleMappingOfTypes(CacheUtil.getStatusTableSignature(cacheVersion),
                ((Table) meta).getTableDataType(), CacheUtil.CompareMode.EXACTLY);
        if (tableTest != null) {
            return ApiResources.getBundleMessage(9901159, new Object[] {statusTable, tableTest});
        }

        // Check that tracking table is available on this data source.
        try  {
            p = new Path(trackingTable);
            if (!p.startsWith(dsPath)) {
                return ApiResources.getBundleMessage(9901157,
                                                                 new Object[] {trackingTable, dsPath.toString()});
            }
        } catch (Exception ex) {
            return ApiResources.getBundleMessage(9901154, new Object[] {trackingTable});
        }
        meta = null;
        try {
            meta = repoConn.getResource(p, (short) 2, 1);
        } catch (Exception ex) {
        }
       if (meta == null) {
            User u = SessionTlv.getUserInThread(repoConn);
            if (u == null)
                return ApiResources.getBundleMessage(9901164,
                                                                 new Object[] {trackingTable, "undefined", "undefined"});
            else
                return ApiResources.getBundleMessage(9901164,
                                                                 new Object[] {trackingTable, u.getName(), u.getDomain().getName()});
        }
        String tableTest1 = CacheUtil.checkCompatibleMappingOfTypes(CacheUtil.getTrackingTableSignature(),
                                                                           ((Table) meta).getTableDataType(),
                                                                           CacheUtil.CompareMode.EXACTLY);
        if (tableTest1 != null) {
            return ApiResources.getBundleMessage(9901160,
                                                             new Object[] {trackingTable, tableTest1});
        }

        return null;
    }
    
    /**
     * Check for a source to cached target table mapping if the configuration
     * will work currently.
     * <p>
     * message must be localized.
     * 
     * @param repoConn
     * @param sourceMeta
     * @return a localized message describing the problem.
     */
    public static String checkCompatibleMapping(RepositoryConnection repoConn, Metadata sourceMeta) {
        // Missing targets are treated as an empty map, so the checks below report each output as
        // unmapped instead of failing on null.
        Map<String, String> paramMap = getStorageTargets(sourceMeta);
        if (paramMap == null) {
            paramMap = java.util.Collections.emptyMap();
        }

        boolean isAuto = getStorageType(sourceMeta).equals("AUTOMATIC");
        
        String storageSource = getStorageSource(sourceMeta);
        Path storagePath;
        try {
            storagePath = new Path(storageSource);
            // The automatic storage path is reserved for AUTOMATIC storage; other modes pointing
            // into it are refused.
            if (!isAuto && storageSource.startsWith(CacheApi.AUTOMATIC_STORAGE_PATH)) {
                return ApiResources.getBundleMessage(9901167, new Object[] {storageSource});
            }
        } catch (Exception ex) {
            return ApiResources.getBundleMessage(9901151, new Object[] {storageSource});
        }
        
        // A type 2 table has one signature, and every target value is checked against it. Messages
        // from all targets are concatenated instead of stopping at the first.
        if (sourceMeta.getType() == 2) {
            if (!isValidSource(sourceMeta)) {
                return ApiResources.getBundleMessage(9901144,
                                                                 new Object[] {sourceMeta.getPath().toString()});
            }

            Table sourceTable = (Table) sourceMeta;
            RecordDataType sourceDt = sourceTable.getTableDataType();
            String paramName = sourceTable.getName();
            
            if (paramMap.isEmpty()) {
                return ApiResources.getBundleMessage(9901169, new Object[] {formatParamName(paramName)});
            }
            
            // When OTPS, let's ensure there are no duplicate targets names
            Set<String> uniqueTargetTables = null; 
            // Only OTPS checks for the same table named twice; HashSet.add returns false on the
            // second occurrence.
            if (isInOTPSMode(sourceMeta)) {
                uniqueTargetTables = new HashSet<String>();
            }
            
            StringBuilder message = new StringBuilder();
            for (String targetTable: paramMap.values()) {
                if (uniqueTargetTables != null && !uniqueTargetTables.add(targetTable)) {
                    message.append(ApiResources.getBundleMessage(9901635, new Object[] {targetTable}));
                }
                String tableMessage = checkCompatibleTable(repoConn, sourceDt, storagePath, targetTable, paramName, sourceTable);
                if (tableMessage != null) {
                    message.append(tableMessage);
                }
            }
            return (message.length() > 0) ? message.toString() : null;
            
        } else if (sourceMeta.getType() == 3) {
            Procedure sourceProc = (Procedure) sourceMeta;
            // For a procedure, only the output side of the signature is compared.
            RecordDataType sourceDt = sourceProc.getSignatureDataType().getOutputType();
            StringBuilder message = new StringBuilder();
            
            Map<String, RecordDataType> realMap = CacheUtil.getResourceOutputsMap(sourceDt);
            
            // A procedure with no outputs gets a message, but checking continues.
            if (realMap.size() == 0) {
                message.append(ApiResources.getBundleMessage(9901168));
                message.append("\n");
            }

            for (Map.Entry<String, RecordDataType> ent: realMap.entrySet()) {
                if (paramMap.containsKey(ent.getKey())) {
                    String tableMessage = checkCompatibleTable(repoConn, ent.getValue(), storagePath, paramMap.get(ent.getKey()), ent.getKey(), sourceProc);
                    if (tableMessage != null) {
                        message.append(tableMessage);
                    }
                } else {
                    // An output without a target entry is reported, with an empty name shown as
                    // "scalar outputs".
                    String tableMessage = ApiResources.getBundleMessage(9901169, new Object[] {formatParamName(ent.getKey())});
                    if (tableMessage != null) {
                        message.append(tableMessage);
                    }
                }
            }
            return (message.length() > 0) ? message.toString() : null;

        } else if (CacheGroupApi.isCachePolicy(sourceMeta)) {
            // A cache policy has no target tables of its own, so there is nothing to check.
            return null; 
        } else {
            return ApiResources.getBundleMessage(9901144, new Object[] {sourceMeta.getPath().toString()});
        } 
    }
    
    @SuppressWarnings( { "ThrowableResultOfMethodCallIgnored" } )
    public static String checkIndexes(RepositoryConnection repoConn, Metadata cachedResource) {
        // Only OTPS auto-generated buckets have managed indexes
        if (!isInOTPSMode(cachedResource) || CacheConstants.BucketMode.AUTO_GEN != getBucketMode(cachedResource)) {
            return null;
        }

        String dsPath = getStorageSource(cachedResource);
        int id = -1;
        try {
            final Resource r = repoConn.getResource(new Path(dsPath), (short) 8);
            if (r == null) {
                return ApiResources.getBundleMessage(9901058, new Object[] {dsPath});
            }
            id = r.getId();
            Capabilities c = DataSourceManager.Provider.getInstance().getDataSource(id, repoConn).getMetaInfo(null);
            // When the storage data source cannot create indexes, the only error is asking for
            // index drop/create on it; otherwise there is nothing to compare.
            if (!c.getBoolean("jdbcds.support_ddl.create_index")) {
                if (getDropCreateIndex(cachedResource)) {
                    return ApiResources.getBundleMessage(9901634, new Object[] {dsPath});
                }
                return null;
            }
        }
        catch( DataSourceException e ) {
            throw new ApiException(e, "NotFound", 9901087, new Object[] {dsPath, e});
        }
        
        // Every target table's indexes must match the cached table's indexes in both directions.
        // The first mismatch is returned.
        if (getDropCreateIndex(cachedResource)) {
            Map<String,String> storageTargets = getStorageTargets(cachedResource);
            if (storageTargets == null) {
                return null;
            }
            for (String t: storageTargets.values()) {
                Path targetPath;
                try {
                    targetPath = new Path(t);
                } catch (Exception ex) {
                    return ApiResources.getBundleMessage(9901152, new Object[] {t, cachedResource.getPath()});
                }
                Metadata target = ResourceApi.getResource(repoConn, targetPath, (short) 2, 1, false);

                if (target == null) {
                    return ApiResources.getBundleMessage(9901091, new Object[] {targetPath, cachedResource.getPath()});                    
                }
                String msg = compareIndexes(cachedResource, target);
                if (msg != null) {
                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * Two passes. Each source index needs a matching target index, and each target index, except
     * those of index type 7, must have been matched in the first pass. Matches are recorded by
     * target index name, so one target index may satisfy several source indexes.
     */
    private static String compareIndexes(Metadata source, Metadata target) {
        List<Index> srcIndexes = IndexManagement.getIndexes((Table)source, false);
        List<Index> trgtIndexes = IndexManagement.getIndexes((Table)target, false);
        Set<String> matchedTrgtIndexes = new HashSet<String>();
        //  first loop through src indexes
        for (Index srcIdx: srcIndexes) {
            boolean matched = false;
            for (Index trgtIdx: trgtIndexes) {
                if (matchIndexes(srcIdx, trgtIdx)) {
                    matched = true;
                    matchedTrgtIndexes.add(trgtIdx.getName());
                    break;
                }
            }
            if (!matched) {
                // Every source index must be matched by some table index
                return CacheResources.getBundleMessage(1900150, target.getPath(), srcIdx.getName(), source.getPath());
            }
        }
        // Now loop through target indexes and find index in source table index to match it.
        for (Index idx: trgtIndexes) {
            if (idx.getIndexType() == 7) {
                continue;
            }
            if (!matchedTrgtIndexes.contains(idx.getName())) {
                // Every target index must be matched by some table source index
                return CacheResources.getBundleMessage(1900151, idx.getName(), target.getPath(), source.getPath());
            }
        }
        return null;
    }
    
    /**
     * Indexes match when uniqueness, column count and the ordered column names agree. Sort order
     * is not compared.
     */
    private static boolean matchIndexes(Index srcIdx, Index trgtIdx) {
        if (srcIdx.isUnique() != trgtIdx.isUnique()) {
            return false;
        }
        if (srcIdx.getNumColumns() != trgtIdx.getNumColumns()) {
            return false;
        }
        
        // Both sides go through makeSafeName, each made unique against its own list, so an unsafe
        // column name is compared in its renamed form.
        List<String> trgtColumnsSafe = new ArrayList<String>(trgtIdx.getNumColumns());
        for (int i=0; i<trgtIdx.getNumColumns(); ++i) {
            trgtColumnsSafe.add(trgtIdx.getColumnName(i));
        }
        for (int i=0; i<trgtColumnsSafe.size(); ++i) {
            if (!isSafeColumnName(trgtColumnsSafe.get(i))) {
                String safeName = makeSafeName(trgtColumnsSafe.get(i), trgtColumnsSafe);
                // remove followed by add at i replaces the entry in place, keeping later positions
                // unchanged.
                trgtColumnsSafe.remove(i);
                trgtColumnsSafe.add(i, safeName);
            }
        }
        
        List<String> srcColumnsSafe = new ArrayList<String>(srcIdx.getNumColumns());
        for (int i=0; i<srcIdx.getNumColumns(); ++i) {
            srcColumnsSafe.add(srcIdx.getColumnName(i));
        }
        for (int i=0; i<srcColumnsSafe.size(); ++i) {
            if (!isSafeColumnName(srcColumnsSafe.get(i))) {
                String safeName = makeSafeName(srcColumnsSafe.get(i), srcColumnsSafe);
                srcColumnsSafe.remove(i);
                srcColumnsSafe.add(i, safeName);
            }
            if (!srcColumnsSafe.get(i).equals(trgtColumnsSafe.get(i))) {
                return false;
            }
            if (srcIdx.getColumnSortSequence(i) != trgtIdx.getColumnSortSequence(i)) {
                // Sort order differences are ignored.
            }
        }
        return true;
    }

    /**
     * Type 2 compares as TABLE or TABLE_OTPS depending on the storage mode, type 3 as PROCEDURE.
     * Other types throw 1900004.
     */
    private static CacheUtil.CompareMode getCompareMode(Metadata cachedResource) {
        if (cachedResource.getType() == 2) {
            if (isInOTPSMode(cachedResource)) {
                return CacheUtil.CompareMode.TABLE_OTPS;
            } else {
                return CacheUtil.CompareMode.TABLE;
            }
        } else if (cachedResource.getType() == 3) {
            return CacheUtil.CompareMode.PROCEDURE;
        }
        throw new CacheException(1900004, cachedResource.getType());        
    }

    /**
     * Checks name of cache table and compatibility wrt signature of table metadata.
     * 
     * @param repoConn
     * @param sourceDt
     * @param storagePath
     * @param targetPath
     * @param paramName
     * @param source
     * @return localized message describing the problem, or null.
     */
    private static String checkCompatibleTable(RepositoryConnection repoConn,
                                               RecordDataType sourceDt,
                                               Path storagePath, String targetPath, String paramName,
                                               Metadata source) {
        // Checks run in order: a target is named, it parses and lies under the storage path, it is
        // visible, it is a valid target of subtype -120, and its signature is compatible. The
        // first failure returns a localized message.
        if (targetPath == null) {
            return CacheResources.getBundleMessage(1900016, paramName);
        }
        Path p;
        try {
            p = new Path(targetPath);
            if (!p.startsWith(storagePath)) {
                return ApiResources.getBundleMessage(9901155,
                                                                 new Object[] {targetPath, formatParamName(paramName), storagePath});
            }
        } catch (Exception ex) {
            return ApiResources.getBundleMessage(9901152,
                                                             new Object[] {targetPath, formatParamName(paramName)});
        }
        Metadata targetMeta = null;
        boolean insufficientSecurity = false;
        // A RepositoryAuthException is remembered so the message reports insufficient access
        // instead of a missing table. Other exceptions count as not found.
        try {
            targetMeta = repoConn.getResource(p, (short) 2, 1);
        } catch (RepositoryAuthException rae) {
            insufficientSecurity = true;
        }catch (Exception ex) {}
        if (targetMeta == null) {
            User u = SessionTlv.getUserInThread(repoConn);
            if (u == null) {
                if (insufficientSecurity)
                    return ApiResources.getBundleMessage(9901614,
                            new Object[] {"undefined", "undefined", targetPath, formatParamName(paramName)});
                else
                    return ApiResources.getBundleMessage(9901162,
                                                                     new Object[] {targetPath, formatParamName(paramName),
                                                                     "undefined", "undefined"});
            }
            else {
                if (insufficientSecurity)
                    return ApiResources.getBundleMessage(9901614,
                            new Object[] {u.getName(), u.getDomain().getName(), targetPath, formatParamName(paramName)});
                else
                    return ApiResources.getBundleMessage(9901162,
                                                                     new Object[] {targetPath, formatParamName(paramName),
                                                                 u.getName(), u.getDomain().getName()});
            }
        }
        // isValidTargetTable also accepts subtype -3903; the check below limits targets here to
        // -120.
        if (!isValidTargetTable(targetMeta)) {
            return ApiResources.getBundleMessage(9901170,
                                                             new Object[] {targetPath, formatParamName(paramName)});
        }
        // Only tables of subtype -120 are accepted as targets.
        if (targetMeta.getSubType() != -120)
        {
            return ApiResources.getBundleMessage(9901170,
                                                             new Object[] {targetPath, formatParamName(paramName)});
        }

        RecordDataType targetDt = ((Table) targetMeta).getTableDataType();
        String typeMessage = CacheUtil.checkCompatibleMappingOfTypes(sourceDt, targetDt, getCompareMode(source));
        if (typeMessage != null) {
            return ApiResources.getBundleMessage(9901158,
                                                             new Object[] {targetPath, formatParamName(paramName), typeMessage});
        }
        return null;
    }
    
    /**
     * Ensures that the target tables of an automatically cached resource have the privileges
     * derived from the cached resource.
     * @param repoConn   
     * @param meta
     * @return true if any privileges were changed.
     */
    public static boolean checkCachePrivs(RepositoryConnection repoConn, Metadata meta) {
        // Only automatic storage targets are handled. Desired privileges are computed once from
        // the cached resource and applied to every target table whose privileges differ.
        boolean changed = false;
        if (!isCacheConfigured(meta) || !getStorageType(meta).equals("AUTOMATIC")) {
            return false;
        }

        PrivilegeTable sourcePrivs = repoConn.getResourcePrivilegeTable(meta.getId(), meta.getCid());

        // The copy leaves the source privilege table unchanged while the conversion and mask are
        // applied.
        PrivilegeTable desiredPrivs = new PrivilegeTable(sourcePrivs);
        desiredPrivs.convertPrivileges(4, 8);
        desiredPrivs.maskPrivileges(9);
        
        // Give the user the ability to administer the table...
        if (meta.getUserId() != -1973) {
            desiredPrivs.setPrivilege(meta.getUserId(), 121);
        }
        String desiredAnnotation = "This table is used to cache data from '" + meta.getPath().toString() + "'.";        
        
        String sourcePath = getStorageSource(meta);
        
        Map targets = getStorageTargets(meta);
        Iterator ii = targets.values().iterator();
        while (ii.hasNext()) {
            String target = (String) ii.next();
            
            // Targets outside the storage source are skipped with a debug message.
            if (!target.startsWith(sourcePath)) {
                if (logger.isDebug()) {
                    logger.debug("Warning - Target table " + target + " not in proper data source " + sourcePath);
                }
                continue;
            }
            Path p = null;
            try {
                p = new Path(target);
            } catch (Throwable t) {
                if (logger.isDebug()) {
                    logger.debug("Warning - Target table path not legal " +  target);
                }
            }
            if (p != null) {
                Metadata targetMeta = repoConn.getResource(p, (short) 2);
                if (targetMeta != null) {
                    PrivilegeTable targetPrivs = repoConn.getResourcePrivilegeTable(targetMeta.getId(), targetMeta.getCid());
                    if (!targetPrivs.equalPrivs(desiredPrivs)) 
                    {
                        if (logger.isDebug()) {
                            logger.debug("Privs differ for " + target);
                        }
                        // The new table starts from the target's current privileges and takes the
                        // desired ones. Marking it dirty leaves the write to the repository
                        // connection.
                        PrivilegeTable newPrivs = new PrivilegeTable(targetPrivs);
                        newPrivs.copyPrivsFrom(desiredPrivs);
                        repoConn.markPrivilegeTableDirty(newPrivs);
                        // Only privilege changes count toward the return value. The annotation
                        // below is reset on every pass without affecting it.
                        changed = true;
                    }
                    
                    // Also reset the annotation.
                    targetMeta.setAnnotation(desiredAnnotation);
                }
                else {
                    if (logger.isDebug()) {
                        logger.debug("Warning - Target table does not exist: " + target);
                    }
                }
            }
        }
        return changed;
    }
    
    /**
     * Checks to see if a resource signature contains data types that aren't supported for caching.
     * @param repoConn 
     * @param resource resource to check, of type table or procedure.
     * @return localized message if a bad data type is found; else returns null.
     */
    public static String checkResourceSignature(RepositoryConnection repoConn, Resource resource) {
        // Type 2 is read as a table and every other type is cast to Procedure, so only tables and
        // procedures may be passed. The first unsupported type found is returned.
        if (resource.getType() == 2) {
            RecordDataType dt = ((Table) resource).getTableDataType(); 
            return checkInvalidTypes(dt);
        } else {
            // Check each output of the procedure.
            Map m = CacheUtil.getResourceOutputsMap(((Procedure) resource).getSignatureDataType());
            
            Iterator ii = m.values().iterator();
            while (ii.hasNext()) {
                RecordDataType dt = (RecordDataType)ii.next();
                String st = checkInvalidTypes(dt);
                if (st != null) 
                    return st;
            }
            return null;
        }
    }
    
    /**
     * Returns a message for the first element of base type 270, 4097, 4098 or 4100, or null if
     * there is none. makeCompositeDdl refuses the same set.
     */
    public static String checkInvalidTypes(RecordDataType dt) {
        for (int i=0; i<dt.getNumElements(); ++i) {
            DataType type = dt.getElementType(i);
            switch (type.getBaseType()) {
            case 270:
            case 4097:
            case 4098:
            case 4100:
                return ApiResources.getBundleMessage(9901195,
                                                                 new Object[] {JdbcDataTypes.getBestJdbcDataTypeName(type)});
            default:
                // Other types are fine for caching.
            }
        }
        return null;
    }
    
    public static boolean isAllOrNothing(Metadata meta) {
        // Tables and procedures are always all-or-nothing.
        if (meta.getType()==2 || meta.getType() == 3) {
            return true;
        }
        // For other resource types, true only when the attribute holds Boolean TRUE.
        Object obj = meta.getAttribute("cacheAllOrNothing");
        if (obj != null && obj instanceof Boolean && (Boolean) obj) {
            return true;
        }
        return false;
    }

    /**
     * Tables and procedures cannot be set to false; the call returns without error. The attribute
     * is written only when the value changes.
     */
    public static void setCacheAllOrNothing(Metadata meta, boolean isAllOrNothing) {
        checkCanCache(meta);
        // Tables and procedures must always be all-or-nothing.
        if ((meta.getType()==2||meta.getType() == 3) &&
             isAllOrNothing==false) {
            return;
        }
        Object obj = meta.getAttribute("cacheAllOrNothing");
        if (obj != null && obj instanceof Boolean && (Boolean) obj) {
            if (isAllOrNothing == false) {
                meta.setAttribute("cacheAllOrNothing", Boolean.FALSE);
            }
        }
        else {
            if (isAllOrNothing) {
                meta.setAttribute("cacheAllOrNothing", Boolean.TRUE);
            }
        }
    }

    /**
     * @param meta
     * @return true only if caching is configured on the resource.
     */
    public static boolean isCacheConfigured(Metadata meta) {
        // Only a Boolean TRUE attribute counts; any other value or type reads as not configured.
        Object obj = meta.getAttribute("cacheConfigured");
        if (obj != null && obj instanceof Boolean && (Boolean) obj) {
            return true;
        }
        return false;
    }
    
    /**
     * Changes the configured state of cache.
     * <p>
     * Removes settings in case changing to not configured.
     * 
     * @param meta   metadata to set cache configuration.
     * @param isConfigured Assigned true if the resource is configured.
     */
    public static void setCacheConfigured(Metadata meta, boolean isConfigured) {
        // Validate that the resource(or group) can be cached.
        checkCanCache(meta);
        // Acts only on a transition: configuring an unconfigured resource, or unconfiguring a
        // configured one. Repeating the current state does nothing.
        Object obj = meta.getAttribute("cacheConfigured");
        if (obj != null && obj instanceof Boolean && (Boolean) obj) {
            if (isConfigured == false) {
                // A type 20, subtype -200 resource cannot be unconfigured.
                if (meta.getType() == 20 && meta.getSubType() == -200) {
                    throw new ApiException("NotAllowed", 
                    		               9901061, 
                    		               new Object[]{Boolean.toString(isConfigured), "cacheConfigured"});
                }
                // Unconfiguring erases every cache attribute, including OTPS bucket settings and
                // refresh callbacks. It also deletes the cache trigger and clears the statistics
                // settings, so a later configure starts from defaults.
                meta.clearAttribute("cacheConfigured");
                meta.clearAttribute("cacheAllOrNothing");
                meta.clearAttribute("cachePolicy");
                meta.clearAttribute("cacheEnabled");
                meta.clearAttribute("cacheStorageType");
                meta.clearAttribute("cacheStorageSource");
                meta.clearAttribute("cacheStorageTargets");
                meta.clearAttribute("cacheExpiration");
                meta.clearAttribute("cacheProcedureLimit");
                meta.clearAttribute("cacheClearRule");
                meta.clearAttribute("cacheIncremental");
                // OTPS attributes.
                meta.clearAttribute("cacheBucketCatalog");
                meta.clearAttribute("cacheBucketSchema");
                meta.clearAttribute("cacheBucketPrefix");
                meta.clearAttribute("cacheBucketMode");
                meta.clearAttribute("cacheNumBuckets");
                meta.clearAttribute("cacheDropCreateIdx");
                meta.clearAttribute("cachePreRefreshCallback");
                meta.clearAttribute("cachePostRefreshCallback");
                meta.clearAttribute("cachePullBasedIncremental");
                meta.clearAttribute("cacheSnapshotLoader");
                meta.clearAttribute("cacheDeltaLoader");
                {
                    // Also remove any trigger that might be attached here.
                    Trigger trigger = getResourceCacheTrigger(meta.getConnection(), meta, false);
                    if (trigger != null) {
                        trigger.delete();
                        meta.clearAttribute("triggerId");
                    }
                }
                // Clear the statistics config attributes for the cached resource
                StatisticsApi.clearResourceAttributes(meta);
            }
        } 
        else {
            if (isConfigured) {
                // A newly configured cache starts disabled with AUTOMATIC storage. setStorageType
                // also resets source and targets to the automatic defaults, because the attribute
                // was unset.
                meta.setAttribute("cacheConfigured", Boolean.TRUE);
                // By default "cache" is disabled when we do initial mark.
                setCacheEnabled(meta, false);
                setStorageType(meta, "AUTOMATIC");
            }
        }
    }

    /**
     * Indicates if cache is enabled, i.e, attribute is set.
     * <p>
     * Obtains data from a cache policy if one applies.
     * 
     * @param meta metadata to check, generally should be a table, procedure, or data source with cache policy.
     * @return possibly from a cache policy, returns true only if explicitly set.
     */
    public static boolean isCacheEnabled(Metadata meta) {
        // Get the cache policy, if there is one.
        Metadata cachePolicy =  CacheGroupApi.getCachePolicy(meta);
        // When a cache policy applies, both attributes are read from the policy and the resource's
        // own values are ignored.
        if (cachePolicy != null)
            meta = cachePolicy;
        
        Object cacheConfigured = meta.getAttribute("cacheConfigured");
        Object cacheEnabled = meta.getAttribute("cacheEnabled");

        if (cacheConfigured != null && cacheConfigured instanceof Boolean && (Boolean) cacheConfigured &&
            cacheEnabled != null && cacheEnabled instanceof Boolean && (Boolean) cacheEnabled) {
            return true;
        }
        else
            return false;
    }
    
    /**
     * Changes whether or not caching is enabled, using a separate read/write connection.
     * @param tcontext     transaction context.
     * @param path         resource path.
     * @param type         resource type.
     * @param isEnabled    cache enabled or not enabled.
     */
   public static void setCacheEnabled(TransactionContext tcontext, Path path, short type, boolean isEnabled) {
       // Uses its own read/write connection, which the finally block closes whether or not the
       // update succeeds.
       RepositoryConnection repoConn = null;
       try {
           repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
           azm.verifyEffectiveRight(repoConn, 1);

           Resource meta = (Resource) ResourceApi.getResource(repoConn, path, type, 2, true);
           checkCanCache(meta);
           if (!isCacheConfigured(meta))
               throw new ApiException("IllegalState", 
                                        9901177, 
                                        new Object[] {path.toString()});
           
           setCacheEnabled(meta, isEnabled);
        } finally {
            if (repoConn != null && ! repoConn.isClosed()) {
                repoConn.close(true);
            }
        } 

       // Waits for automatic cache creation only after the connection is closed, and only when no
       // exception was thrown.
       CacheManager.Provider.getInstance().waitForAutoCreate();
   }
   
    /**
     * Changes whether or not caching is enabled.
     * 
     * @param meta      meta of the resource.
     * @param isEnabled cache enabled or not enabled.
     */
    public static void setCacheEnabled(Metadata meta, boolean isEnabled) {
        // Enabling first walks the dependencies for row-based security and throws if a filter
        // policy is found. Disabling skips the walk.
        checkCanCache(meta);
        if (isEnabled) {
            checkCanEnableCache(meta);
        }

        boolean shouldChangeDependency = (isCacheEnabled(meta) != isEnabled); 
        meta.setAttribute("cacheEnabled", isEnabled);
        // A trigger already attached to this resource follows the new state; no trigger is created
        // here.
        Trigger t = ((Resource)meta).getTrigger(false);
        if (t != null) {
            t.setEnabled(isEnabled);
        }
        
        // On a cache policy, the same value propagates to every resource using it, and each goes
        // through the same checks.
        if (CacheGroupApi.isCachePolicy(meta)) {
            for (Resource res: CacheGroupApi.getAllResourcesUsingCachePolicy(meta)) {
                setCacheEnabled(res, isEnabled);
            }
        }
    }

    /**
     * Indicates if cache is incremental, i.e, attribute is set.
     * <p>
     * @param meta metadata to check, generally should be a table.
     * @return true only if incremental cache is explicitly set true.
     */
    public static boolean isCacheIncremental(Metadata meta) {
        // Needs both cacheConfigured and cacheIncremental to be Boolean TRUE. Unlike
        // isCacheEnabled, no cache policy is consulted.
        Object cacheConfigured = meta.getAttribute("cacheConfigured");
        Object cacheIncremental = meta.getAttribute("cacheIncremental");

        if (cacheConfigured != null && cacheConfigured instanceof Boolean && (Boolean) cacheConfigured &&
                cacheIncremental != null && cacheIncremental instanceof Boolean && (Boolean) cacheIncremental) {
            return true;
        }
        else
            return false;
    }
    
    /**
     * Changes whether or not incremental caching is enabled.
     * 
     * @param meta meta of the resource.
     * @param isIncremental incremental cache enabled or not enabled.
     */
    public static void setCacheIncremental(Metadata meta, boolean isIncremental) {
        checkCanCache(meta);
        
        meta.setAttribute("cacheIncremental", isIncremental);
    }

    /**
     * Indicates if cache is active, which implies it is configured and enabled.
     * <p>
     * @param meta metadata to check
     * @return true only if cache configured and enabled.
     */
    public static boolean isCacheActive(Metadata meta) {
        // Same test as isCacheEnabled, but on the resource's own attributes without falling back
        // to a cache policy. It also throws for resources that cannot be cached.
        checkCanCache(meta);
        Object cacheConfigured = meta.getAttribute("cacheConfigured");
        Object cacheEnabled = meta.getAttribute("cacheEnabled");
        
        if (cacheConfigured != null && cacheConfigured instanceof Boolean && (Boolean) cacheConfigured &&
            cacheEnabled != null && cacheEnabled instanceof Boolean && (Boolean) cacheEnabled) {
            return true;
        }
        else
            return false;
    }
    
    /**
     * Obtains the storage mode.
     * <p>
     * @param meta metadata to obtains storage type.
     * @return the cache storage type if set; else returns AUTOMATIC as default.
     */
    public static String getStorageType(Metadata meta) {
        // Never returns null; an unset or non-String attribute reads as AUTOMATIC.
        checkCanCache(meta);
        Object obj = meta.getAttribute("cacheStorageType");
        if (obj != null && obj instanceof String) {
            return (String) obj;
        }
        else {
            return "AUTOMATIC";
        }
    }

    /**
     * Sets storage type.  
     * <p>
     * If automatic, the storage source and targets are reset to the defaults.  
     */
    public static void setStorageType(Metadata meta, String storageType) {
        // null clears the attribute, which then reads back as AUTOMATIC. Only AUTOMATIC,
        // DATA_SOURCE and DATA_SOURCE_OTPS are accepted.
        checkCanCache(meta);
        if (storageType == null) {
            meta.clearAttribute("cacheStorageType");
            return;
        }
        if (!storageType.equals("AUTOMATIC")
            && !storageType.equals("DATA_SOURCE")
            && !storageType.equals("DATA_SOURCE_OTPS")) {
            throw new ApiException("IllegalArgument", 
                                    9901146,
                                    new Object[] {storageType});
        }
        // Nothing happens when the type is unchanged, so setting AUTOMATIC again does not reset
        // the targets.
        if (!storageType.equals(meta.getAttribute("cacheStorageType"))) {
            meta.setAttribute("cacheStorageType", storageType);
            if ("AUTOMATIC".equals(storageType)) {
                resetCacheAutoStorageTargets(meta);
            }
        }
    }

    /**
     * Resets the storage source and targets to the automatic defaults.
     * <p>
     * @param meta must be setup for cached resource.
     * @return true if the targets changed
     */
    public static boolean resetCacheAutoStorageTargets(Metadata meta) {
        // Use the default predefined storage source.
        setStorageSourceInternal(meta, AUTOMATIC_STORAGE_PATH);
        
        // Worked example: a table with id 42 gets result -> /lib/sources/cacheDataSource/view42. A
        // procedure with id 7 and two outputs gets proc7p1 and proc7p2 under the same folder,
        // numbered from 1 in the order the outputs map iterates its keys. Other types get an empty
        // map.
        Map<String, String> targetTables = new HashMap<String, String>();

        // Put the multiple targets in, if procedure, or a single one for a table.
        if (meta.getType() == 2) {
            targetTables.put("result", AUTOMATIC_STORAGE_PATH+"/view"+meta.getId());
        } else if (meta.getType() == 3) {
            Map procedureTypes = CacheUtil.getResourceOutputsMap(((Procedure)meta).getSignatureDataType());
            int pos=1;
            Iterator ii = procedureTypes.keySet().iterator();
            while (ii.hasNext()) {
                String param = (String) ii.next();
                targetTables.put(param, AUTOMATIC_STORAGE_PATH+"/proc"+meta.getId()+"p"+(pos++));
            }
        }
        // Map equality compares keys and values. A map with the same entries is left alone and
        // false is returned.
        Map<String, String> currentTargets = getStorageTargets(meta);
        // Skip the update when nothing changed.
        if (currentTargets != null && currentTargets.equals(targetTables)) {
            return false;
        }
        meta.setAttribute("cacheStorageTargets", targetTables);
        return true;
    }
       
    /**
     * Obtains the storage data source path of the cached resource.
     * 
     * @param meta resource to obtain storage source (cache source) path.
     * @return null if not set, else returns cache source path.
     */
    public static String getStorageSource(Metadata meta) {
        checkCanCache(meta);
        Object obj = meta.getAttribute("cacheStorageSource");
        if (obj != null && obj instanceof String) {
            return (String) obj;
        }
        else {
            return null;
        }
    }
    
    /**
     * Set non-default storage data source.  
     * <p>
     * If not automatic must be explicitly set.
     */
    public static void setStorageSource(Metadata meta, String sourcePath) {
        // Setting a source while in AUTOMATIC mode switches the mode to DATA_SOURCE. DATA_SOURCE
        // and OTPS modes are kept.
        checkCanCache(meta);
        setStorageSourceInternal(meta, sourcePath);
        if ("AUTOMATIC".equals(getStorageType(meta))) {
            setStorageType(meta, "DATA_SOURCE");
        }
    }
    
    /**
     * @param meta
     * @param sourcePath
     */
    private static void setStorageSourceInternal(Metadata meta, String sourcePath) {
        // null removes both the source and its targets, since targets are paths inside the source.
        if (sourcePath == null) {
            meta.clearAttribute("cacheStorageSource");
            meta.clearAttribute("cacheStorageTargets");
            return;
        }
        String oldSourcePath = (String) meta.getAttribute("cacheStorageSource");
                
        // The argument is compared with the stored normalized path. An equal string returns
        // without re-running the mapping check.
        if (sourcePath.equals(oldSourcePath)) {
            return;
        }
            // The path is stored in normalized Path form, then every target is checked against the
            // new source.
            meta.setAttribute("cacheStorageSource", new Path(sourcePath).toString());
            // CheckCompatibleMapping all targets
            checkCompatibleMapping(meta.getConnection(), meta);
    }

    /**
     * Looks up the single "result" target as a table.
     */
    public static Resource getStorageResource(Metadata meta) {
        String storageTarget = getStorageTarget(meta);
        return meta.getConnection().
                getResource(new Path(storageTarget), (short) 2, false, 1, -1, -1);
    }


    /**
     * Obtains storage target name for a table or a procedure with a single output param.
     * @param meta
     * @return name of the cached table; else null when no cache table is applicable; 
     */
    public static String getStorageTarget(Metadata meta) {
        // Only the "result" entry is read. Tables and OTPS buckets have it; procedure outputs are
        // keyed by parameter name instead.
        checkCanCache(meta);
        Object obj = meta.getAttribute("cacheStorageTargets");
        if (obj != null && obj instanceof Map) {
            return (String) ((Map) obj).get("result");
        } 
        else {
            return null;
        }
    }
    
    /**
     * Returns null when the attribute is missing or not a Map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getStorageTargets(Metadata meta) {
        checkCanCache(meta);
        Object obj = meta.getAttribute("cacheStorageTargets");
        if (obj != null && obj instanceof Map) {
            return (Map<String, String>) obj;
        } else {
            return null;
        }
    }
    
    /**
     * null clears the targets. Otherwise each non-null value is normalized to Path string form
     * inside the caller's map, and that same map is stored.
     */
    public static void setStorageTargets(Metadata meta, Map<String, String> targets) {
        checkCanCache(meta);
        if (targets == null) {
            meta.clearAttribute("cacheStorageTargets");
        } else {
            for (Map.Entry<String, String> ent: targets.entrySet()) {
                if (ent.getValue() != null) {
                    // Entry.setValue writes into the map during iteration, which is allowed
                    // because no keys are added or removed.
                    ent.setValue(new Path(ent.getValue()).toString());
                }
            }
            
            // Cache policies have no target table for themselves (but their children do)
            if (CacheGroupApi.isCachePolicy(meta)) {
                targets.remove("result");
            }
            meta.setAttribute("cacheStorageTargets", targets);
        }
    }

    /**
     * Obtains time in millis to wait before allowing an on-demand cache to be refreshed and used.
     * <p>
     * Obtains data from a cache policy if one applies.
     * 
     * @param meta metadata of resource to obtain.
     * @return millis of time to wait before on-demand cache can be used.
     */
    public static long getCacheExpiration(Metadata meta) {
        // Get the cache policy, if there is one.
        Metadata cachePolicy =  CacheGroupApi.getCachePolicy(meta);
        // A cache policy's expiration overrides the resource's own, and checkCanCache is skipped
        // in that case.
        if (cachePolicy != null)
            meta = cachePolicy;
        else
            checkCanCache(meta);
        
        Object obj = meta.getAttribute("cacheExpiration");
        if (obj != null && obj instanceof Long) {
            return (Long) obj;
        }
        else {
            return 0L;
        }
    }
    
    public static void setCacheExpiration(Metadata meta, long millis) {
        checkCanCache(meta);
        
        // 0 removes the attribute and a negative value is stored as 0; getCacheExpiration returns
        // 0 for both.
        if (millis == 0) {
            meta.clearAttribute("cacheExpiration");
        } 
        else {
            if (millis < 0) {
                millis = 0;
            }
            meta.setAttribute("cacheExpiration", new Long(millis));
        }
    }
    
    /**
     * Obtains the number of parameter variation limit
     * 
     * @param meta metadata to check.
     * @return maximum number of different parameters allowed. For other than 
     * procedure resource this limit does not apply.
     */
    public static int getCacheProcedureLimit(Metadata meta) {
        // An explicit Integer attribute wins. Otherwise procedures default to 32 variations and
        // other types to 0, where no limit applies.
        checkCanCache(meta);
 
        // Obtain number of variations requested, when set; else use the default for a procedure.
        Object obj = meta.getAttribute("cacheProcedureLimit");
        if (obj != null && obj instanceof Integer) {
            return (Integer) obj;
        }
        else if (meta.getType() == 3) {
            return 32;
        } 
        return 0;
    }
    
    /**
     * For a procedure resource save the number of variations. Error out with other than
     * procedure resource unless the number is 0.
     * 
     * @param meta metadata to set.
     * @param numVariations maximum number of different parameters allowed. 
     */
    public static void setCacheProcedureLimit(Metadata meta, int numVariations) {
        checkCanCache(meta);
        
        // Procedures need a positive limit. Other types accept only 0, which is not stored.
        if (meta.getType() == 3) {
            if (numVariations <= 0)
                throw new ApiException("IllegalArgument", 
                                         9901142,
                                         new Object[] {meta.getPath()});
            else {
                meta.setAttribute("cacheProcedureLimit", new Integer(numVariations));
            }
        } else if (numVariations != 0) {
            throw new ApiException("IllegalArgument",
                                    9901143,
                                    new Object[] {meta.getPath()});
        }
    }
    
    /**
     * Obtain the clear rule...
     * <p>
     * Obtains data from a cache policy if one applies.
     * 
     * @param meta metadata to check, generally should be a table, procedure, or data source with cache policy.
     * @return one of manual, on_load, on_failure, or manual if not yet set.
     */
    public static String getCacheClearRule(Metadata meta) {
        // Get the cache policy, if there is one.
        Metadata cachePolicy =  CacheGroupApi.getCachePolicy(meta);
        // A cache policy's rule overrides the resource's own; an unset rule reads as MANUAL.
        if (cachePolicy != null)
            meta = cachePolicy;
        else
            checkCanCache(meta);
        
        Object obj = meta.getAttribute("cacheClearRule");
        if (obj != null && obj instanceof String) {
            return (String) obj;
        }
        else {
            return "MANUAL";
        }
    }
    
    /**
     * @param meta metadata to set clear rule, generally should be a table, procedure, or data source.
     * @param clearRule rule to use for clearing.
     */
    public static void setCacheClearRule(Metadata meta, String clearRule) {
        checkCanCache(meta);
        
        if (clearRule == null) { 
            meta.clearAttribute("cacheClearRule");
        } 
        else {
            // Values are case sensitive: MANUAL, ON_LOAD or ON_FAILURE. null removes the
            // attribute.
            if (!clearRule.equals("MANUAL")
                && !clearRule.equals("ON_LOAD") 
                && !clearRule.equals("ON_FAILURE")
            ) {
                throw new ApiException("IllegalArgument", 
                                        9901147,
                                        new Object[] {clearRule});
            }
            meta.setAttribute("cacheClearRule", clearRule);
        }
    }

    /**
     * Obtains tracking table path from a data source metadata.
     * <p>
     * 
     * @param meta metadata object of a data source
     * @return path name in String format
     */
    public static String getDataSourceTrackingTable(Metadata meta) {
        // Only type 8 resources carry status and tracking tables; any other type throws 9901145.
        checkIsDataSource(meta);
        
        Object obj = meta.getAttribute("cacheTrackingTable");
        if (obj != null && obj instanceof String) {
            return (String) obj;
        }
        else {
            return null;
        }
    }
    
    /**
     * @param meta metadata to set the tracking table, must be a data source
     * @param tablePath to set tracking table.
     */
    public static void setDataSourceTrackingTable(Metadata meta, String tablePath) {
        checkIsDataSource(meta);
        if (tablePath == null) { 
            meta.clearAttribute("cacheTrackingTable");
        } 
        else {
            // The value goes through the Path constructor, so it must parse, and it is stored in
            // normalized form.
            meta.setAttribute("cacheTrackingTable", new Path(tablePath).toString());
        }
    }

    /**
     * Obtains status table path from a data source metadata.
     * <p>
     * 
     * @param meta metadata object of a data source
     * @return path name in String format
     */
    public static String getDataSourceStatusTable(Metadata meta) {
        checkIsDataSource(meta);
        
        Object obj = meta.getAttribute("cacheStatusTable");
        if (obj != null && obj instanceof String) {
            return (String) obj;
        }
        else {
            return null;
        }
    }
    
    /**
     * @param meta metadata to set the status table, must be a data source
     * @param tablePath to set status table.
     */
    public static void setDataSourceStatusTable(Metadata meta, String tablePath) {
        checkIsDataSource(meta);
        if (tablePath == null) { 
            meta.clearAttribute("cacheStatusTable");
        } 
        else {
            meta.setAttribute("cacheStatusTable", new Path(tablePath).toString());
        }
    }
    
    /**
     * Returns the cache refresh trigger of the resource, or of its cache policy if one applies.
     * 
     * @param repoConn
     * @param meta cached resource
     * @param createIfNotThere create the trigger when there is none
     * @return the trigger, or null
     */
    public static Trigger getResourceCacheTrigger(RepositoryConnection repoConn, Metadata meta, boolean createIfNotThere) {
        // Get the cache policy, if one applies.
        Metadata cachePolicy =  CacheGroupApi.getCachePolicy(meta);
        // Members of a cache policy share the policy's trigger.
        if (cachePolicy != null)
            meta = cachePolicy;
        else
            checkCanCache(meta);

        Trigger trigger = ((Resource)meta).getTrigger(false);
        
        // A statistics trigger is not a cache trigger.
        if (StatisticsApi.isStatsTrigger(trigger)) {
            // A statistics trigger is never returned as a cache trigger. With createIfNotThere, it
            // is deleted and replaced by a new cache trigger.
            if (!createIfNotThere) {
                // It is the wrong trigger so return nothing.
                return null;
            }
            if (trigger != null) {
                trigger.delete();
                trigger = null;        
                meta.clearAttribute("triggerId");
            }
        }
        
        // No trigger, see if we need to create one.
        if (trigger == null && createIfNotThere) {
            // New triggers start disabled with a TIMER condition calling CACHE_REFRESH_PROC_PATH.
            // The caller enables the trigger and sets its schedule.
            trigger = ((Resource)meta).getTrigger(true);
    
            if (trigger == null)
                throw new CacheException(1900011,meta.getPath());
    
            // Set the default values of the triggers.
            trigger.setUserId(meta.getUserId());
            trigger.setEnabled(false);
            trigger.setConditionType("TIMER");
            trigger.setActionType("PROCEDURE");
            
            // Set the default trigger calling parameters.
            Map actionDef = new HashMap();
            actionDef.put("PATH", CACHE_REFRESH_PROC_PATH);
            // The parameters are the resource path and its type string, each in single quotes,
            // separated by a comma.
            actionDef.put("PARAMETERS", "'" + meta.getPath().toString() + "','" + ConvertApi.convertMetadataTypeToTypeString(meta.getType()) + "'");                
            trigger.setActionDefinition(actionDef);
        }
        
        return trigger;
    }
        
    /**
     * Check if a resource is a supported type that can have meta-data support for caching.
     * @param meta
     * @throws ApiException
     */
    public static void checkCanCache(Metadata meta) { 
        // Throws 9901144 unless the resource is a table, a procedure or a cache policy.
        if (!isValidSource(meta)) {
            throw new ApiException("NotAllowed", 9901144, new Object[] {meta.getPath()});
        }
    }

    /**
     * Caching cannot be enabled if the resource or one of its underlying resources
     * has a row-based security filter policy.
     * <p>
     * Walk the tree of metadata (downwards) to check for row-based security.
     */
    public static void checkCanEnableCache(final Metadata meta) {
        try {  
            // Walks every resource the given one depends on. It stops with 9901615, naming both
            // resources, at the first one that has a row-based security filter policy.
            Dependency.walk(Dependency.WalkDirection.DOWN, meta, new Dependency.DependencyVisitor() {
                @Override
                public boolean finished(Metadata m) throws Exception
                {
                    if (RowBasedSecurityApi.hasFilterPolicy(m)) {
                        throw new ApiException("NotAllowed", 9901615, new Object[] {meta.getPath(), m.getPath()});
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Generic check for valid target table, throw API exception if not valid.
     * @param meta resource to check, should only be a table.
     * @throws ApiException
     */
    public static void checkValidTargetTable(Metadata meta) { 
        if (!isValidTargetTable(meta))
            throw new ApiException("NotAllowed", 9901148, new Object[] {meta.getPath()});
    }

    /**
     * Generic check for valid data source, throw API exception if not a data source.
     * @param meta resource to check, should only be a data source.
     * @throws ApiException
     */
    public static void checkIsDataSource(Metadata meta) { 
        if (meta.getType() != 8) {
            throw new ApiException("NotAllowed", 
                                        9901145, 
                                        new Object[] {meta.getPath()});
        }
    }
    
    /**
     * Generic check that the specified resource can be used as a cache source.
     * @param meta resource to check, should be a table, procedure, or cache policy.
     * @return true if can be used as source for caching.
     */
    public static boolean isValidSource(Metadata meta) { 
        if (meta.getType() == 3 || 
                meta.getType() == 2 ||
                CacheGroupApi.isCachePolicy(meta) 
        ) {
            return true;
        }
        return false;
    }
    
    /**
     * Generic check that the specified resource can be used as a cache target.
     * @param meta resource to check, should be a table.
     * @return true if can be used as target for caching.
     */
    public static boolean isValidTargetTable(Metadata meta) { 
        // A type 2 table with subtype -120 or -3903. checkCompatibleTable further limits targets
        // to -120.
        if (meta.getType() == 2 && 
                (meta.getSubType() == -120 ||
                 meta.getSubType() == -3903)) {
            return true;
        }
        return false;
    }
    
    /**
     * Format the name of a parameter for any error message.
     * @param paramName name of parameter to format.
     * @return string for export; not localized.
     */
    public static String formatParamName(String paramName) {
        // null shows as "unknown", and the empty name used for scalar outputs shows as "scalar
        // outputs".
        if (paramName == null) {
            return "unknown";
        }
        else if (paramName.equals("")) {
            return "scalar outputs";
        }
        return paramName;
    }
    
    /**
     * Whether the resource uses the OTPS storage mode.
     * @param meta 
     */
    public static boolean isInOTPSMode(Metadata meta) {
        return "DATA_SOURCE_OTPS".equals(getStorageType(meta));
    }
    
    
    /**
     * The information about the cached resource configuration for use by a
     * graphical user-interface.
     * <p>
     * 
     * @param repoConn the repository connection.
     * @param path path to the resource.
     * @param type the resource type.
     * @return the cache configuration information.
     */
    public static ResourceCacheConfigInfo getResourceCacheConfigInfo(final RepositoryConnection repoConn, Path path, short type) {
        // Read-only, so resource privilege 1 suffices. An unconfigured resource reports only
        // configured=false.
        azm.verifyEffectiveRight(repoConn, 1);
        Metadata meta = ResourceApi.getResource(repoConn, path, type, 1, true);
        
        ResourceCacheConfigInfo cacheInfo = new ResourceCacheConfigInfo();
        if ( !isCacheConfigured( meta ) ) {
            cacheInfo.setConfigured(Boolean.FALSE);
        }
        else {
            cacheInfo.setConfigured( Boolean.TRUE );
            cacheInfo.setEnabled( isCacheEnabled( meta ) );
            cacheInfo.setAllOrNothing( isAllOrNothing( meta ) );
            cacheInfo.setCachePolicy( CacheGroupApi.MetaData.getCachePolicyPath( meta ) );
            // With any CMS flag on, incremental means the cacheIncremental attribute; otherwise it
            // means the pull-based incremental attribute.
            cacheInfo.setIncremental(isCMSEnabled() ? isCacheIncremental( meta ) : MetaData.isPullBasedIncremental(meta));
            cacheInfo.setStorageMode( getStorageType( meta ) );
            cacheInfo.setFirstRefreshCallback(MetaData.getFirstRefreshCallback(meta));
            cacheInfo.setSecondRefreshCallback(MetaData.getSecondRefreshCallback(meta));
            cacheInfo.setClearRule( getCacheClearRule( meta ) );
            cacheInfo.setExpirationPeriod( getCacheExpiration( meta ) );

            // Source and targets are reported for every storage mode; OTPS also reports its bucket
            // settings.
            if ( getStorageType( meta ).equals( "DATA_SOURCE" ) || 
                 getStorageType(meta).equals("AUTOMATIC")) {
                cacheInfo.setStorageSourcePath( getStorageSource( meta ) );
                cacheInfo.setDatabaseStorageMap( getStorageTargets( meta ) );
            }
            else if (isInOTPSMode(meta)) {
                cacheInfo.setStorageSourcePath( getStorageSource( meta ) );
                cacheInfo.setDatabaseStorageMap( getStorageTargets( meta ) );
                // Now let's see how are we setup for bucketMode
                CacheConstants.BucketMode bm = getBucketMode(meta);
                assert bm != null : "Unexpected bucket mode == null"; // When storage mode is OTPS there must be some bucket mode
                switch (bm) {
                case AUTO_GEN:
                    cacheInfo.setBucketInfo(new ResourceCacheConfigInfo.BucketInfo(getNumBuckets(meta), 
                            (String)meta.getAttribute("cacheBucketCatalog"), (String)meta.getAttribute("cacheBucketSchema"), getBucketPrefix(meta), CacheConstants.BucketMode.AUTO_GEN));
                    cacheInfo.setDropCreateIdx(getDropCreateIndex(meta));
                    break;
                case MANUAL:
                    // MANUAL bucket mode has no count, catalog, schema or prefix, so -1 and nulls
                    // are reported.
                    cacheInfo.setBucketInfo(new ResourceCacheConfigInfo.BucketInfo(-1, null, null, null, CacheConstants.BucketMode.MANUAL));
                    break;
                default:
                    assert false : "unexpected bucket mode";
                }
            }

            final Trigger trigger = getResourceCacheTrigger(repoConn, meta, false);

            // SCHEDULED only when a cache trigger exists, is enabled and has a schedule; a
            // disabled trigger reports MANUAL.
            if ( trigger != null && trigger.isEnabled() && trigger.getConditionSchedule() != null ) {
                cacheInfo.setRefreshMode( "SCHEDULED");
                cacheInfo.setRefreshScheduleMode(trigger.getConditionSchedule().getMode());

                Schedule s = trigger.getConditionSchedule();

                if ( s != null ) {
                    long startTime = s.getStartTime();

                    cacheInfo.setStartTime( new Date( startTime ) );

                    String mode = s.getMode();

                    if ( "INTERVAL".equals( mode ) ) {
                        cacheInfo.setRefreshScheduleInterval( s.getInterval() );
                    }
                    else if ( "CALENDAR".equals( mode ) ) {
                        cacheInfo.setRefreshSchedulePeriod( s.getPeriod() );
                        cacheInfo.setRefreshScheduleCount( s.getCount() );
                    }
                    else {
                        // Schedule modes other than INTERVAL and CALENDAR are refused with
                        // 1900012.
                        throw new CacheException( 1900012 );
                    }
                }
            }
            else {
                cacheInfo.setRefreshMode( "MANUAL" );
            }
        }

        return cacheInfo;
    }

    /**
     * Updates the cache configuration of a resource with the non-null values of the given information.
     * @param tcontext
     * @param path
     * @param type
     * @param cacheInfo
     * @return the resulting cache configuration information.
     */
    public static ResourceCacheConfigInfo updateResourceCacheConfigInfo( TransactionContext tcontext, Path path, short type, final ResourceCacheConfigInfo cacheInfo ) {
        // Applies only the non-null fields of cacheInfo; null fields leave the current settings
        // unchanged. Requires a verified session, a writable connection, effective right 1 and
        // resource privilege 2, and checkMayUpdateIfLocked must pass.
        ServerApi.verifySession(tcontext);
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);
    
        Metadata meta = ResourceApi.getResource( repoConn, path, type, 2, true );
        checkCanCache( meta );
        ResourceApi.checkMayUpdateIfLocked(repoConn, (Resource)meta, path);
        // Wait in case the automatic cache of this resource is still being created.
        CacheManager.Provider.getInstance().waitForAutoCreate(Integer.valueOf(meta.getId())); 
        // Configured is applied first because unconfiguring erases every other cache attribute.
        if ( cacheInfo.isConfigured() != null ) {
            CacheApi.setCacheConfigured(meta, cacheInfo.isConfigured());
        }
        
        // If caching is no longer configured, the related attributes were erased; return
        if ( !isCacheConfigured( meta ) ) {
            // After unconfiguring, dependents are checked for impact and all remaining fields of
            // cacheInfo are ignored.
            try {
                if (ImpactApi.testImpact(repoConn, meta)) {
                    ImpactApi.checkDependents(repoConn, meta);
                }
            } catch (Exception e) {
                // Checked exceptions from the impact check are rethrown wrapped in a
                // RuntimeException.
                throw new RuntimeException(e);
            }
            return getResourceCacheConfigInfo( repoConn, path, type );
        }
        
        // Otherwise, proceed to update all provided attributes
        if ( cacheInfo.isEnabled() != null ) {
            CacheApi.setCacheEnabled( meta, cacheInfo.isEnabled().booleanValue() );
        }
        
        if ( cacheInfo.isAllOrNothing() != null ) {
            CacheApi.setCacheAllOrNothing(meta, cacheInfo.isAllOrNothing());
        }
       
        if ( cacheInfo.getCachePolicy() != null ) {
           CacheGroupApi.MetaData.setCachePolicyPath( meta, cacheInfo.getCachePolicy() );
        }
        
        // Incremental is set before the callbacks. The first and second callbacks are stored under
        // different attributes depending on the pull-based incremental flag.
        if ( cacheInfo.isIncremental() != null ) {
            if(isCMSEnabled()) {
                CacheApi.setCacheIncremental( meta, cacheInfo.isIncremental() );
            }else {
                MetaData.setPullBasedIncremental( meta, cacheInfo.isIncremental() );
            }
        }
        
        if ( cacheInfo.getExpirationPeriod() != null ) {
            CacheApi.setCacheExpiration( meta, cacheInfo.getExpirationPeriod() );
        }

        if ( cacheInfo.getFirstRefreshCallback() != null ) {
            MetaData.setFirstRefreshCallback(meta, cacheInfo.getFirstRefreshCallback());
        }

        if ( cacheInfo.getSecondRefreshCallback() != null ) {
            MetaData.setSecondRefreshCallback(meta, cacheInfo.getSecondRefreshCallback());
        }

        if ( cacheInfo.getClearRule() != null ) {
            CacheApi.setCacheClearRule( meta, cacheInfo.getClearRule() );
        }
        
        // Storage mode is set before source and targets, so setStorageSource sees the new mode and
        // does not switch it to DATA_SOURCE. For AUTOMATIC, setStorageType resets source and
        // targets to the defaults when the mode changes.
        if ( cacheInfo.getStorageMode() != null ) {
            CacheApi.setStorageType( meta, cacheInfo.getStorageMode() );
            
            if ( cacheInfo.getStorageMode().equals( "DATA_SOURCE" ) ) {
                if ( cacheInfo.getStorageSourcePath() != null ) {
                    CacheApi.setStorageSource( meta, cacheInfo.getStorageSourcePath() );
                }
                if ( cacheInfo.getDatabaseStorageMap() != null ) {
                    CacheApi.setStorageTargets( meta, cacheInfo.getDatabaseStorageMap() );
                }
            }
            else if ( "DATA_SOURCE_OTPS".equals(cacheInfo.getStorageMode())) {
                if ( cacheInfo.getStorageSourcePath() != null ) {
                    CacheApi.setStorageSource( meta, cacheInfo.getStorageSourcePath() );
                }
                ResourceCacheConfigInfo.BucketInfo bucketInfo = cacheInfo.getBucketInfo();
                assert bucketInfo != null : "OTPS requires bucket mode"; 
                switch (bucketInfo.bucketMode) {
                case AUTO_GEN:
                    setBucketMode(meta, CacheConstants.BucketMode.AUTO_GEN);
                    assert bucketInfo.prefix != null : "Must specify bucketPrefix when bucketMode=" + CacheConstants.BucketMode.AUTO_GEN;
                    setBucketPrefix(meta, bucketInfo.prefix);
                    if (bucketInfo.catalog != null && bucketInfo.catalog.length() > 0) {
                        meta.setAttribute("cacheBucketCatalog", bucketInfo.catalog);
                    } else {
                        meta.clearAttribute("cacheBucketCatalog");
                    }
                    if (bucketInfo.schema != null && bucketInfo.schema.length() > 0) {
                        meta.setAttribute("cacheBucketSchema", bucketInfo.schema);
                    } else {
                        meta.clearAttribute("cacheBucketSchema");
                    }
                    assert bucketInfo.numBuckets > 0 : "Must specify numBuckets (> 0) when bucketMode=" + CacheConstants.BucketMode.AUTO_GEN;
                    setNumBuckets(meta, bucketInfo.numBuckets);
                    setDropCreateIndex(meta, cacheInfo.getDropCreateIdx());
                    // Targets are derived from the bucket settings and the source set just above,
                    // so this step must follow setStorageSource.
                    setStorageTargets(meta, expandBucketNames(getStorageSource(meta), bucketInfo, tcontext));
                    break;
                case MANUAL:
                    setBucketMode(meta, bucketInfo.bucketMode);
                    meta.clearAttribute("cacheNumBuckets");
                    meta.clearAttribute("cacheBucketCatalog");
                    meta.clearAttribute("cacheBucketSchema");
                    meta.clearAttribute("cacheBucketPrefix");
                    // Manual buckets take their targets from the caller's map; a null map clears
                    // them.
                    setStorageTargets(meta, cacheInfo.getDatabaseStorageMap());
                    meta.clearAttribute("cacheDropCreateIdx");
                    break;
                default:
                    assert (false) : "unexpected bucket mode: " + bucketInfo.bucketMode;
                }
            }
            else {
                assert "AUTOMATIC".equals(cacheInfo.getStorageMode()) : "Illegal StorageMode: " + cacheInfo.getStorageMode();
            }
        }
        
        // Here we handle the timer...
        if ( cacheInfo.getRefreshMode() != null ) {
            // A MANUAL refresh mode, compared without case, deletes the cache trigger. Any other
            // refresh mode creates a trigger or reuses the existing one.
            if ( cacheInfo.getRefreshMode().equalsIgnoreCase( "MANUAL" ) ) {
                final Trigger trigger = CacheApi.getResourceCacheTrigger(repoConn, meta, false);
                
                if ( trigger != null ) {
                    trigger.delete();
                    meta.clearAttribute( "triggerId" );
                }
            }
            else {
                final Trigger trigger = CacheApi.getResourceCacheTrigger(repoConn, meta, true);
                
                CacheApi.updateStatsConfig( meta );
                // The trigger follows isCacheEnabled, which already reflects any enabled change
                // made earlier in this call.
                trigger.setEnabled( CacheApi.isCacheEnabled( meta ) );
               
                // Edit the refresh schedule.
                Schedule s = trigger.getConditionSchedule();
                
                if ( s == null ) {
                    s = new Schedule();
                }
                
                if ( cacheInfo.getStartTime() != null ) {
                    s.setStartTime( cacheInfo.getStartTime().getTime() );
                }
                
                // The schedule mode must be non-null whenever the refresh mode is not MANUAL. An
                // existing schedule is edited in place, and its start time changes only when one
                // is given.
                String mode = cacheInfo.getRefreshScheduleMode();
                s.setMode(mode);

                if ( mode.equals( "CALENDAR" ) ) {
                    s.setPeriod( cacheInfo.getRefreshSchedulePeriod() );
                    s.setCount( cacheInfo.getRefreshScheduleCount() );
                }
                else if ( mode.equals( "INTERVAL" ) ) {
                    s.setInterval( cacheInfo.getRefreshScheduleInterval() );
                }
                
                trigger.setConditionSchedule( s );
            }
        }

        // Propagate any impact change to the dependents.
        try {
            // Runs on every update so dependents see the new cache configuration.
            if (ImpactApi.testImpact(repoConn, meta)) {
                ImpactApi.checkDependents(repoConn, meta);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Return as a convenience the persisted object for the caller
        return getResourceCacheConfigInfo( repoConn, path, type );
    }
    
    /**
     * Only OTPS storage is checked: the data source must have subtype -100, the same test
     * checkResourceDataSourceConfig uses. A data source that cannot be found is not reported here.
     */
    private static void assertStorageDSisRelational(RepositoryConnection repoConn, String storageDataSource, String storageType) {
        if (storageDataSource != null) {
            if ("DATA_SOURCE_OTPS".equals(storageType)) {
                Metadata dsMeta = ResourceApi.getResource(repoConn, new Path(storageDataSource), (short) 8,
                        1, false);
                if (dsMeta != null && dsMeta.getSubType() != -100) {
                    throw new CacheException(1900051);
                }
            }
        }
    }
    
    private static String getBucketPrefix(Metadata meta) {
        checkCanCache(meta);
        return (String) meta.getAttribute("cacheBucketPrefix");
    }
    
    private static void setBucketPrefix(Metadata meta, String prefix) {
        checkCanCache(meta);
        assert prefix != null && prefix.length() > 0 : "prefix name must be non-empty string";
        meta.setAttribute("cacheBucketPrefix", prefix);
    }

    /**
     * Defaults to 5 buckets when unset.
     */
    private static int getNumBuckets(Metadata meta) {
        checkCanCache(meta);
        Object t = meta.getAttribute("cacheNumBuckets");
        // 5 buckets by default
        return t == null ? 5 : ((Integer) t).intValue();
    }

    private static void setNumBuckets(Metadata meta, int bucketNum) {
        checkCanCache(meta);
        assert bucketNum >= 0;
        meta.setAttribute("cacheNumBuckets", bucketNum);
    }

    /**
     * null when no bucket mode is set.
     */
    public static CacheConstants.BucketMode getBucketMode(Metadata meta) {
        checkCanCache(meta);
        Object t = meta.getAttribute("cacheBucketMode");
        return t == null ? null : CacheConstants.BucketMode.fromString((String) t);
    }
    
    private static void setBucketMode(Metadata meta, CacheConstants.BucketMode bucketMode) {
        checkCanCache(meta);
        meta.setAttribute("cacheBucketMode", bucketMode.toString());
    }

    /**
     * False unless the attribute is Boolean TRUE.
     */
    static boolean getDropCreateIndex(Metadata cachedResource) {
        checkCanCache(cachedResource);
        Object obj = cachedResource.getAttribute("cacheDropCreateIdx");
        return (obj instanceof Boolean && (Boolean) obj);
    }
    
    private static void setDropCreateIndex(Metadata cachedResource, Boolean t) {
        // Only true is stored. false or null removes the attribute, which getDropCreateIndex reads
        // as false.
        if (t != null && t) {
            cachedResource.setAttribute("cacheDropCreateIdx", t);
        } else {
            cachedResource.clearAttribute("cacheDropCreateIdx");
        }
    }


    /**
     * Turns on statistics collection on cache refresh for a resource configured for statistics.
     * @param meta
     */
    public static void updateStatsConfig(Metadata meta) {
        if (StatisticsApi.isResourceConfigured(meta)) {
            CachedResourceStatisticsConfig cfg = new CachedResourceStatisticsConfig();
            cfg.setOnCacheRefresh(true);
            StatisticsApi.updateCachedResourceStatisticsConfig(meta, cfg);
        }
    }
    
    public static void waitForAutoCreate() {
        CacheManager.Provider.getInstance().waitForAutoCreate();
    }

    /**
     * True when any of the three CMS configuration flags is on.
     */
    private static boolean isCMSEnabled() {
        return NewConfig.getBoolean("/cms/request/enabled") || NewConfig.getBoolean("/cms/central/enabled") || NewConfig.getBoolean("/cms/edge/enabled");
    }

    /**
     * Attribute accessors for refresh callbacks, pull-based incremental, cache table ownership and
     * the minimum cache version.
     */
    public static class MetaData {
        public enum DetailedCallbackKind { PRE, POST, SNAPSHOT, DELTA }

        public static void setCallback(Metadata metadata, String callback, DetailedCallbackKind detailedCallbackKind) {
            switch(detailedCallbackKind) {
                case PRE: {
                    metadata.setAttribute("cachePreRefreshCallback", callback); return;
                }
                case POST: {
                    metadata.setAttribute("cachePostRefreshCallback", callback); return;
                }
                case SNAPSHOT: {
                    metadata.setAttribute("cacheSnapshotLoader", callback); return;
                }
                case DELTA: {
                    metadata.setAttribute("cacheDeltaLoader", callback); return;
                }
                default: {
		            throw new CacheException(1900014, detailedCallbackKind);
                }
            }
        }

        public static String getCallback(Metadata metadata, DetailedCallbackKind detailedCallbackKind) {
            switch(detailedCallbackKind) {
                case PRE: {
                    return StringPrimitives.trimAndNullify((String) metadata.getAttribute("cachePreRefreshCallback"));
                }
                case POST: {
                    return StringPrimitives.trimAndNullify((String) metadata.getAttribute("cachePostRefreshCallback"));
                }
                case SNAPSHOT: {
                    return StringPrimitives.trimAndNullify((String)metadata.getAttribute("cacheSnapshotLoader"));
                }
                case DELTA: {
                    return StringPrimitives.trimAndNullify((String)metadata.getAttribute("cacheDeltaLoader"));
                }
                default: {
                    throw new CacheException(1900014, detailedCallbackKind);
                }
            }
        }

        /**
         * For pull-based incremental caches, the first callback is the snapshot loader and the
         * second the delta loader; otherwise they are the pre- and post-refresh callbacks.
         * Changing the pull-based flag afterwards makes the getters read the other attribute, so
         * set the flag first.
         */
        public static void setFirstRefreshCallback(Metadata metadata, String firstRefreshCallback) {
            if(isPullBasedIncremental(metadata)) {
                metadata.setAttribute("cacheSnapshotLoader", firstRefreshCallback);
            }
            else {
                metadata.setAttribute("cachePreRefreshCallback", firstRefreshCallback);
            }
        }

        public static String getFirstRefreshCallback(Metadata metadata) {
            return isPullBasedIncremental(metadata) ? StringPrimitives.trimAndNullify((String)metadata.getAttribute("cacheSnapshotLoader")) : StringPrimitives.trimAndNullify((String)metadata.getAttribute("cachePreRefreshCallback"));
        }

        public static void setSecondRefreshCallback(Metadata metadata, String secondRefreshCallback) {
            if(isPullBasedIncremental(metadata)) {
                metadata.setAttribute("cacheDeltaLoader", secondRefreshCallback);
            }
            else {
                metadata.setAttribute("cachePostRefreshCallback", secondRefreshCallback);
            }
        }

        public static String getSecondRefreshCallback(Metadata metadata) {
            return isPullBasedIncremental(metadata) ? StringPrimitives.trimAndNullify((String)metadata.getAttribute("cacheDeltaLoader")) : StringPrimitives.trimAndNullify((String)metadata.getAttribute("cachePostRefreshCallback"));
        }

        public static void setPullBasedIncremental(Metadata metadata, boolean pullBasedIncremental) {
            metadata.setAttribute("cachePullBasedIncremental", pullBasedIncremental);
        }

        public static boolean isPullBasedIncremental(Metadata metadata) {
            return ConfigurationPrimitives.isSet(metadata.getAttribute("cachePullBasedIncremental"), "cachePullBasedIncremental");
        }

        /**
         * Determine whether the specified resource owns a cache table.
         *
         * @param metadata the resource to check.
         * @return <code>true</code> if the specified resource owns a cache table.
         */
        public static boolean ownsCacheTable(Metadata metadata) {
            // the cache policy does not own a cache table
            if(CacheGroupApi.isCachePolicy(metadata)) {
                return false;
            }

            // Checks run in this order: a cache policy never owns a table, and a configured
            // resource with AUTOMATIC storage does not either. Any other configured resource does.
            // A data source owns tables when it has a status or tracking table.
            if (CacheApi.isValidSource(metadata) && CacheApi.isCacheConfigured(metadata) && CacheApi.getStorageType(metadata).equals("AUTOMATIC")) {
                return false;
            }

            if (CacheApi.isCacheConfigured(metadata)) {
                return true;
            }

            if(metadata.getType() == 8) {
                if(CacheApi.getDataSourceStatusTable(metadata) != null || CacheApi.getDataSourceTrackingTable(metadata) != null) {
                    return true;
                }
            }

            return false;
        }

        public static String getCallbackLabel(Metadata metadata, CacheConstants.CallbackKind callbackKind) {
            switch (callbackKind) {
                case FIRST: return isPullBasedIncremental(metadata) ? "snapshot loader" : "preRefresh callback";
                case SECOND: return isPullBasedIncremental(metadata) ? "delta loader" : "postRefresh callback";
                default: throw new CacheException(1900015, callbackKind);
            }
        }

        /**
         * Determine the minimum supported cache version based on the resource's metadata.
         *
         * @param metadata the resource.
         * @return  the minimum supported cache version based on the resource's metadata.
         */
        public static CacheUtil.CacheVersion determineMinimumCacheVersion(Metadata metadata) {
            // V2 for OTPS storage or pull-based incremental, otherwise V1.
            // checkResourceDataSourceConfig checks the status table against this version.
            return isInOTPSMode(metadata) || isPullBasedIncremental(metadata) ? CacheUtil.CacheVersion.V2 : CacheUtil.CacheVersion.V1;
        }

        /**
         * Determine whether the specified cache status table supports pull-based incremental caching.
         *
         * @param statusTable the cache status table.
         * @return <code>true</code> if the specified cache status table supports pull-based incremental caching.
         */
        public static boolean supportsPullBasedIncrementalCaching(Table statusTable) {
            // Decided solely by whether an incrementalstatus column is present.
            return statusTable.getColumn("incrementalstatus")!=null;
        }

        public static class Collections {

            /**
             * Get all the resources targeting the specified data sources that have cache statuses.
             *
             * @param cacheStatuses the cache statuses.
             * @param dataSourceSubtypes the data source subtypes to consider. (<code>null</code> to consider all data source subtypes)
             * @param repositoryConnection the repository connection.
             * @return the cached resources indexed by the data source they target.
             */
            public static Map<Metadata, List<Integer>> getAllCachedResources(Collection<CacheStatus> cacheStatuses, Set<Short> dataSourceSubtypes, RepositoryConnection repositoryConnection) {
                // The TreeMap is ordered by MetadataPrimitives.COMPARATOR, so data sources it
                // treats as equal share one list.
                Map<Metadata, List<Integer>> result = new TreeMap<Metadata, List<Integer>>(MetadataPrimitives.COMPARATOR);

                for (CacheStatus cacheStatus : cacheStatuses) {
                    Metadata dataSource = repositoryConnection.getResource(new Path(cacheStatus.getDataSourcePath()), (short) 8);
                    // && binds tighter than ||. A status is skipped when its data source is gone,
                    // or when a subtype filter is given and excludes it; null dataSourceSubtypes
                    // keeps all.
                    if (dataSource == null || dataSourceSubtypes != null && !dataSourceSubtypes.contains(dataSource.getSubType())) {
                        continue;
                    }

                    // Ids are appended per status, so a resource with several statuses on one data
                    // source appears more than once.
                    List<Integer> resourceIds = CollectionPrimitives.initAndGetValue(dataSource, result, ArrayList.class);
                    resourceIds.add(cacheStatus.getResourceId());
                }

                return result;
            }
        }
    }

    public static class Validation {
        /**
         * Picks the callback and its messages by kind; other kinds throw 1900015.
         */
        public static String validateRefreshCallback(CacheMetaInfo cacheMetaInfo, CacheConstants.CallbackKind callbackKind, int requiredAccess, Resource resource) {
            RepositoryConnection repositoryConnection = resource.getConnection();

            switch(callbackKind) {
                case FIRST: {
                    return validateRefreshCallback(cacheMetaInfo.firstRefreshCallback, requiredAccess, resource, ApiResources.getBundleMessage(9901616, new Object[] {cacheMetaInfo.firstRefreshCallback}), ApiResources.getBundleMessage(9901617, new Object[] {cacheMetaInfo.firstRefreshCallback}));
                }
                case SECOND: {
                    return validateRefreshCallback(cacheMetaInfo.secondRefreshCallback, requiredAccess, resource, ApiResources.getBundleMessage(9901618, new Object[] {cacheMetaInfo.secondRefreshCallback}), ApiResources.getBundleMessage(9901619, new Object[] {cacheMetaInfo.secondRefreshCallback}));
                }
                default: {
                    throw new CacheException(1900015, callbackKind);
                }
            }
        }

        /**
         * Returns the first problem as a message, or null. A null callback is accepted. A path
         * that does not parse has the exception text appended to illegalPathMessage.
         */
        private static String validateRefreshCallback(String refreshCallback, int requiredAccess, Resource resource, String illegalPathMessage, String procedureNotFoundMessage) {
            RepositoryConnection repositoryConnection = resource.getConnection();

            // null callbacks are not an error
            if (refreshCallback == null) {
                return null;
            }

            // get the procedure resource
            Path refreshCallbackPath;
            try {
                refreshCallbackPath = new Path(refreshCallback);
            }
            catch (Exception e) {
                return illegalPathMessage + e;
            }
            Procedure refreshCallbackProcedure = (Procedure) repositoryConnection.getResource(refreshCallbackPath, (short) 3, requiredAccess);
                
            // no procedure found
            if (refreshCallbackProcedure == null) {
                return procedureNotFoundMessage;
            }

            // verify the procedure subtype
            if(refreshCallbackProcedure.getSubType() != -114 && refreshCallbackProcedure.getSubType() != -115) {
                // Only procedures of subtype -114 or -115 can be callbacks.
                return ApiResources.getBundleMessage(4901631, new Object[] {refreshCallbackPath});
            }

            // A pull-based incremental callback must take exactly one parameter, of base type 267.
            if(MetaData.isPullBasedIncremental(resource) && (refreshCallbackProcedure.getNumParameters() != 1 || refreshCallbackProcedure.getParameter(0).getDataType().getBaseType()!= 267)) {
                return ApiResources.getBundleMessage(9901624, new Object[] {refreshCallbackPath});
            }

            // Last check: getNumParameters((byte)3) must be 0.
            return refreshCallbackProcedure.getNumParameters((byte)3) != 0 ? ApiResources.getBundleMessage(9901620, new Object[] {refreshCallback}) : null;
        }

        /**
         * Same checks for an already parsed path. The not-found message depends on the callback
         * kind.
         */
        public static String validateRefreshCallback(CacheConstants.CallbackKind callbackKind, Path refreshCallbackPath, int requiredAccess, Resource resource) {
            RepositoryConnection repositoryConnection = resource.getConnection();

            Procedure refreshCallbackProcedure = (Procedure) repositoryConnection.getResource(refreshCallbackPath, (short) 3, requiredAccess);
            if (refreshCallbackProcedure == null) {
                return callbackKind == CacheConstants.CallbackKind.FIRST ? ApiResources.getBundleMessage(9901617, new Object[] {refreshCallbackPath}) : ApiResources.getBundleMessage(9901619, new Object[] {refreshCallbackPath});
            }

            if (refreshCallbackProcedure.getSubType() != -114 && refreshCallbackProcedure.getSubType() != -115) {
                return ApiResources.getBundleMessage(4901631, new Object[] {refreshCallbackPath});
            }

            if (MetaData.isPullBasedIncremental(resource) && (refreshCallbackProcedure.getNumParameters() != 1 || refreshCallbackProcedure.getParameter(0).getDataType().getBaseType() != 267)) {
                return ApiResources.getBundleMessage(9901624, new Object[] {refreshCallbackPath});
            }

            return refreshCallbackProcedure.getNumParameters((byte)3) != 0 ? ApiResources.getBundleMessage(9901620, new Object[] {refreshCallbackPath}) : null;
        }

        public static String validateMissingRefreshCallback(CacheConstants.CallbackKind callbackKind, Resource resource) {
            // Callbacks are optional, except that pull-based incremental caches need both.
            if (!MetaData.isPullBasedIncremental(resource)) {
                return null;
            }

            return callbackKind == CacheConstants.CallbackKind.FIRST ? ApiResources.getBundleMessage(9901625, new Object[0]) : ApiResources.getBundleMessage(9901626, new Object[0]);
        }
    }

    /**
     * Drops and creates the indexes of OTPS auto-generated bucket tables.
     */
    public static final class IndexManagement {
        private static List<Index> getIndexes(Path resource, TransactionContext tcontext, boolean chosen) {            
            return getIndexes(resource, tcontext.getRepositoryConnection(), chosen);
        }
        
        
        private static List<Index> getIndexes(Path resource, RepositoryConnection repoConn, boolean chosen) {            
            Table t = (Table) repoConn.getResource(resource, (short) 2);
            assert t != null;
            return getIndexes(t, chosen);
        }
        
        private static List<Index> getIndexes(Table cachedResource, boolean chosen) {
            assert cachedResource != null;
           
            Iterator<String> indexNames = cachedResource.getIndexNames();
            ArrayList<Index> indexes = new ArrayList<Index>();
            while (indexNames.hasNext()) {
                indexes.add(cachedResource.getIndex(indexNames.next()));
            }
            return indexes;
        }
        
        private static boolean needIndexesDropCreate(CacheMetaInfo info) {
            return info.isInOTPSMode() && info.getBucketMode() == CacheConstants.BucketMode.AUTO_GEN && info.dropCreateIndexes();
        } 
        
        
        /**
         * Drops the bucket table's own indexes in a new transaction on the session. Indexes of
         * type 7 are kept, matching what compareIndexes ignores. Returns without running DDL when
         * there is nothing to drop.
         */
        public static void dropIndexes(Session session, CacheMetaInfo info, String currentTargetBucketPath) {
            if (!needIndexesDropCreate(info)) {
                return;
            }
            assert currentTargetBucketPath != null : "must supply currentTargetBucketPath";
            Path targetDataSource = new Path(info.dsPath), targetTable = new Path(currentTargetBucketPath);
            StringBuilder compositeDDL = new StringBuilder();
            compositeDDL.append("USE SOURCE ");
            compositeDDL.append(targetDataSource.toSqlString());
            compositeDDL.append(";\n");

            TransactionContext tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
            QEDataSourceMetaInfo qeDSinfo = QueryEngine.getDataSourceMetaInfo(info.dsPath, tcontext);
            try {
                List<Index> indexes = getIndexes(targetTable, tcontext, false);
                if (indexes.isEmpty()) {
                     // if there are no indexes to drop on the cache table bucket return without error.
                    return;
                }
                boolean haveIndex2Drop = false;
                for (Index idx: indexes) {
                    if (idx.getIndexType() == 7) {
                        continue;
                    }
                    haveIndex2Drop = true;
                    compositeDDL.append(CacheDDL.generateDropIndexDDL(idx, targetDataSource, targetTable, qeDSinfo));
                }
                if (!haveIndex2Drop) {
                    return;
                }
                if (logger.isDebug()) {
                    logger.debug("Executing Composite DDL(" + info.resourcePath + "): " + compositeDDL);
                }
                DDLEngine.executeCompositeDDL(tcontext, compositeDDL.toString());
                tcontext.commit();
                
            } finally {
               // Early returns also pass through here and roll back the unused transaction.
               if (!tcontext.isFinished()) { 
                   tcontext.rollback();
               }
            }
        }

        /**
         * Counterpart of dropIndexes: creates on the bucket table the indexes defined on the
         * cached resource.
         */
        public static void createIndexes(Session session, CacheMetaInfo info, String currentTargetBucketPath) {
            if (!needIndexesDropCreate(info)) {
                return;
            }
            TransactionContext tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
            QEDataSourceMetaInfo qeDSinfo = QueryEngine.getDataSourceMetaInfo(info.dsPath, tcontext);
            if (!qeDSinfo.supportsCreateIndex()) {
                tcontext.rollback();
                return;
            }
            assert currentTargetBucketPath != null : "must supply currentTargetBucketPath";
            Path targetDataSource = new Path(info.dsPath), targetTable = new Path(currentTargetBucketPath);
            StringBuilder compositeDDL = new StringBuilder();
            compositeDDL.append("USE SOURCE ");
            compositeDDL.append(targetDataSource.toSqlString());
            compositeDDL.append(";\n");
            
            try {
                // Definitions come from the cached resource at info.resourcePath, not from the
                // bucket table.
                List<Index> indexes = getIndexes(new Path(info.resourcePath), tcontext, true);
                if (indexes.isEmpty()) {
                    return;
                }
                for (Index idx: indexes) {
                    compositeDDL.append(CacheDDL.generateCreateIndexDDL(idx, qeDSinfo, targetDataSource, targetTable));
                }
                
                if (logger.isDebug()) {
                    logger.debug("Executing Composite DDL(" + info.resourcePath + "): " + compositeDDL);
                }
                DDLEngine.executeCompositeDDL(tcontext, compositeDDL.toString());
                tcontext.commit();
                
            } finally {
               if (!tcontext.isFinished()) { 
                   tcontext.rollback();
               }
            }
        }
    }
    
    private static final class CacheDDL {
        /**
         * Worked example: target /ds/cat/sch/bkt0 in data source /ds with index ix1 gives
         * "sch_bkt0_ix1" when schemas go into index names, "sch.bkt0_ix1" when indexes are
         * qualified with the table schema, and "bkt0_ix1" otherwise. The prefix needs at least two
         * path parts below the data source.
         */
        private static String makeIndexName(Index idx, Path targetTable, Path targetDataSource, QEDataSourceMetaInfo qeDSinfo) {
            String prefix = "";
            if (qeDSinfo.useSchemaInIndexName() || qeDSinfo.qualifyIndexWithTableSchema()) {
                Path relPath = targetTable.getRelativePath(targetDataSource);
                if (relPath.getNumParts() > 1) {
                    prefix = relPath.getPart(relPath.getNumParts()-2) + (qeDSinfo.qualifyIndexWithTableSchema() ? '.' : '_');
                }
            }
            return prefix + targetTable.getName() + '_' + idx.getName();
        }
        
        /**
         * Worked example: /ds/cat/sch/bkt0 under /ds gives cat.sch.bkt0.
         */
        private static String makeQualifiedTableName(Path targetDataSource, Path targetTable) {
            // Table path relative to the data source, parts joined by '.'
            assert targetTable.startsWith(targetDataSource) : targetTable + " must be in " + targetDataSource;
            Path subPath = targetTable.getRelativePath(targetDataSource);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < subPath.getNumParts(); ++i) { 
                if (i > 0)
                    sb.append('.');
                sb.append(subPath.getPart(i));
            }
            return sb.toString();
        }
        
        private static String generateCreateIndexDDL(Index idx, QEDataSourceMetaInfo qeDSinfo, Path targetDataSource, Path targetTable) {
            // If the data source lacks sort order support on indexes, any index column with a
            // nonzero sort sequence is refused with 1900152.
            if (!qeDSinfo.supportsSortOrderOnIndex()) {
                boolean sortOrderingOnSource = false;
                for (int i=0; i<idx.getNumColumns(); ++i) {
                    if (0 !=idx.getColumnSortSequence(i)) {
                        throw new CacheException(1900152);
                    }
                }
            }
            // The index is named by makeIndexName and created on the table path relative to the
            // data source.
            DDLStatement ddl = new CreateIndex(makeIndexName(idx, targetTable, targetDataSource, qeDSinfo), 
                    makeQualifiedTableName(targetDataSource, targetTable), idx);
            DDLInfo di = new DDLInfo();
            ddl.collectInfo(di);
            return di.getText().toString();
        }
        
        /**
         * Produces one or two DROP INDEX statements. When the index schema and the table schema
         * differ, both forms are emitted. In qualify-with-table-schema mode, an unqualified drop
         * is followed by one qualified with the table's schema when the table's parent has type 1,
         * subtype -102.
         */
        private static String generateDropIndexDDL(Index idx, Path targetDataSource, Path targetTable, QEDataSourceMetaInfo qeDSInfo) {
            String qualifiedTableName = makeQualifiedTableName(targetDataSource, targetTable);
            // When the index schema differs from the table schema, drop the index qualified with both.
            if (idx.getSchema() != null) {
                String tableSchema = getTableSchema(idx); 
                assert tableSchema != null : "tableSchema cannot be null when index has a schema";
                if (tableSchema.equals(idx.getSchema())) {
                    return getDropIndexSchemaQualified(idx, idx.getSchema(), qualifiedTableName).toString();
                } else {
                    // The drop qualified with the index schema comes first, then the one qualified
                    // with the table schema.
                    StringBuilder sb = getDropIndexSchemaQualified(idx, idx.getSchema(), qualifiedTableName);

                    return sb.append(getDropIndexSchemaQualified(idx, tableSchema, qualifiedTableName)).toString();
                }
            } else if (qeDSInfo.qualifyIndexWithTableSchema()) {
                assert idx.getSchema() == null;
                Metadata targetTableParent = idx.getParent().getParent();
                StringBuilder sb = getDropIndexSchemaQualified(idx, null, qualifiedTableName);
                if (targetTableParent.getType() == 1 && targetTableParent.getSubType() == -102)
                    return sb.append(getDropIndexSchemaQualified(idx, targetTableParent.getName(), qualifiedTableName)).toString();
                else
                    return sb.toString();
            }
            else {
                // Index has no schema
                return getDropIndexSchemaQualified(idx, null, qualifiedTableName).toString(); 
            }
        }

        /**
         * The parent of the index's parent is taken as the schema only when it has type 1, subtype
         * -102.
         */
        private static String getTableSchema(Index idx) { 
            Metadata targetTableParent = idx.getParent().getParent();
            if (targetTableParent.getType() == 1 && targetTableParent.getSubType() == -102)
                return targetTableParent.getName();
            return null;
        }

        private static StringBuilder getDropIndexSchemaQualified(Index idx,
                @Nullable String schema,
                String qualifiedTableName) {
            DDLStatement ddl = new DropIndex(schema, 
                                             idx.getName(), 
                                             qualifiedTableName,
                                             true);
            DDLInfo di = new DDLInfo();
            ddl.collectInfo(di);
            return di.getText();
        }
    }
}
