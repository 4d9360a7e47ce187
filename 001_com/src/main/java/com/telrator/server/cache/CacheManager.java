/*
 * Declares the cache service contract: loading, waiting on, clearing, refreshing and expiring
 * caches, reading cache status, and coordinating with other cluster nodes. Callers reach the one
 * shared implementation through the static Provider. The nested ClusterSupport helpers also use
 * Provider to forward cluster calls. The string constants name actions and outcome statuses, and
 * CacheStatusInfo carries one status result for a bucket.
 */
package com.telrator.server.cache;

import com.telrator.common.repository.Path;
import com.telrator.common.services.Provided;
import com.telrator.common.services.SingletonProvider;
import com.telrator.data.Value;
import com.telrator.server.api.core.CacheMetaInfo;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Manages cache processing.
 *
 */
public interface CacheManager
    extends Provided {

    /**
     * Shared lookup for the single CacheManager instance; ClusterSupport goes through it, so code
     * holding no CacheManager reference can still reach the implementation.
     */
    SingletonProvider<CacheManager> Provider = new SingletonProvider<CacheManager>(CacheManager.class);

    int CACHE_KEY_INCREMENT = 1000;

    /**
     * Action names for cache work; ACTION_LOAD holds the same text as STATUS_LOAD, so a bare
     * string "LOAD" cannot by itself tell an action from a status.
     */
    String ACTION_START = "START";
    String ACTION_FINISH = "FINISH";
    String ACTION_LOAD = "LOAD";

    String STATUS_SUCCESS = "SUCCESS";
    /**
     * The constant is named FAILURE but its text is "FAILED", so compare against the constant, not
     * a literal "FAILURE".
     */
    String STATUS_FAILURE = "FAILED";
    String STATUS_LOAD = "LOAD";

    void acquireCacheStatus();

    void releaseCacheStatus();

    void lockCacheManager();

    void unlockCacheManager();

    void clear();

    void start();

    void setIncrementalCacheMaintainer(IncrementalCacheMaintainer icm);

    IncrementalCacheMaintainer getIncrementalCacheMaintainer();

    void stopProcessing();

    boolean isShutdown();

    String makeParameterKey(Value[] parameterValues);

    /**
     * Two ways to address the same cache: by resource path, type and scope, or by already resolved
     * metadata plus a parameter key string.
     */
    CacheKey ensureCacheIsLoaded(TransactionContext parentTxContext, Path resourcePath, short resourceType, String scope);

    CacheKey ensureCacheIsLoaded(TransactionContext txContext, Metadata metadata, String parameterKey);

    void waitForCacheToBeLoaded(TransactionContext parentTxContext, Path resourcePath, short resourceType, String scope, int timeoutMs, Object lockObject);

    void waitForCacheToBeLoaded(TransactionContext txContext, Metadata metadata, String parameterKey, int timeoutMs, Object lockObject);

    /**
     * Passing a null last argument with the Metadata form resolves to this overload, because Java
     * picks Long as more specific than Object; pass a typed variable to reach the Object overload.
     */
    void waitForCacheToBeLoaded(TransactionContext txContext, Metadata metadata, String parameterKey, int timeoutMs, Long customWaitKey);

    void clearCache(TransactionContext txContext, int resourceId);

    void clearCache(TransactionContext txContext, Metadata metadata);

    CacheKey refreshCache(TransactionContext txContext, int resourceId, String bucket, String cacheKey);

    long getShortestExpire();

    List<Integer> checkAllExpired(Session session);

    void waitForEmptyTaskList();

    void waitForAutoCreate();

    boolean waitForAutoCreate(Integer resourceId);

    CacheGenKeyInfo getNextCacheKey(Session session, TransactionContext txContext, CacheMetaInfo cacheMeta, String scope, int size, String key);

    CacheStatusInfo getCacheStatusByKey(TransactionContext parentTxContext, CacheMetaInfo cacheMeta, int cacheKey);

    void releaseCacheKeys(List<CacheKeyRecord> keys);

    /**
     * Cleanup cache status by resource id without passing parameter keys.
     *
     * @param resourceId The resource id to clean up cache status for
     */
    void cleanupCache(int resourceId);

    /**
     * List form of the single-id cleanupCache above.
     */
    void cleanupCache(List<Integer> resourceIds);

    void reportCacheRefreshSuccess(int resourceId, String scope, long timeStarted, CacheKey cacheKey, boolean isLoading);

    void reportCacheRefreshFailure(int resourceId, String scope, long timeStarted, int ruleId, String msg, boolean isLoading, Throwable thread);

    void reportRefreshAttemptFailure(int resourceId, String cacheKey, Throwable thread);

    void ensureAutoTableValid(TransactionContext parentTxContext, int resourceId);

    boolean isRefreshing(Metadata metadata);

    Map<Integer, CacheStatus> getCompleteCacheStatusMap(RepositoryConnection repoCon);

    CacheStatus getCacheStatus(RepositoryConnection repoCon, int resourceId);

    void initiateCacheStatusLoad(int resourceId);

    void loadCacheStatus(Metadata metadata);

    void setCacheBootStrapped(Integer resourceId, boolean res);

    boolean isCacheBootStrapped(Integer resourceId);

    void waitForAutoBootstrap(Metadata metadata, long starting);

    long getTotalBytesIn();

    long getTotalBytesOut();

    void notifyClusterStatusChange(Map status);

    void notifyClusterOfStatusChange(String name, short type, String newStatus, String oldStatus, long updateTime, long loadTime, String loadInfo);

    Collection canClusterClearData(Map userInfo, Collection datasources);

    Collection askClusterClearData(String userInfo, short loadStatus, Collection datasources);

    void handleServerStateChange(int res);

    void handleClusterNodeRemoval(String userName);

    String getClusterId();

    void repoChanged();

    boolean isPrimayNodeOfCluster();

    boolean isEventServer();

    boolean isPrimary();

    /**
     * Immutable holder for one cache status result: the bucket, status text and message are set
     * once in the constructor and exposed as final public fields.
     */
    public final class CacheStatusInfo {
        final public String bucket;
        final public String status;
        final public String message;

        public CacheStatusInfo(String bucket, String status, String message) {
            this.bucket = bucket;
            this.status = status;
            this.message = message;
        }
    }

    /**
     * Static forwarding helpers, implicitly public and static as a member of an interface; each
     * call fetches the instance from Provider afresh rather than keeping it.
     */
    class ClusterSupport {
        public static void notifyClusterStatusChange(Map status) {
            CacheManager cm = CacheManager.Provider.getInstance();
            cm.notifyClusterStatusChange(status);
        }

        public static Collection canClusterClearData(Map userInfo, Collection datasources) {
            CacheManager cm = CacheManager.Provider.getInstance();
            return cm.canClusterClearData(userInfo, datasources);
        }
    }
}
