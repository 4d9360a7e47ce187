/*
 * Keeps one in-memory CacheStatus per cached resource id, mirrored from status tables in each
 * cache data source, and drives loading, refreshing, clearing and cluster coordination for those
 * caches. A request calls ensureCacheIsLoaded to get or start a cache key and then
 * waitForCacheToBeLoaded to poll until that key is loaded. refreshCache reserves validated keys
 * through getNextCacheKey, marks variants as refreshing and runs a CacheRefreshThread, which
 * reports back through reportCacheRefreshSuccess or reportCacheRefreshFailure. Slower work (status
 * reloads, automatic-table checks, configure, deconfigure, drops, cleanup) is queued as CacheTask
 * objects on one CacheTaskThread, fed also by the repository change listeners registered in init.
 * A fair read-write lock plus a monitor on each CacheStatus guards the shared static state, and
 * init must run before start or any cluster method, because they read moduleManager.
 */
package com.telrator.server.cache;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.ExceptionContainer;
import com.telrator.common.StackTraceUtil;
import com.telrator.common.TempFileUtil;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.cache.CacheUtil;
import com.telrator.common.config.NewConfig;
import com.telrator.common.format.FormatPrimitives;
import com.telrator.common.logging.Logger;
import com.telrator.common.primitives.ComparisonPrimitives;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.thread.ThreadPool;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.api.core.CacheGroupApi;
import com.telrator.server.api.core.CacheMetaInfo;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.cluster.ClusterDefinition;
import com.telrator.server.cluster.ClusterManager;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.namespace.CacheDataSourceLoader;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.User;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.request.primitives.RequestPrimitives;
import com.telrator.server.services.event.ServerEvents;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.Nullable;

/**
 * Cache manager
 */
public class DefaultCacheManager implements CacheManager {

	/**
	 * Named after the CacheManager interface rather than this class, so log output from this
	 * implementation appears under the interface's logger name.
	 */
	static Logger        logger = Logger.getLogger(CacheManager.class.getName());
	/**
	 * Size of each block of cache keys reserved per data source in getNextCacheKey: a base key of
	 * 5000 read from the status table sets nextKey to 5001 and maxKey to 6000, and a new block is
	 * requested once nextKey reaches 6000.
	 */
	public static final int CACHE_KEY_INCREMENT = 1000;

	/**
	 * Action and status strings placed in the cluster status messages built by
	 * notifyClusterOfStatusChange; within this class only ACTION_FINISH, STATUS_SUCCESS and
	 * STATUS_FAILURE are sent.
	 */
	public static final String ACTION_START     = "START";
	public static final String ACTION_FINISH    = "FINISH";
	public static final String ACTION_LOAD      = "LOAD";
	public static final String STATUS_SUCCESS   = "SUCCESS";
	public static final String STATUS_FAILURE   = "FAILED";
	public static final String STATUS_LOAD      = "LOAD";

	static final long GC_DELAY_MILLIS = 60000L;

	/**
	 * Static so it outlives instance state; setIncrementalCacheMaintainer compares against it to
	 * detect a change and to decide whether tables must be configured, deconfigured or both.
	 */
	private static IncrementalCacheMaintainer incrementalCacheMaintainer;
	/**
	 * Resource id to CacheStatus. Entries are created by getCacheStatus only when it is given a
	 * repository connection, removed by the change listener when a cached resource goes away, and
	 * wiped by stopProcessing and loadAllCacheEntries.
	 */
	private static final ConcurrentHashMap<Integer, CacheStatus> cacheStatus      = new ConcurrentHashMap<>();
	/**
	 * Data source id to key-block allocator used by getNextCacheKey. Not final because
	 * stopProcessing swaps in a fresh map, which drops every reserved block so the next key
	 * request reads a new base from the status table.
	 */
	private static                        ConcurrentHashMap<Integer, CacheDSKeyInfo> keyMap = new ConcurrentHashMap<>();
	/**
	 * The one background thread that drains every CacheTask queued by this class and its
	 * listeners; init submits it to the thread pool.
	 */
	private static final    CacheTaskThread taskRunnable = CacheTaskThread.getSingletonInstance();
	/**
	 * Volatile guard for the double-checked load in loadAllCacheEntries; stopProcessing resets it
	 * so the next start rescans the repository.
	 */
	private static volatile boolean loaded = false;
	/**
	 * Set by stopProcessing and reset by clear; isShutdown consults it to keep failures raised
	 * during shutdown out of the log.
	 */
	private static     boolean shutdown = false;

	// server info
	private static ModuleManager     moduleManager;

	// singleton
	private static DefaultCacheManager instance;

	/**
	 * Monitor for writes of clusterId in start and handleServerStateChange; handleCreateCluster
	 * writes clusterId while its caller holds this monitor.
	 */
	private static final Object         SERVER_STATE_LOCK = new Object();
	/**
	 * Cluster system name from getClusterIdInternal; null when the node is standalone or after it
	 * has left or destroyed a cluster.
	 */
	private static       String         clusterId = null;

	/**
	 * Fair read-write lock over the status map. Readers take it through acquireCacheStatus around
	 * each inspection or change of a CacheStatus, while lockCacheManager takes the write side so a
	 * node-removal or leave scan runs with no reader active.
	 */
	private static final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock(true /*fair*/);
	/**
	 * Serialises loadAllCacheEntries so that concurrent callers (start, getCompleteCacheStatusMap,
	 * getDbCaches) perform the repository scan only once.
	 */
	private static final ReentrantLock  loadEntriesLock = new ReentrantLock(false /*not fair*/);
	/**
	 * Guards m_configuredCaches; its write lock also owns the condition that waitForAutoBootstrap
	 * awaits.
	 */
	private static final ReentrantReadWriteLock m_configuredCachesLock = new ReentrantReadWriteLock(true /*fair*/);
	/**
	 * Signalled on every add or remove in setCacheBootStrapped, so any waiter wakes and re-checks
	 * its own id.
	 */
	private static final Condition m_configuredCachesCondition = m_configuredCachesLock.writeLock().newCondition();
	/**
	 * Ids of automatic-storage caches marked bootstrapped; declared as a HashSet but built as a
	 * LinkedHashSet, so iteration follows insertion order.
	 */
	private static final HashSet<Integer> m_configuredCaches   = new LinkedHashSet<>();

	@Override
	public void acquireCacheStatus() {
		// Shared read lock; every call in this class is paired with releaseCacheStatus in a
		// finally block, and the same pairing is required of any new caller.
		cacheLock.readLock().lock();
	}

	@Override
	public void releaseCacheStatus() {
		cacheLock.readLock().unlock();
	}

	@Override
	public void lockCacheManager() {
		// Exclusive write lock; a thread that already holds the read lock must not call this,
		// because ReentrantReadWriteLock cannot upgrade a read lock to a write lock and the call
		// would block forever.
		cacheLock.writeLock().lock();
	}

	@Override
	public void unlockCacheManager() {
		cacheLock.writeLock().unlock();
	}

	/**
	 * Private so the only instance is the one handed out by getInstance.
	 */
	private DefaultCacheManager() {
	}

	@Override
	public void clear() {
		// Stops task processing and wipes the in-memory maps first; shutdown is then reset so a
		// following init and start can run the manager again.
		stopProcessing();
		shutdown = false;
	}

	public static final DefaultCacheManager getInstance() {
		// The whole check-and-create runs inside the class monitor, so at most one instance is
		// ever built even when threads race on first use.
		synchronized (DefaultCacheManager.class) {
			if (instance != null) {
				return instance;
			}
			instance = new DefaultCacheManager();
		}
		return instance;
	}

	public static void register() {
		// Publishes the singleton as the CacheManager provider, which is how
		// clearCacheResourceList and other callers reach it.
		CacheManager.Provider.register(DefaultCacheManager.getInstance());
	}

	public static void init(final ModuleManager mm) {
		// Clearing first lets init be called again after a previous run; moduleManager must be set
		// before any cluster lookup.
		getInstance().clear();
		moduleManager = mm;
		SecurityContext prevContext = null;
		try {
			// Runs the data source validation under the fixed identity -1973; beginContext returns
			// the context it replaced, which the finally block restores, and if beginContext
			// itself throws nothing is restored because prevContext stays null.
			prevContext = IdentityService.Provider.getInstance().beginContext(-1973);
			CacheDataSourceLoader.validateCacheDataSource();
		} finally {
			if (prevContext != null) {
				IdentityService.Provider.getInstance().setContext(prevContext);
			}
		}

		// Starts the task thread before the listeners are registered, so tasks queued by the first
		// repository change have a consumer.
		ThreadPool.getInstance().runJob(taskRunnable);
		// The same listener is registered for resource types 2, 3 and 20, the three types
		// loadAllCacheEntries scans as tables, procedures and cache policies; the data source
		// listener below is registered for type 8.
		RepositoryManager.Provider.getInstance().getRepository()
		                                                                          .registerChangeListener(listener_on_table_procedure_cache_policy,
		                                                                                                  (short) 2, (short) 32100, 7,
		                                                                                                  "CacheManager");
		RepositoryManager.Provider.getInstance().getRepository()
		                                                                          .registerChangeListener(listener_on_table_procedure_cache_policy,
		                                                                                                  (short) 3, (short) 32100, 7,
		                                                                                                  "CacheManager");
		RepositoryManager.Provider.getInstance().getRepository()
		                                                                          .registerChangeListener(listener_on_table_procedure_cache_policy,
		                                                                                                  (short) 20, (short) -200, 7,
		                                                                                                  "CacheManager");
		RepositoryManager.Provider.getInstance().getRepository()
		                                                                          .registerChangeListener(listener_on_datasource,
		                                                                                                  (short) 8, (short) 32100, 2,
		                                                                                                  "CacheManager");
	}

	/**
	 * Start the task processing thread
	 */
	@Override
	public void start() {
		final RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
		try {
			// Loads every cache entry once; the read-only connection is released in finally even
			// when loading fails.
			loadAllCacheEntries(repoConn);
		} finally {
			repoConn.close(false);
		}
		// The unlocked null test skips the monitor when the id is already known; inside, clusterId
		// is replaced only by a non-null id that differs from the current one.
		if (clusterId == null) {
			synchronized (SERVER_STATE_LOCK) {
				final String currentClusterId = getClusterIdInternal();
				if ((currentClusterId != null) && !currentClusterId.equals(clusterId)) {
					clusterId = currentClusterId;
				}
			}
		}
	}

	/**
	 * Controls the automatic cache incremental maintenance by setting and/or unsetting the <code>IncrementalCacheMaintainer</code>.
	 *
	 * @param incrementalCacheMaintainer the incremental cache maintainer
	 */
	@Override
	public void setIncrementalCacheMaintainer(final IncrementalCacheMaintainer incrementalCacheMaintainer) {
		// Setting the same maintainer again is a no-op, so repeated calls queue no configure work.
		if (DefaultCacheManager.incrementalCacheMaintainer == incrementalCacheMaintainer) {
			return;
		}

		// figure out the state changes
		final boolean register   = (incrementalCacheMaintainer != null);
		final boolean unregister = (DefaultCacheManager.incrementalCacheMaintainer != null);

		// set to the new incremental cache maintainer
		DefaultCacheManager.incrementalCacheMaintainer = incrementalCacheMaintainer;

		// only a primary node services this request
		if (!isPrimary()) {
			return;
		}

		// if we are now registering and/or unregistering...
		RepositoryConnection roConn = null;
		try {
			roConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();

			// Only resources of type 2 carrying the cacheConfigured attribute are scanned here;
			// procedures and cache policies are not considered.
			final List<Integer> tables = roConn.getResourceIdsByAttribute((short) 2, "cacheConfigured");
			final List<Integer> configureList = new ArrayList<>();
			final List<String[]> deconfigureList = new ArrayList<>(); // dsTT,dsST,tablePath,isIncremental

			for (final Integer integer : tables) {
				final int metaId = integer;
				final Resource r = roConn.getResource(metaId);
				// Of those, only resources that are both cache-configured and incremental are
				// affected.
				if (CacheApi.isCacheConfigured(r) && (CacheApi.isCacheIncremental(r) /*pull-based incremental configured */)) {

					// if we are now registering and/or unregistering...
					if (register) {
						configureList.add(metaId);
					}
					if (unregister) {
						// The resource's storage source path is resolved as a type 8 resource to
						// find the tracking and status tables whose entries must be deconfigured.
						final String dsPath = CacheApi.getStorageSource(r);
						final Metadata dsMeta = roConn.getResource(new Path(dsPath), (short) 8);
						final String dsTrackingTable = CacheApi.getDataSourceTrackingTable(dsMeta);
						final String dsStatusTable = CacheApi.getDataSourceStatusTable(dsMeta);
						// With neither table set there is nothing to deconfigure, so the resource
						// is skipped for deconfigure; it was already added to configureList above
						// when registering.
						if ((dsTrackingTable == null) && (dsStatusTable == null)) {
							continue;
						}
						// Entry layout is tracking table, status table, resource path,
						// isIncremental, the same layout the change listener uses; here
						// isIncremental is always "true".
						deconfigureList.add(new String[]{dsTrackingTable, dsStatusTable, r.getPath().toString(), Boolean.TRUE.toString() });
					}
				}
			}

			// only schedule a task if there is something to configure/deconfigure
			if ((configureList.size() > 0) || (deconfigureList.size() > 0)) {
				// One task carries both lists; the configure list is passed with this connection's
				// id, and the connection is closed in finally without waiting for the task.
				final CacheTask ct = new CacheTask();
				if (configureList.size() > 0) {
					ct.setConfigureListWithCid(roConn.getCid(), configureList);
				}
				if (deconfigureList.size() > 0) {
					ct.deconfigureList = deconfigureList;
				}
				taskRunnable.addTask(ct);
			}
		}
		finally {
			// Closed only when opened and not already closed, so a failure before assignment does
			// not trigger a second error.
			if ((roConn != null) && !roConn.isClosed()) {
				roConn.close(false);
			}
		}
	}

	/**
	 * Gets the current incremental cache maintainer (if set).
	 *
	 * @return the current incremental cache maintainer or <code>null</code> if never set.
	 */
	@Override
	public IncrementalCacheMaintainer getIncrementalCacheMaintainer() {
		return incrementalCacheMaintainer;
	}

	private static String getClusterIdInternal() {
		// Walks module manager, cluster manager, server node and cluster definition; returns null
		// when there is no server node or no definition, which loadAllCacheEntries treats as
		// standalone, and throws if init has not set moduleManager.
		final ClusterManager clusterManager = moduleManager.getClusterManager();
		final ServerNode serverNode = clusterManager.getServerNode();
		if (serverNode != null) {
			final ClusterDefinition clusterDef = serverNode.getClusterDefinition();
			if (clusterDef != null) {
				return clusterDef.getSystemName();
			}
		}
		return null;
	}

	@Override
	public void repoChanged() {
		// Only logs and empties the "cache" temp directory; the in-memory status map is left
		// alone.
		logger.info("The repository configuration has been initialized the first time or has been altered.  The automatic file caches are being initialized or cleared.");
		TempFileUtil.clearTempDirectory("cache");
	}

	@Override
	public void stopProcessing() {
		// shutdown is raised before waiting, so failures from tasks still running are not logged;
		// an IllegalStateException from the wait is dropped and the state below is still wiped.
		shutdown = true;
		try {
			waitForEmptyTaskList();
		} catch (final IllegalStateException ise) {
			/* ignore */
		}
		// After the wipe, lookups without a connection return null until start or a
		// connection-based getCacheStatus rebuilds entries.
		cacheStatus.clear();
		loaded = false;
		// A new map replaces the old one instead of clearing it; a thread already holding a
		// CacheDSKeyInfo from the old map keeps using it, while new lookups start empty.
		keyMap = new ConcurrentHashMap<>();
	}

	@Override
	public boolean isShutdown() {
		return shutdown;
	}

	/**
	 * Creates the string that is used when looking up a cache map result with parameters.
	 *
	 * @param values the values to create the key from
	 *
	 * @return the parameter key, or <code>null</code> if there are no values
	 */
	@Override
	public String makeParameterKey(final Value[] values) {
		// An empty array yields null, the same key the unparameterised variant uses everywhere
		// else; values must be non-null or .length throws.
		if (values.length == 0) {
			return null;
		}
		return ExecuteApi.encodeParameters(values);
	}

	@Override
	public CacheKey ensureCacheIsLoaded(final TransactionContext tcontext, final Path p, final short type, final String paramKey) {
		// Resolves the resource through the transaction's own repository connection, so it sees
		// the same metadata as the rest of the transaction; a missing resource raises a
		// CacheException carrying the path.
		final Metadata meta = tcontext.getRepositoryConnection().getResource(p, type);
		if (meta == null) {
			throw new CacheException(1900017, p);
		}
		return ensureCacheIsLoaded(tcontext, meta, paramKey);
	}

	private static CacheKey trackCacheKey(final TransactionContext tcontext, final int resourceId, final String paramKey,
	                                      final CacheKey cacheKey, final String statusTable, final CacheVariantStatus cvs) {
		final CacheKey previousKeyForSameVariant = tcontext.addCacheKey(resourceId, paramKey, cacheKey, statusTable, cvs.getServerId());
		// Only a first registration marks the key as in use on the variant, which releaseCacheKeys
		// later undoes; if the transaction already tracked 5002 and 5003 is offered, 5002 is
		// returned and 5003 is not marked in use.
		if (previousKeyForSameVariant == null) {
			cvs.addInUseCacheKey(cacheKey.cacheKey);
			return cacheKey;
		}
		return previousKeyForSameVariant;
	}

	/**
	 * Calling this method starts the loading of cache to be loaded. This method will trigger cache loading if it is not already loaded or
	 * loading. This method does not wait around for the cache to be loaded. After this method has been called, waitForCacheToBeLoaded()
	 * should be called to wait for the cache.
	 *
	 * @param tcontext the transaction context
	 * @param resource the resource
	 * @param paramKey the parameter key
	 *
	 * @return the cacheKey, that is the key for the variant to re-use or start refreshing
	 */
	@Override
	public CacheKey ensureCacheIsLoaded(final TransactionContext tcontext, final Metadata resource, final String paramKey) {
		// A resource that belongs to a cache policy first ensures the policy's own cache with a
		// null parameter key; the key returned for the policy is discarded.
		final Metadata cachePolicy = CacheGroupApi.getCachePolicy(resource);
		if (cachePolicy != null) {
			ensureCacheIsLoaded(tcontext, cachePolicy, null);
		}
		// Sent to refreshCache as the refresh reason; it becomes "EXPIRED" only when an active but
		// expired key is found below.
		String reason = "ON_DEMAND";
		final int resourceId = resource.getId();
		final String resourcePath = resource.getPath().toString(); // used in messages

		// check if cache is already in use by this transaction
		CacheKey cacheKey = tcontext.getCacheKey(resourceId, paramKey);
		if (cacheKey != null) {
			if (logger.isDebug()) {
				logger.debug("(Ensure) Cache for " + resourcePath + " param=" + paramKey + " already in use on this transaction with key " + cacheKey);
			}
			return cacheKey;
		}
		// Passing a connection creates the in-memory status when it is missing and the resource is
		// configured.
		final CacheStatus cs = getCacheStatus(tcontext.getRepositoryConnection(), resourceId);

		// check if cache is already loaded or loading... some other transaction might be asking for the cache too.
		cs.loadStatus(tcontext, false, paramKey);
		try {
			// Read lock plus the status monitor, so the variant's active and refresh keys are read
			// as one consistent pair.
			acquireCacheStatus();
			synchronized (cs) {
				final CacheVariantStatus cvs = cs.getVariant(paramKey, false, null);
				if (cvs != null) {
					cacheKey = cvs.getActiveCacheKey();
					if (cacheKey != null) {
						// A non-expired active key is reused and tracked; an expired one falls
						// through to the refresh key check with reason "EXPIRED".
						if (!cvs.isExpired(cs.getExpirePeriod())) {
							cacheKey = trackCacheKey(tcontext, resourceId, paramKey, cacheKey, cs.getStatusTable(), cvs);
							if (logger.isDebug()) {
								logger.debug("(Ensure) Cache for " + resourcePath + " param=" + paramKey + " already loaded key=" + cacheKey +
								             " cvs:" + cvs);
							}
							return cacheKey;
						}
						reason = "EXPIRED";
					}
					// could be loading for the first time
					cacheKey = cvs.getRefreshCacheKey();
					if (cacheKey != null) {
						cacheKey = trackCacheKey(tcontext, resourceId, paramKey, cacheKey, cs.getStatusTable(), cvs);
						if (logger.isDebug()) {
							logger.debug("(Ensure) Cache for " + resourcePath + " param=" + paramKey + " already refreshing key=" + cacheKey +
							             " cvs:" + cvs);
						}
						return cacheKey;
					}
				}
			} // synchronized
		} finally {
			releaseCacheStatus();
		}

		// too big?
		if ((paramKey != null) && (paramKey.length() > 255)) {
			return CacheKey.CACHE_PARAM_KEY_TOO_BIG;
		}

		// start caching
		if (CacheApi.isCacheIncremental(resource)) {
			throw new CacheException(1900100, resourcePath);
		}
		// Blocks up to 600000 ms (ten minutes) for an automatic-storage cache to be bootstrapped;
		// returns at once for other storage types or caches already bootstrapped, and also after
		// the timeout.
		waitForAutoBootstrap(resource, 600000L /*ms*/);
		// refreshCache may return null when refreshes are disabled, every variant is already
		// refreshing or the cache was deconfigured meanwhile; that null is passed back to the
		// caller.
		cacheKey = refreshCache(tcontext, resourceId, paramKey, reason); // note status table already loaded above
		if (logger.isDebug()) {
			logger.debug("(Ensure) Cache for " + resourcePath + " param=" + paramKey + " started refreshing key=" + cacheKey);
		}
		return cacheKey;
	}

	@Override
	public void waitForCacheToBeLoaded(final TransactionContext tcontext, final Path p, final short type, final String paramKey,
	                                   final int cacheKey, final Object waitingObject) {
		// Same lookup and missing-resource rule as the path-based ensureCacheIsLoaded.
		final Metadata meta = tcontext.getRepositoryConnection().getResource(p, type);
		if (meta == null) {
			throw new CacheException(1900017, p);
		}
		waitForCacheToBeLoaded(tcontext, meta, paramKey, cacheKey, waitingObject);
	}

	/**
	 * Waits until the cache variant with the given key is loaded, using the default polling interval. Throws an exception if the cache
	 * is deconfigured, expired or failed to load.
	 *
	 * @param tcontext the transaction context
	 * @param resource the resource
	 * @param paramKey the parameters
	 * @param cacheKey the cache key to wait for
	 * @param waitingObject the waiting object
	 */
	@Override
	public void waitForCacheToBeLoaded(final TransactionContext tcontext, final Metadata resource, final String paramKey,
	                                   final int cacheKey, final Object waitingObject) {
		// Delegates with a null polling interval, so the one-second default applies.
		waitForCacheToBeLoaded(tcontext, resource, paramKey, cacheKey, (Long)null);
	}

	@Override
	public void waitForCacheToBeLoaded(final TransactionContext tcontext, final Metadata resource, final String paramKey,
	                                   final int cacheKey, final Long pollingInterval) {
		Long sleepTime = pollingInterval;
		// Default poll of 1000 ms between status checks.
		if (sleepTime == null) {
			// default to 1 sec
			sleepTime = 1000L;
		}

		// A null status means the resource is no longer cache-configured, which is reported as
		// deconfigured after the request started.
		final CacheStatus cs = getCacheStatus(tcontext.getRepositoryConnection(), resource.getId());
		if (cs == null) {
			throw new ApiException("ServerError", 9901171,
			                       new Object[]{resource.getPath(), "Cache was deconfigured after request start time."});
		}

		CacheVariantStatus cvs = null;
		// Access is recorded on the variant only on the first pass, not on every poll.
		boolean setAccess = true;
		String errMsg;
		String cvsTimingsInfo;

		// Each pass snapshots the variant's flags under the lock and decides outside it, so
		// sleeping never holds the read lock or the status monitor. Checks run in order: loaded
		// returns, refreshing sleeps, expired throws, probing sleeps, and anything else falls out
		// of the loop to the failure path.
		while (true) {
			boolean isLoaded;
			boolean isRefreshing;
			boolean isExpired;
			boolean isProbing;
			try {
				acquireCacheStatus();
				// The status is reloaded on every pass, so changes written to the status table
				// while waiting are seen.
				cs.loadStatus(tcontext, false, paramKey);
				synchronized (cs) {
					cvs = cs.getVariant(paramKey, false, null);
					if (cvs == null) {
						final ApiException e = new ApiException("ServerError", 9901171,
						                                        new Object[]{resource.getPath(), "Cache variant is not found for '" +
						                                                                         resource.getPath() + "' with key " + cacheKey + ", paramKey " +
						                                                                         paramKey});
						logger.warn(
								"WaitForCacheToBeLoaded saw error, Cache variant is not found for " + resource.getPath() +
								", throwing exception up, request: " + tcontext.toString());
						logger.warn(e);
						throw e;
					}
					if (setAccess) {
						cvs.setAccess(); // first waiter only
						setAccess = false;
					}
					// isLoaded, isRefreshing and getMessage are asked about this specific key,
					// while isExpired and isProbing describe the variant as a whole.
					isLoaded = cvs.isLoaded(cacheKey);
					isRefreshing = cvs.isRefreshing(cacheKey);
					isExpired = cvs.isExpired(cs.getExpirePeriod());
					isProbing = cvs.isProbing();
					errMsg = cvs.getMessage(cacheKey);
					cvsTimingsInfo = cvs.getTimingInfo();
				}
			} finally {
				releaseCacheStatus();
			}

			if (isLoaded) {
				if (logger.isDebug()) {
					logger.debug(
							"(Wait) Found Caching finished for '" + resource.getPath() + "' param=" + paramKey + " key=" + cacheKey +
							" cvs" + cvs);
				}
				return;
			}
			else if (isRefreshing) {
				// Identity test: while the entry is configured and still mapped, getCacheStatus
				// returns this same object; a null or different object means it was removed or
				// rebuilt, so this wait gives up.
				if (getCacheStatus(tcontext.getRepositoryConnection(), resource.getId()) != cs) {
					// cache got deconfigured or deleted while we were waiting for it to load.
					final ApiException e = new ApiException("ServerError", 9901171,
					                                        new Object[]{resource.getPath(), "Cache was deconfigured or deleted while refreshing."});
					logger.warn("WaitForCacheToBeLoaded saw error, cache was deconfigured/deleted, throwing exception up, request: " + tcontext.toString());
					logger.warn(e);
					throw e;
				}
				// the cache can be in the process of being loaded for a first time, or being updated.
				try {
					// Thread.sleep clears the interrupt status when it throws, and the exception
					// is dropped, so an interrupt only ends one sleep early.
					Thread.sleep(sleepTime.longValue());
				} catch (final InterruptedException e) {
					// keep waiting for the cache to finish loading
				}
			} else if (isExpired) {
				// The expire period is logged in whole seconds, for example 300000 ms as 300.
				logger.info("(Wait) Found cache '" + resource.getPath() + "' param=" + paramKey + " key=" + cacheKey + " expired(" +
				            (cs.getExpirePeriod() / 1000L) + " seconds)");
				logger.info("(Wait) Please adjust expiration schedule or reduce system load.");
				final ApiException e = new ApiException("ServerError", 9901171,
				                                        new Object[]{resource.getPath(),
				                                                     "cache expired after " + (cs.getExpirePeriod() / 1000L) + " seconds"});
				logger.warn("WaitForCacheToBeLoaded saw error, cache expired, throwing exception up, request: " + tcontext.toString());
				logger.warn(e);
				throw e;
			} else if (isProbing) {
				// continue waiting
				try {
					Thread.sleep(sleepTime.longValue());
				} catch (final InterruptedException e) {
					// interrupt request
				}
			} else {
				// Neither loaded, refreshing, expired nor probing: the load for this key ended
				// without success, so the loop stops and the failure is reported below.
				break;
			}
		} // while

		if (logger.isDebug()) {
			logger.debug("(Wait) Found cache '" + resource.getPath() + "' param=" + paramKey + " key=" + cacheKey +
			             " not loaded or refreshing." + " cvs" + cvs + " Message: " + errMsg);
		}

		// The diagnostic log joins the variant's error message, the status-table debug dump for
		// this key, the transaction's tracking record with its creation time, and the variant
		// timing info.
		String logMsg = errMsg + "\n" + CacheSql.CacheMetadata.StatusSql.readCacheStatusDebug(tcontext, cs.getStatusTable(), cs, paramKey,
		                                                                                      cacheKey);
		final CacheKeyRecord keyRec = tcontext.getCacheKeyInfo(cs.getResourceId(), paramKey);
		logMsg += "\n TX tracking key:" + keyRec;
		// A new SimpleDateFormat per call, because that class is not thread-safe and cannot be
		// shared.
		final SimpleDateFormat df = new SimpleDateFormat("(HH:mm:ss.SSS)");
		logMsg += "\n key add time: " + ((keyRec != null) ? df.format(new Date(keyRec.createTime)) : "?") + " cur time: " +
		          df.format(new Date(System.currentTimeMillis()));
		logMsg += "\n" + cvsTimingsInfo;
		logger.log("waitForCacheToBeLoaded " + logMsg);

		// The thrown exception carries errMsg, which is null when the variant holds no message for
		// this key.
		final ApiException e = new ApiException("ServerError", 9901171, new Object[]{resource.getPath(), errMsg});
		logger.warn("WaitForCacheToBeLoaded saw error, throwing exception up, request: " + tcontext.toString());
		logger.warn(e);
		throw e;
	}

	@Override
	public void clearCache(final TransactionContext tcontext, final int id) {
		final Metadata resource = tcontext.getRepositoryConnection().getResource(id);
		// An id that no longer resolves is ignored instead of raising an error.
		if (resource == null) {
			return;
		}

		clearCache(tcontext, resource);
	}

	@Override
	public void clearCache(final TransactionContext tcontext, final Metadata resource) {

		// Check to see if resource is cache policy, if so clear the status table for cache policy
		if (CacheGroupApi.isCachePolicy(resource)) {
			clearCachePolicy(tcontext, resource);
			return;
		}

		// Check if the resource to be cleared is part of a cache policy
		final Metadata cachePolicy = CacheGroupApi.getCachePolicy(resource);
		// A member of a policy cannot be cleared alone; it is cleared only through its policy, and
		// the attempt raises an IllegalState ApiException.
		if (cachePolicy != null) {
			if (logger.isDebug()) {
				logger.log("Cannot clear resource : " + resource.getPath() + " as it is a member of cache policy : " + cachePolicy.getPath());
			}

			throw new ApiException("IllegalState", 9901705, new Object[]{resource.getPath()});
		}

		// clear the status and delete the actual data from store.
		updateCacheEntryInStatusTableToClear(tcontext, resource);
		cleanupCache(resource.getId());
	}

	// Clear the status table for cache policy and members
	private void clearCachePolicy(final TransactionContext tcontext, final Metadata cachePolicy) {

		// Clears the policy and then each member; a failure on one does not stop the rest, every
		// id including failed ones is still queued for cleanup, and collected failures are only
		// logged, never thrown.
		final List<Integer> toCleanUpList = new ArrayList<>();

		// Gather all the resources that use this cache policy
		final ExceptionContainer cacheClearExceptions = new ExceptionContainer();
		final List<Metadata> metadataList = new ArrayList<>();
		metadataList.add(cachePolicy);

		for (final Resource resource : CacheGroupApi.getAllResourcesUsingCachePolicy(cachePolicy)) {
			metadataList.add(resource);
		}

		// Update the status table for each
		for (final Metadata meta : metadataList) {
			try {
				updateCacheEntryInStatusTableToClear(tcontext, meta);
			} catch (final Exception e) {
				cacheClearExceptions.add(e);
			}
			toCleanUpList.add(meta.getId());
		}
		cleanupCache(toCleanUpList);

		if (cacheClearExceptions.count() > 0) {
			// log all exceptions related to clearing cache
			logger.log("One or more members of the cache policy : " + cachePolicy.getPath() + " failed to clear cache." + StackTraceUtil.LS +
			           cacheClearExceptions);
		}
	}

	private void updateCacheEntryInStatusTableToClear(final TransactionContext tcontext, final Metadata resource) {
		// Checks the data source and status table, switches identity, clears the resource's rows
		// in the status table, logs the clear event and drops every in-memory variant; any
		// RuntimeException, including those from the checks, is rethrown wrapped in an
		// ApiException carrying the resource path and message.
		if (logger.isDebug()) {
			logger.debug("Starting cache clear for '" + resource.getPath() + "'");
		}
		SecurityContext previousContext = null;

		try {
			final CacheMetaInfo info = new CacheMetaInfo(resource);

			// check source
			if (info.dsId == 0) {
				throw new RuntimeException(new CacheException(1900019));
			}

			// check status table
			if (info.dsStatusTable == null) {
				final User u = resource.getConnection()
				                       .getUser(IdentityService.Provider.getInstance().getUserIdInContext());
				if (u == null) {
					throw new ApiException("IllegalState", 9901163,
					                       new Object[]{info.dsStatusTable, "undefined", "undefined"});
				}
				throw new ApiException("IllegalState", 9901163,
				                       new Object[]{info.dsStatusTable, u.getName(), u.getDomain().getName()});
			}

			// switch permissions
			if (info.isAuto) {
				previousContext = IdentityService.Provider.getInstance().beginContext(-1973);
			} else {
				previousContext = IdentityService.Provider.getInstance().beginContext(resource.getUserId());
			}

			// clear status table
			CacheSql.CacheMetadata.StatusSql.clearStatusTable(tcontext.getSession(), info.dsStatusTable, info.resourcePath,
			                                                  info.isClearTimeVarchar);
			ServerEvents.logCacheClear(info.resourcePath, "(all)");

			// update status in memory
			try {
				// The in-memory clear happens only after the status table update succeeded, under
				// the read lock.
				acquireCacheStatus();
				final CacheStatus cs = getCacheStatus(tcontext.getRepositoryConnection(), resource.getId());
				if (cs != null) {
					cs.clearAllVariants();
				}
			} finally {
				releaseCacheStatus();
			}
		} catch (final RuntimeException e) {
			if (!isShutdown()) {
				logger.log("Cache clear failure for '" + resource.getPath() + "'.", e);
			}
			// Exceptions without a message fall back to the class name, for example
			// "java.lang.NullPointerException".
			String message = e.getMessage();
			if (message == null) {
				message = e.getClass().getName();
			}
			throw new ApiException(e, "ServerError", 9901172, new Object[]{resource.getPath(), message});
		} finally {
			if (previousContext != null) {
				IdentityService.Provider.getInstance().setContext(previousContext);
			}
		}
	}

	/**
	 * Runs clearCache for each resource in its own admin session and explicit-commit transaction;
	 * the first failure is logged and stops the remaining resources. No commit is issued here, and
	 * an unfinished transaction is rolled back before the session closes.
	 */
	private static void clearCacheResourceList(final List<Metadata> resources) {

		Session session = null;
		TransactionContext tcontext = null;
		try {
			session = SessionManager.Provider.getInstance().createAdminSession();
			tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);

			// clear each resource in the list
			for (final Metadata resource : resources) {
				CacheManager.Provider.getInstance().clearCache(tcontext, resource);
			}
		} catch (final Exception e) {
			logger.log(e);
			return;
		} finally {
			if ((tcontext != null) && !tcontext.isFinished()) {
				try {
					tcontext.rollback();
				} catch (final Exception e) {
					logger.info(e);
				}
			}
			if (session != null) {
				session.close(Session.REASON_DISCONNECTED);
			}
		}
	}

	@Override
	public CacheKey refreshCache(final TransactionContext tcontext, final int resourceId, final String paramKey, final String reason) {
		// Refresh flow: return a key the transaction already tracks; under the read lock and
		// status monitor choose the parameter keys to refresh, join refreshes already running,
		// validate the configuration and raise the key-generation flag; take the delta path for
		// pull-based incremental caches; otherwise reserve one key per parameter key, snapshot
		// policy keys, drop the flag, mark variants as refreshing, update status tables and start
		// a CacheRefreshThread. It returns the first refreshed key, a key already in progress, or
		// null.
		CacheRefreshThread crt = null;
		CacheMetaInfo info = null;
		List<String> paramKeys = null;
		CacheStatus cs = null;
		boolean setInProgress = false;
		boolean refreshStarted = false;
		boolean refreshNeeded = false;
		List<CacheGenKeyInfo> refreshKeys = null;
		boolean allVariantsRefresh = false;

		// STEP 1: Verify if we can enqueue a task to refresh the cache for this resource.
		final RepositoryConnection repoConn = RepositoryManager.Provider.getInstance()
				.getReadOnlyConnection(tcontext.getRepositoryConnection().getCid());
		try {
			final Metadata resource = repoConn.getResource(resourceId);

			// is refresh disabled?
			if (NewConfig.getBoolean("/server/config/debug/disableCacheRefreshes")) {
				logger.info("Cache refresh of " + resource.getPath().toString() + " ignored");
				return null;
			}

			// synchronize per resource and parameter key within the transaction
			synchronized (tcontext.createLockIfAbsent(resourceId, paramKey)) {

				// the key may already be tracked by this transaction
				CacheKey cacheKey = tcontext.getCacheKey(resourceId, paramKey);
				if (cacheKey != null) {
					return cacheKey;
				}

				try {
					acquireCacheStatus();
					info = new CacheMetaInfo(resource);

					// check source
					if (info.dsId == 0) {
						// Without a data source no key can be reserved.
						throw new CacheException(1900026);
					}

					// cache in memory resource if we haven't seen it before
					cs = getCacheStatus(repoConn, info.resourceId);

					synchronized (cs) {
						// A type 3 resource with inputs asked with a null parameter key refreshes
						// every active variant; each goes into paramKeys unless it is already
						// refreshing, so active keys "a" and "b" with "a" refreshing leave
						// paramKeys as ["b"], and an empty result returns null.
						if ((info.resourceType == 3) && (paramKey == null) && cs.isProcedureWithInputs()) {
							allVariantsRefresh = true;
							final List<String> activeParamKeys = cs.getActiveParamKeys();
							paramKeys = new ArrayList<>();
							for (final String activeParamKey : activeParamKeys) {
								final CacheVariantStatus cvs = cs.getVariant(activeParamKey, false, null);
								// Variants already refreshing are not tracked in the transaction
								// on this path; only those that still need a load are added to
								// paramKeys.
								testRefreshing(tcontext, info.resourceId, cs, cvs, activeParamKey, paramKeys, false /*trackingNeeded*/);
							}
							if (paramKeys.size() == 0) {
								if (logger.isDebug()) {
									logger.debug("(Refresh) Resource '" + info.resourcePath + "' already refreshing all variants, so cacheKey=-1");
								}
								return null;
							}
						} else {
							// paramKeys stays null for a null parameter key, which later yields
							// exactly one key with a null parameter.
							if (paramKey != null) {
								paramKeys = new ArrayList<>();
							}
							final CacheVariantStatus cvs = cs.getVariant(paramKey, false, null);
							final CacheKey resultCacheKey = testRefreshing(tcontext, info.resourceId, cs, cvs, paramKey, paramKeys, true /*trackingNeeded*/);
							if (resultCacheKey != null) {
								if (logger.isDebug()) {
									logger.debug("(Refresh) Resource '" + info.resourcePath + "' already refreshing paramKey=" + paramKey +
									             " cacheKey=" + resultCacheKey + " cvs:" + cvs);
								}
								return resultCacheKey;
							}
						}
						// see if cache is valid: resources, compatible, procedures privs, status table to clear set
						final String msg = CacheApi.checkResourceDataSourceConfig(repoConn, resource, false);
						if (msg != null) {
							throw new ApiException("IllegalState", 9901174, new Object[]{info.resourcePath, msg});
						}
						// we can start generation of new keys
						setInProgress = true;
						// While this flag is set, testRefreshing in other threads waits on cs; it
						// must be cleared with notifyAll on every path, which the code does here
						// and in finally.
						cs.setRefreshKeyGenInProgress(true); //we are going to generate key
					}
				} finally {
					releaseCacheStatus();
				}

				// incremental maintenance performs a delta load against the active key
				if (info.isPullBasedIncremental && cs.hasIncrementalMaintenanceLevel(paramKeys)) {
					refreshKeys = new ArrayList<>();
					crt =
							prepareDeltaLoadingThread(refreshKeys, paramKeys, cs, info, reason, tcontext);
					if (crt == null) {
						return new CacheKey(refreshKeys.get(0));
					}
					synchronized (cs) {
						// The flag is dropped before waiting for the automatic table check, so
						// threads blocked in testRefreshing can continue meanwhile; setInProgress
						// is cleared so finally does not repeat this.
						setInProgress = false;
						cs.setRefreshKeyGenInProgress(false);
						cs.notifyAll();
					}
					waitForAutoCreate(tcontext.getRepositoryConnection().getCid(), resourceId);
					ThreadPool.getInstance().runJob(crt);
					// Set right after submission so the catch block no longer marks keys as failed
					// once the thread may already be running.
					refreshStarted = true;
					if (logger.isDebug()) {
						logger.debug("(Incremental Refresh) Refresh started for '" + info.resourcePath + "' paramKey=" +
						             refreshKeys.get(0).paramKey + " cacheKey=" + refreshKeys.get(0).cacheKey);
					}
					return new CacheKey(refreshKeys.get(0));
				}

				// generate keys before setting other params
				final List<CacheGenKeyInfo> cacheKeys = new ArrayList<>();
				// paramKeys null gives one key with a null parameter; ["x","y"] gives two keys,
				// one per parameter.
				final int numKeys = ((paramKeys == null) ? 1 : paramKeys.size());
				final String resourcePath = info.resourcePath;
				CacheGenKeyInfo newKey = null;
				for (int i = 0; i < numKeys; i++) {
					String pk = null;
					if (paramKeys != null) {
						pk = paramKeys.get(i);
						// An empty parameter key is treated as null, the same variant as the
						// unparameterised one.
						if ((pk != null) && (pk.length() <= 0)) {
							pk = null;
						}
					}
					// retrieve an already validated cache key
					newKey = getNextCacheKey(tcontext.getSession(), tcontext, info, resourcePath, info.resourceId, pk /*may be null*/);
					if (logger.isDebug()) {
						logger.debug("(" + (i + 1) + "/" + numKeys + ")Using key  " + newKey.cacheKey + " for " + resourcePath);
					}
					cacheKeys.add(newKey);
				}

				// if the resource is a cache group, collect the active cachekeys for the group and all its members now,
				// before the tables are in loading stage.
				// there may be multiple members of a cache group that use the same status table, so we need
				// to track which cachekeys to clear from which status tables.
				Map<String, List<Integer>> previousActiveCacheKeysForAllResourceUsingCachePolicyMap = null;
				if (CacheGroupApi.isCachePolicy(resource)) {
					previousActiveCacheKeysForAllResourceUsingCachePolicyMap = new HashMap<>();
					List<Integer> activeCacheKeys = new ArrayList<>();
					final CacheStatus cachePolicyCacheStatus = getCacheStatus(repoConn, resource.getId());
					List<CacheVariantStatus> variants = cachePolicyCacheStatus.getVariantsList();
					for (final CacheVariantStatus variant : variants) {
						final CacheKey ck = variant.getActiveCacheKey();
						if (ck != null) {
							activeCacheKeys.add(ck.cacheKey);
						}
					}
					if (!activeCacheKeys.isEmpty()) {
						previousActiveCacheKeysForAllResourceUsingCachePolicyMap.put(cachePolicyCacheStatus.getStatusTable(), activeCacheKeys);
					}

					final List<Resource> resourceList = CacheGroupApi.getAllResourcesUsingCachePolicy(resource);
					for (final Resource res : resourceList) {
						activeCacheKeys = new ArrayList<>();
						final CacheStatus resCacheStatus = getCacheStatus(repoConn, res.getId());
						variants = resCacheStatus.getVariantsList();
						for (final CacheVariantStatus variant : variants) {
							final CacheKey ck = variant.getActiveCacheKey();
							if (ck != null) {
								activeCacheKeys.add(ck.cacheKey);
							}
						}
						final String key = resCacheStatus.getStatusTable();
						List<Integer> value = previousActiveCacheKeysForAllResourceUsingCachePolicyMap.get(key);
						// A member with no active keys adds nothing; an existing list for its
						// table is kept untouched.
						if (value == null) {
							value = new ArrayList<>();
						}
						if (!activeCacheKeys.isEmpty()) {
							value.addAll(activeCacheKeys);
							previousActiveCacheKeysForAllResourceUsingCachePolicyMap.put(key, value);
						}
					}

				} // isCachePolicy

				List<CacheVariantStatus> oldVariants = null;
				List<Integer> previousActiveCacheKeys = null;
				List<CacheVariantStatus> listenerList = null;
				boolean needsStatusLoad = false;
				CacheKey resultCacheKey = null;

				// key generation is finished, let other threads continue
				synchronized (cs) {
					setInProgress = false;
					cs.setRefreshKeyGenInProgress(false);
					cs.notifyAll();
				} // synchronized

				try {
					acquireCacheStatus();
					// Re-read without a connection so nothing is created: a null result means the
					// entry was removed while keys were reserved, and the refresh is abandoned.
					cs = getCacheStatus(null, info.resourceId);
					if (cs == null) {
						logger.info("Cache was deconfigured for " + info.resourcePath + "[" + info.resourceId + "]" + " during refresh.");
						return null;
					}
					synchronized (cs) {

						final long startTime = System.currentTimeMillis();
						// Under ON_FAILURE the variant's previous active keys are handed to the
						// refresh thread.
						final boolean clearOnFail = cs.getClearRule().equals("ON_FAILURE");

						for (final CacheGenKeyInfo keyInfo : cacheKeys) {
							final CacheVariantStatus cvs = cs.getVariant(keyInfo.paramKey, false, null);
							// The explicit check below repeats the assertion, so the same
							// IllegalStateException message is raised even when assertions are
							// off.
							assert cvs != null : "no variant found for (" + cs.getResourcePath() + "," + keyInfo.paramKey + ") newKey=" +
							                     keyInfo.cacheKey + " shouldLoadCache=" + keyInfo.shouldLoadCache;
                            // TODO : remove the assert and treat like the others so can throw a better error than 'npe'
                            if (cvs == null) {
                                final String exceptionMsg = "no variant found for (" + cs.getResourcePath() + "," +
                                        keyInfo.paramKey + ") newKey=" + keyInfo.cacheKey + " shouldLoadCache=" +
                                        keyInfo.shouldLoadCache;
                                final RuntimeException e = new IllegalStateException(exceptionMsg);
                                logger.warn(exceptionMsg, e);
                                throw e;
                            }
                            // A key that must not be loaded belongs to a load already under way;
                            // it is only tracked and returned, and the variant's status is
                            // reloaded later if it has no info about that key yet.
                            if (!keyInfo.shouldLoadCache) {
								resultCacheKey = new CacheKey(keyInfo);
								// full bucket path not needed since this key was tracked earlier
								assertCacheKeyTracking(tcontext, resourceId, keyInfo.paramKey, resultCacheKey, cs.getStatusTable(), cvs);
								if (logger.isDebug()) {
									logger.debug("(Refresh) Already refreshing '" + info.resourcePath + "' paramKey=" + keyInfo.paramKey +
									             " cacheKey=" + resultCacheKey + " cvs:" + cvs);
								}
								// if keyInfo is unknown to the variant, we need to load the status table.
								if (!cvs.haveKeyInfo(keyInfo.cacheKey)) {
									needsStatusLoad = true;
								}
								continue;
							}

							// mark this variant as refreshing
							cvs.addRefresh(startTime, reason, new CacheKey(keyInfo));
							if (listenerList == null) {
								listenerList = new ArrayList<>();
							}
							listenerList.add(cvs);
							if (refreshKeys == null) {
								refreshKeys = new ArrayList<>();
							}
							refreshKeys.add(keyInfo);
							if (clearOnFail) {
								// don't set clearRule in CacheRefreshThread for CachePolicy and members of CachePolicy
								if (!(CacheGroupApi.isCachePolicy(resource) ||
								      (CacheGroupApi.getCachePolicy(resource) != null))) {
									final List<CacheVariantStatus> variantsToClear = cs.getClearOnLoadVariants(paramKeys);
									if (variantsToClear != null) {
										if (previousActiveCacheKeys == null) {
											previousActiveCacheKeys = new ArrayList<>();
										}
										for (final CacheVariantStatus variantToClear : variantsToClear) {
											previousActiveCacheKeys.add(variantToClear.getActiveCacheKey().cacheKey);
										}
									}
								}
							}
							if (logger.isDebug()) {
								logger.debug("(Refresh) Scheduling refresh for '" + info.resourcePath + "' paramKey=" + keyInfo.paramKey +
								             " cacheKey=" + keyInfo.cacheKey + " cvs:" + cvs);
							}
						}
						// Only when at least one key will be loaded: old variants to clear are the
						// expired ones, plus clear-on-load variants under ON_LOAD for resources
						// outside any policy, plus procedure variants over the limit.
						if ((refreshKeys != null) && (refreshKeys.size() != 0)) {
							refreshNeeded = true;

							oldVariants = cs.checkExpired();
							if ((cs.getClearRule()).equals("ON_LOAD") &&
							    !(CacheGroupApi.isCachePolicy(resource) || (CacheGroupApi.getCachePolicy(resource) != null))) {
								if (oldVariants == null) {
									oldVariants = cs.getClearOnLoadVariants(paramKeys);
								} else {
									final List<CacheVariantStatus> l = cs.getClearOnLoadVariants(paramKeys);
									if (l != null) {
										oldVariants.addAll(l);
									}
								}
							}
							// The procedure variant limit is checked only when one specific
							// parameter key is being refreshed, since that request may add a new
							// variant.
							if ((info.resourceType == 3) && (paramKey != null)) {
								if (oldVariants == null) {
									oldVariants = cs.checkProcedureVariantLimit(info.procedureVariantLimit);
								} else {
									final List<CacheVariantStatus> l = cs.checkProcedureVariantLimit(info.procedureVariantLimit);
									if (l != null) {
										oldVariants.addAll(l);
									}
								}
							}
							// The policy key map reaches the thread only under ON_FAILURE; under
							// ON_LOAD it is consumed directly below.
							if (clearOnFail) {
								crt = new CacheRefreshThread(tcontext, info, reason, previousActiveCacheKeys, refreshKeys, listenerList, null,
								                             previousActiveCacheKeysForAllResourceUsingCachePolicyMap);
							} else {
								crt = new CacheRefreshThread(tcontext, info, reason, previousActiveCacheKeys, refreshKeys, listenerList, null, null);
							}
						}
					} // synchronized
				} finally {
					releaseCacheStatus();
				}

				// update the status tables of the cache policy and its members
				if (CacheGroupApi.isCachePolicy(resource)) {
					// Under ON_LOAD the policy snapshot keys are marked cleared in every status
					// table right away; the map is non-null here because it is built whenever the
					// resource is a policy.
					if (cs.getClearRule().equals("ON_LOAD")) {
						final Map<String, Boolean> isClearTimeVarcharMap = new HashMap<>();
						for (final Map.Entry<String, List<Integer>> entry : previousActiveCacheKeysForAllResourceUsingCachePolicyMap.entrySet()) {
							final String statusTable = entry.getKey();
							final List<Integer> cacheKeysToClear = entry.getValue();
							// isClearTimeVarchar is worked out once per status table, true when
							// the "cleartime" column's base type equals 267, and reused for later
							// entries on the same table.
							Boolean isClearTimeVarchar = isClearTimeVarcharMap.get(statusTable);
							if (isClearTimeVarchar == null) {
								final Table statusTableResource = (Table) resource.getConnection()
								                                                  .getResource(new Path(statusTable), (short) 2);
								if ((statusTableResource != null) && (statusTableResource.getColumn("cleartime") != null)) {
									isClearTimeVarchar = Boolean.valueOf(
											267 == statusTableResource.getColumn("cleartime").getDataType().getBaseType());
								}
								isClearTimeVarcharMap.put(statusTable, isClearTimeVarchar);
							}
							CacheSql.CacheMetadata.StatusSql.updateCacheKeyActiveToClearInStatusTable(tcontext.getSession(),
							                                                                          resource.getPath().toString(), statusTable,
							                                                                          cacheKeysToClear,
							                                                                          isClearTimeVarcharMap.get(statusTable).booleanValue());
						}
					}
				}

				if (oldVariants != null) {
					final int userId;
					// Old variants are cleared as the fixed identity -1973 for automatic storage,
					// otherwise as the configured user id.
					if (info.isAuto) {
						userId = -1973;
					} else {
						userId = info.userId;
					}
					clearVariants(tcontext.getSession(), info, oldVariants, userId);
				}
				if (needsStatusLoad) {
					// Reloads status as admin so variants learn about keys whose loads were
					// started elsewhere.
					cs.loadStatusAsAdmin(allVariantsRefresh, paramKey);
				}

				if (crt != null) {

					// Waits for any pending automatic-table check of this resource before the
					// refresh thread is submitted.
					waitForAutoCreate(tcontext.getRepositoryConnection().getCid(), resourceId);

					ThreadPool.getInstance().runJob(crt);
					refreshStarted = true; // cannot use != null after refreshStarted because thread could be finished
					if (logger.isDebug()) {
						logger.debug("(Refresh) Refresh started for '" + info.resourcePath + "' paramKey=" + refreshKeys.get(0).paramKey +
						             " cacheKey=" + refreshKeys.get(0).cacheKey);
					}
					// In all-variants mode the caller receives only the first key even though
					// several variants load.
					return new CacheKey(refreshKeys.get(0));
				}
				// Non-null only when every requested key was already being loaded; null when
				// nothing needed loading.
				return resultCacheKey;

			} // synchronized
		} catch (final Throwable t) {
			// Any Throwable is logged; if no thread was submitted, each key meant to load is
			// written as ended with failure in the status table, carrying the throwable's message,
			// and the error is rethrown wrapped.
			logger.log("Cache Refresh:", t);
			if (!refreshStarted && (refreshKeys != null)) {
				for (final CacheGenKeyInfo cgki : refreshKeys) {
					if (cgki.shouldLoadCache) {
						CacheSql.CacheMetadata.StatusSql.updateStatusTableEnd(tcontext.getSession(), info, cgki.paramKey, cgki.cacheKey, false,
						                                                      0L, t.getMessage());
						logger.log("Failed to start for '" + info.resourcePath + "' paramKey=" + cgki.paramKey + " cacheKey=" + cgki.cacheKey);
					}
				}
			}
			throw new CompositeRuntimeException(t);
		} finally {
			// Drops the key-generation flag if this thread still holds it and wakes waiters, so a
			// failure never leaves other refreshers waiting forever.
			if (setInProgress && (cs != null)) {
				synchronized (cs) {
					cs.setRefreshKeyGenInProgress(false);
					cs.notifyAll(); //key generated now thus we let other threads generate a new key
				}
			}
			if (!refreshStarted && refreshNeeded) {
				logger.log("Refresh was not started for resource " + cs.getResourcePath() + ".");
			}
			// The connection opened at the start is closed on every exit, including the early
			// returns.
			repoConn.close(false);
		}
	}

	private static CacheRefreshThread prepareDeltaLoadingThread(final List<CacheGenKeyInfo> candidateRefreshKeys,
	                                                            final List<String> paramKeys, final CacheStatus cs,
	                                                            final CacheMetaInfo info, final String reason,
	                                                            final TransactionContext tcontext) {
		// Builds delta-load entries that reuse each variant's active key and bucket path and
		// records each variant's maintenance level in the same order; the caller's candidate list
		// is filled too, so refreshCache can report the first key.
		CacheRefreshThread ret;
		List<CacheGenKeyInfo> actualRefreshKeys = new ArrayList<>();
		final List<CacheVariantStatus> listenerList = new ArrayList<>();
		final List<String> incrementalMaintenanceLevels = new ArrayList<>();

		// Listed parameter keys each get an entry whose third constructor argument is true; a null
		// or empty list uses only the unparameterised variant, with false.
		if (paramKeys != null && !paramKeys.isEmpty()) {

			for (final String paramKeyLocal : paramKeys) {
				final CacheVariantStatus cvs = cs.getVariant(paramKeyLocal, false, null);
				final CacheKey activeCacheKey = cvs.getActiveCacheKey();
				final CacheGenKeyInfo cacheGenKeyInfo = new CacheGenKeyInfo(activeCacheKey.cacheKey, paramKeyLocal, true,
				                                                            null /*values*/, activeCacheKey.fullBucketPath);
				candidateRefreshKeys.add(cacheGenKeyInfo);
				listenerList.add(cvs);
				incrementalMaintenanceLevels.add(cvs.getIncrementalMaintenanceLevel());
				actualRefreshKeys.add(cacheGenKeyInfo);
			}
		}
		else {
			final CacheVariantStatus cvs = cs.getVariant(null, false, null);
			final CacheKey activeCacheKey = cvs.getActiveCacheKey();
			final CacheGenKeyInfo cacheGenKeyInfo = new CacheGenKeyInfo(activeCacheKey.cacheKey, null, false,
			                                                            null /*values*/, activeCacheKey.fullBucketPath);
			candidateRefreshKeys.add(cacheGenKeyInfo);
			listenerList.add(cvs);
			incrementalMaintenanceLevels.add(cvs.getIncrementalMaintenanceLevel());

			// all keys in use, so same as candidate keys
			actualRefreshKeys = candidateRefreshKeys;
		}

		// Returns null only when no entry was built; otherwise the thread carries candidate keys,
		// variants and maintenance levels, with no previous keys to clear.
		ret = (actualRefreshKeys.isEmpty()) ? null : new CacheRefreshThread(tcontext, info, reason, null /*prevActiveKeys*/,
		                                                                    candidateRefreshKeys /*refreshingKeys*/, listenerList /*cvs*/,
		                                                                    incrementalMaintenanceLevels, null);

		// return thread that will actually do work, if any.
		return ret;
	}

	private CacheKey testRefreshing(final TransactionContext tcontext, final int resourceId, final CacheStatus cs, final CacheVariantStatus cvs,
	                                final String paramKey, final List<String> paramKeys, final boolean trackingNeeded) {
		// Must be called with the cs monitor held. Returns the variant's refresh key when it is
		// already refreshing (tracking it if asked), returns null after adding paramKey to
		// paramKeys when no other thread is generating keys, and otherwise waits and checks again.
		int waitCountHigh = 0, waitCountLow = 0;
		while (true) {
			if (logger.isDebug()) {
				// Debug-only counters log a line every 100 outer or inner iterations to expose
				// long waits.
				waitCountHigh++;
				if ((waitCountHigh % 100) == 0) {
					logger.log("testRefresing.h(" + cs.getResourcePath() + "," + paramKey + ") wCH.wCL=" + waitCountHigh + "." + waitCountLow + " th=" + Thread.currentThread() + " L.th.t/f=" + cs.lastThreadToSetKeyGen + "/" + cs.lastThreadToReleaseKeyGen);
				}
			}
			if ((cvs != null) && (cvs.isRefreshing())) {
				final CacheKey resultCacheKey = cvs.getRefreshCacheKey();
				if (trackingNeeded) {
					assertCacheKeyTracking(tcontext, resourceId, paramKey, resultCacheKey, cs.getStatusTable(), cvs);
				}
				return resultCacheKey;
			}

			if (!cs.isRefreshKeyGenInProgress()) {
				// A null parameter key is never added; refreshCache treats a null list as one
				// unparameterised key.
				if ((paramKey != null) && (paramKeys != null)) {
					paramKeys.add(paramKey);
				}
				return null;
			}

			// wait until key generation by another thread is finished
			waitCountLow = 0;
			while (cs.isRefreshKeyGenInProgress()) {
				try {
					if (logger.isDebug()) {
						waitCountLow++;
						if ((waitCountLow % 100) == 0) {
							logger.log("testRefresing.l(" + cs.getResourcePath() + "," + paramKey + ") wCH.wCtL=" +
							           waitCountHigh + "." + waitCountLow + " th=" + Thread.currentThread() + " L.th.t/f=" +
							           cs.lastThreadToSetKeyGen + "/" + cs.lastThreadToReleaseKeyGen);
						}
					}
					// the wait() call releases the synchronization lock we have on cs.
					cs.wait(1000L);
				} catch (final InterruptedException ex) {
					// keep waiting, the key generation thread is doing its job
				}
			}
		}
	}

	/**
	 * When automatically caching, waits for the auto-table check of the resource to finish before a refresh is started.
	 *
	 * @param cid the repository connection id
	 * @param resourceId the resource id
	 */
	private void waitForAutoCreate(final int cid, final int resourceId) {

		// Acts only for automatic storage: when the mapping or data source check reports a
		// problem, a task is queued to reload status and check the automatic table, and this
		// thread waits until the status's auto-check mark is cleared or the entry disappears. When
		// both checks pass, nothing is waited for.
		final RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection(cid);

		final Metadata resource = repoConn.getResource(resourceId);
		try {
			if (CacheApi.getStorageType(resource).equals("AUTOMATIC")) {

				String msg = CacheApi.checkCompatibleMapping(repoConn, resource);
				if (msg == null) {
					msg = CacheApi.checkResourceDataSourceConfig(repoConn, resource, false);
				}
				if (msg != null) {
					final List<Integer> loadList = new ArrayList<>();
					loadList.add(resourceId);
					final CacheTask task = new CacheTask();
					task.loadStatusList = loadList;
					task.checkAutoTableList = loadList;
					CacheStatus cs;
					try {
						acquireCacheStatus();
						cs = getCacheStatus(repoConn, resourceId);
						// The auto-check mark is set before the task is queued, so it is in place
						// before the task thread can act on the task.
						cs.addAutoCheck();
					} finally {
						releaseCacheStatus();
					}
					taskRunnable.addTask(task);
					try {
						acquireCacheStatus();
						cs = getCacheStatus(repoConn, resourceId);
						// The read lock is held for the whole loop; cs.wait releases only the
						// monitor, and each pass re-reads the entry without a connection, so a
						// removed entry ends the wait.
						while (cs != null) {
							synchronized (cs) {
								if (!cs.isAutoCheck()) {
									break;
								}
								if (logger.isDebug()) {
									logger.debug("(Refresh) Waiting for auto-table recreate before refreshing " + resource.getPath());
								}
								try {
									cs.wait(991L);
								} catch (final InterruptedException ex) {
									// keep waiting, the auto-create thread is doing its job
								}
							}
							cs = getCacheStatus(null, resourceId);
						}
						if (logger.isDebug()) {
							logger.debug("(Refresh) Auto-table recreated so can continue refreshing " + resource.getPath());
						}
					} finally {
						releaseCacheStatus();
					}
				} // if
			} // if
		} finally {
			repoConn.close(false);
		}
	}

	@Override
	public long getShortestExpire() {
		// Smallest positive expire period among enabled caches, 0 when there is none; periods 0,
		// 60000 and 30000 give 30000.
		long shortest = 0L;

		for (final CacheStatus cs : cacheStatus.values()) {
			final long period = cs.getExpirePeriod();
			if (cs.isEnabled() && (period > 0L) && ((shortest == 0L) || (period < shortest))) {
				shortest = period;
			}
		}

		return shortest;
	}

	@Override
	public List<Integer> checkAllExpired(final Session session) {
		// Collects each status's expired variants under the lock, then clears them in the status
		// table outside it; returns the ids that had expired variants, or null when none did. An
		// id is still returned when its resource, data source or status table is missing and the
		// clear is skipped.
		List<CacheVariantStatus> oldVariants = null;
		List<Integer> idList = null;

		RepositoryConnection repoConn = null;
		try {
			repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();

			for (final CacheStatus cs : cacheStatus.values()) {
				int resourceId;
				try {
					acquireCacheStatus();
					synchronized (cs) {
						oldVariants = cs.checkExpired();
						resourceId = cs.getResourceId();
					}
				} finally {
					releaseCacheStatus();
				}

				if (oldVariants != null) {
					if (idList == null) {
						idList = new ArrayList<>();
					}
					idList.add(resourceId);
					final Metadata resource = repoConn.getResource(resourceId);
					if (resource != null) {
						final CacheMetaInfo info = new CacheMetaInfo(resource);
						if (info.dsId != 0) {
							if (info.dsStatusTable != null) {
								final int userId;
								// Automatic storage clears as the fixed identity -1973, otherwise
								// as the resource owner.
								if (info.isAuto) {
									userId = -1973;
								} else {
									userId = resource.getUserId();
								}
								clearVariants(session, info, oldVariants, userId);
							} else {
								if (logger.isDebug()) {
									logger.debug("Skipping expire on " + info.resourcePath +
									             " because data source status table not set");
								}
							}
						} else {
							if (logger.isDebug()) {
								logger.debug("Skipping expire on " + info.resourcePath + " because data source does not exist");
							}
						}
					} else {
						if (logger.isDebug()) {
							logger.debug("Skipping expire on " + resourceId + " because resource does not exist");
						}
					}
				}
			}
		} finally {
			if (repoConn != null) {
				repoConn.close(false);
			}
		}
		return idList;
	}

	private void clearVariants(final Session session, final CacheMetaInfo info, final List<CacheVariantStatus> oldVariants, final int userId /*user to run as*/) {
		// Each variant with an active key has that key marked cleared in the status table under
		// the given user, then loses it in memory, then a clear event is logged. A failure on one
		// variant is logged unless shutting down and the loop moves on.
		for (final CacheVariantStatus cvs : oldVariants) {
			// Variants without an active key are skipped; the assertion expects this only for type
			// 3 resources.
			if (cvs.getActiveCacheKey() == null) {
				logger.debug("clearVariants(): " + "only Active variants are handled here.  " + cvs + "\n" + "res=" +
				             cvs.getCacheStatus().getResourcePath() + " status=" + cvs.getCacheStatus().getStatusTable());
				assert cvs.getCacheStatus().getType() == 3 : "expected a TYPE_PROCEDURE resource";
				continue;
			}

			if (logger.isDebug()) {
				logger.debug("(Refresh) Clearing old variant (expired or too many proc variants) for '" + info.resourcePath +
				             "' with paramKey=" + cvs.getParameterKey() + ", cvs:" + cvs);
			}

			SecurityContext userContext = null;
			try {
				// status entry is cleared as the given user
				userContext = IdentityService.Provider.getInstance().beginContext(userId);
				CacheSql.CacheMetadata.StatusSql.updateCacheKeyActiveToClearInStatusTable(session, info, cvs.getParameterKey(),
				                                                                          cvs.getActiveCacheKey().cacheKey /*old active key*/);

				try {
					acquireCacheStatus();
					synchronized (cvs.getCacheStatus()) {
						// The in-memory key is dropped only after the status table update
						// succeeded.
						cvs.setActiveCacheKey(null);
					}
				} finally {
					releaseCacheStatus();
				}
				ServerEvents.logCacheClear(info.resourcePath, cvs.getParameterKey());
			} catch (final RuntimeException ex) {
				if (!isShutdown()) {
					logger.log("Error clearing old procedure variant status information.", ex);
				}
			} finally {
				if (userContext != null) {
					IdentityService.Provider.getInstance().setContext(userContext);
				}
			}
		} // for
	}

	/**
	 * Waits for an empty task list.
	 */
	@Override
	public void waitForEmptyTaskList() {
		// Blocks until the task thread has no queued tasks, including tasks queued by other
		// callers.
		taskRunnable.waitUntilNoTasks();
	}

	/**
	 * Waits for all autoCreate objects to be created.
	 */
	@Override
	public void waitForAutoCreate() {
		taskRunnable.waitForAutoCreate();
	}

	/**
	 * Waits for autoCreate objects associated with this id to be created.
	 */
	@Override
	public boolean waitForAutoCreate(final Integer id) {
		return taskRunnable.waitForAutoCreate(id);
	}

	/**
	 * Generates and validates the next cache key for the resource. Keys are reserved in ranges of {@link #CACHE_KEY_INCREMENT} per data
	 * source and validated one by one against the status table.
	 *
	 * @param session the session
	 *
	 * @return a good cache key and other information
	 */
	@Override
	public CacheGenKeyInfo getNextCacheKey(final Session session, final TransactionContext tcontext, final CacheMetaInfo info,
	                                       final String resourcePath, final int resourceId, final String paramKey) {
		final int targetSourceId = info.dsId;
		final boolean isAuto = info.isAuto;
		final String dsStatusTable = info.dsStatusTable;
		CacheGenKeyInfo keyInfo = null;
		// putIfAbsent followed by a fresh get makes racing threads share one allocator for the
		// data source.
		CacheDSKeyInfo cdki = keyMap.get(targetSourceId);
		if (cdki == null) {
			cdki = new CacheDSKeyInfo();
			keyMap.putIfAbsent(targetSourceId, cdki);
			cdki = keyMap.get(targetSourceId);
		}
		// Loops until a key validates; a closed session ends the loop and raises a
		// RuntimeException below.
		while ((keyInfo == null) && !session.isClosed()) {
			int testKey;
			synchronized (cdki) {
				// The block is exhausted, so a new base is read from the status table, as -1973
				// for automatic storage; -1 means retry, and continue leaves the monitor after
				// finally restores the context.
				if (cdki.getNextKey() >= cdki.getMaxKey()) {
					SecurityContext userContext = null;
					try {
						if (isAuto) {
							userContext = IdentityService.Provider.getInstance().beginContext(-1973);
						}
						// we need to obtain a new range
						final int newBaseKey = CacheSql.CacheMetadata.StatusSql.generateCacheKey(session, info);
						if (newBaseKey == -1) {
							continue; // retry
						}
						cdki.setNextKey(newBaseKey + 1); // not -1 because we will return a key now
						cdki.setMaxKey(newBaseKey + CACHE_KEY_INCREMENT);
					} finally {
						if (userContext != null) {
							IdentityService.Provider.getInstance().setContext(userContext);
						}
					}
				}
				// The key is taken under the allocator monitor, so no two threads get the same
				// key; validation runs outside so other threads can take keys meanwhile.
				testKey = cdki.consumeNextKey();
			}
			// note that we release cdki now and we are validating testKey
			assert testKey > 0 : "keyInfo.cacheKey > 0";
			SecurityContext userContext = null;
			try {
				if (isAuto) {
					userContext = IdentityService.Provider.getInstance().beginContext(-1973);
				}
				// A rejected key is discarded and the loop tries the next one in the block.
				keyInfo = CacheSql.CacheMetadata.StatusSql.validateCacheKey(session, info, resourcePath, paramKey, testKey);
				if (keyInfo == null) {
					continue; // key not validated
				}
			} finally {
				if (userContext != null) {
					IdentityService.Provider.getInstance().setContext(userContext);
				}
			}
			// use the key, since it is validated
			if (logger.isDebug()) {
				logger.debug("Generated cache key " + keyInfo.cacheKey + " for resource " + resourcePath + " with parameter " + paramKey +
				             " in memory.");
			}
			if (tcontext != null) {
				// Looked up without a connection so nothing is created; with no status the key is
				// returned untracked.
				final CacheStatus cs = getCacheStatus(null, resourceId);
				if (cs != null) {
					try {
						acquireCacheStatus();
						synchronized (cs) {
							// Creates the variant if needed, tagged with the key's server id, and
							// tracks the key; a different key already tracked by the transaction
							// raises IllegalStateException.
							final CacheVariantStatus cvs = cs.getVariant(paramKey, true, keyInfo.serverId); // create tracker entry
							assertCacheKeyTracking(tcontext, resourceId, paramKey, new CacheKey(keyInfo.cacheKey, keyInfo.otpsBucketPath),
							                       dsStatusTable, cvs);
						}
					} finally {
						releaseCacheStatus();
					}
				}
			}
		}
		if ((keyInfo == null) && session.isClosed()) {
			final String msg = "Unable to validate cachekey for " + resourcePath + ".  Session is closed";
			logger.log(msg);
			throw new RuntimeException(msg);
		}
		assert keyInfo != null : "keyInfo is NULL: (" + resourcePath + "," + info.dsStatusTable + "," + paramKey;
		return keyInfo;
	}

	@Override
	public CacheManager.CacheStatusInfo getCacheStatusByKey(final TransactionContext tcontext, final CacheMetaInfo info,
	                                                        final int cacheKey) {
		return CacheSql.CacheMetadata.StatusSql.readCacheStatusByKey(tcontext, info, cacheKey);
	}

	private void assertCacheKeyTracking(final TransactionContext tcontext, final int resourceId, final String paramKey,
	                                    final CacheKey cacheKey, final String dsStatusTable,
	                                    final CacheVariantStatus cvs) {
		// Tracks the key; if the transaction already tracked a different key for this resource and
		// parameter key, an IllegalStateException is raised describing both keys, their server
		// ids, the stack where the first key was tracked, the current thread and the time.
		final CacheKey previouslyTrackedKey = trackCacheKey(tcontext, resourceId, paramKey, cacheKey, dsStatusTable, cvs);
		if (cacheKey.cacheKey != previouslyTrackedKey.cacheKey) {
			final long errorTime = System.currentTimeMillis();
			final CacheKeyRecord ckr = tcontext.getCacheKeyInfo(resourceId, paramKey);
			String t = null;
			if (ckr != null) {
				final StringWriter sw = new StringWriter();
				final PrintWriter pw = new PrintWriter(sw);
				try {
					// createdBy holds the throwable captured when the first key was recorded; its
					// stack trace is rendered into the message.
					ckr.createdBy.printStackTrace(pw);
					t = sw.toString();
				} finally {
					try {
						sw.close();
					} catch (final IOException ex) {
						/* ignore */
					}
					pw.close();
				}
			}
			final StringBuilder errMsg = new StringBuilder(100);
			errMsg.append("TX=")
			      .append(tcontext)
			      .append(" is already tracking(")
			      .append(cvs.getCacheStatus().getResourcePath())
			      .append(",")
			      .append(paramKey)
			      .append(") under key=")
			      .append(previouslyTrackedKey)
			      .append(" from server=")
			      .append(((ckr == null) ? null : ckr.serverId))
			      .append(".\n new key=")
			      .append(cacheKey)
			      .append(" from server=")
			      .append(cvs.getServerId())
			      .append(". This server=")
			      .append(CacheSql.CacheMetadata.getServerId())
			      .append("\n first entry created by: ")
			      .append(t)
			      .append("\n curThr=")
			      .append(Thread.currentThread().getName())
			      .append("@")
			      .append(new SimpleDateFormat("(HH:mm:ss.SSS)").format(new Date(errorTime)));
			throw new IllegalStateException(errMsg.toString());
		}
	}

	/**
	 * Releases the tracked cache keys and schedules a cleanup for resources whose keys are no longer active or refreshing.
	 *
	 * @param keyRecs the key recs
	 */
	@Override
	public void releaseCacheKeys(final List<CacheKeyRecord> keyRecs) {
		final List<Integer> idList = new ArrayList<>();
		// For each record, the key is removed from the variant's in-use set when the record's
		// status table matches the current one (both null or equal). The resource id is queued for
		// cleanup when the key is neither active nor refreshing, or when the status, variant or
		// matching status table is missing; ids may repeat and one cleanup call covers them all.
		for (final CacheKeyRecord keyRec : keyRecs) {
			final CacheStatus cs = getCacheStatus(null, keyRec.resourceId);
			if (cs != null) {
				try {
					acquireCacheStatus();
					synchronized (cs) {
						if (((cs.getStatusTable() == null) && (keyRec.statusTable == null)) ||
						    ((cs.getStatusTable() != null) && cs.getStatusTable().equals(keyRec.statusTable))) {

							final CacheVariantStatus cvs = cs.getVariant(keyRec.paramKey, false, null);
							if (cvs != null) {
								cvs.removeInUseCacheKey(keyRec.cacheKey.cacheKey);

								//TODO: after active cache key has changed the cache data should be cleaned up here
								// for example, after a pull-based incremental cache refresh has finished
								if (!keyRec.cacheKey.equals(cvs.getActiveCacheKey()) && !keyRec.cacheKey.equals(cvs.getRefreshCacheKey())) {
									idList.add(keyRec.resourceId);
								}
							} else {
								idList.add(keyRec.resourceId);
							}
						} else {
							idList.add(keyRec.resourceId);
						}
					}
				} finally {
					releaseCacheStatus();
				}
			} else {
				idList.add(keyRec.resourceId);
			}
		}

		if (idList.size() > 0) {
			cleanupCache(idList);
		}

	}

	@Override
	public void cleanupCache(final int resourceId) {
		final List<Integer> ids = new ArrayList<>();
		ids.add(resourceId);
		cleanupCache(ids);
	}

	@Override
	public void cleanupCache(final List<Integer> resourceIds) {
		// Cleanup is only scheduled on the task thread and runs later.
		taskRunnable.scheduleCleanupTask(resourceIds);
	}

	@Override
	public void reportCacheRefreshSuccess(final int id, final String paramKey, final long startTime, final CacheKey cacheKey,
	                                      final boolean isAuto) {
		// Missing status or variant returns silently; the result is applied only if the variant is
		// still refreshing this key, otherwise it is ignored because the status was reset
		// meanwhile.
		assert cacheKey != null : "expected a CacheKey";
		long endTime = 0L;
		String resourcePath = null;
		short resourceType = -1;
		boolean ignore = false;
		final CacheStatus cs = getCacheStatus(null, id);
		if (cs == null) {
			return;
		}
		try {
			acquireCacheStatus();
			synchronized (cs) {
				final CacheVariantStatus cvs = cs.getVariant(paramKey, false, null);
				if (cvs == null) {
					return;
				}

				resourcePath = cs.getResourcePath();
				resourceType = cs.getResourceType();
				if (cvs.isRefreshing(cacheKey.cacheKey)) {
					// Success time, new active key, failure key reset to -1 and refresh cleared
					// are applied together under the monitor.
					cvs.setSuccess(startTime);
					cvs.setActiveCacheKey(cacheKey);
					cvs.setFailureCacheKey(-1);
					cvs.clearRefresh(cacheKey.cacheKey);
					endTime = cvs.getLastLoadFinishTime();
					if (logger.isDebug()) {
						logger.debug("Notifying for cache success for '" + resourcePath + "' param=" + paramKey + " with key " +
						             cacheKey + ".  Cache status (id=" + cvs.hashCode() + ") is now " + cvs.getStatus());
					}

				} else {
					ignore = true;
					if (logger.isDebug()) {
						logger.debug("Cache refresh for '" + resourcePath + "' param=" + paramKey +
						             " completed, but status has been reset.");
					}
				}
			}
		} finally {
			releaseCacheStatus();
		}
		// Other cluster nodes are notified only for non-automatic caches whose result was applied.
		if (!isAuto && !ignore) {
			notifyClusterOfStatusChange(resourcePath, resourceType, paramKey, ACTION_FINISH, startTime, endTime, STATUS_SUCCESS);
		}
	}

	@Override
	public void reportCacheRefreshFailure(final int id, final String paramKey, final long startTime, final int cacheKey,
	                                      final String message, final boolean isAuto, final Throwable t) {
		// Unlike success, a failure is recorded whether or not the variant is still refreshing
		// this key.
		long endTime;
		String resourcePath = null;
		short resourceType = -1;

		final CacheStatus cs = getCacheStatus(null, id);
		if (cs == null) {
			return; // cache not configured.. nothing to do.
		}
		try {
			acquireCacheStatus();
			synchronized (cs) {
				final CacheVariantStatus cvs = cs.getVariant(paramKey, false, null);
				if (cvs == null) {
					return;
				}

				resourcePath = cs.getResourcePath();
				resourceType = cs.getResourceType();
				cvs.setFailureCacheKey(cacheKey);
				cvs.setFailure(startTime, message, t);
				// Incremental maintenance state is reset, so the next refresh cannot resume a
				// delta load from a failed one.
				cvs.setIncrementalMaintenanceLevel(null);
				cvs.setIncrementalRefresh(false);
				cvs.clearRefresh(cacheKey);
				endTime = cvs.getLastLoadFinishTime();
				// Under ON_FAILURE the active key is dropped as well, so readers stop using the
				// previous data.
				if (cs.getClearRule().equals("ON_FAILURE")) {
					cvs.setActiveCacheKey(null);
				}
			}
		} finally {
			releaseCacheStatus();
		}

		if (logger.isDebug()) {
			logger.debug("Cache refresh for '" + resourcePath + "' param=" + paramKey + " failed with message '" + message +
			             " and stack trace:", t);
		}

		if (!isAuto) {
			notifyClusterOfStatusChange(resourcePath, resourceType, paramKey, ACTION_FINISH, startTime, endTime, STATUS_FAILURE);
		}
	}

	@Override
	public void reportRefreshAttemptFailure(final int id, final String message, final Throwable t) {
		// For a failure before any key was reserved: every variant is marked failed with failure
		// key -1 at the current time. Cluster notifications go out once per non-null parameter
		// key, or once with a null key when there is none; variants null and "p1" give one
		// notification, for "p1" only.
		final long startTime = System.currentTimeMillis();
		String resourcePath = null;
		short resourceType = -1;
		List<String> paramKeys = null;

		final CacheStatus cs = getCacheStatus(null, id);
		if (cs == null) {
			return; // cache was deconfigured or not existing yet.
		}
		try {
			acquireCacheStatus();
			synchronized (cs) {
				resourcePath = cs.getResourcePath();
				resourceType = cs.getResourceType();
				final List<CacheVariantStatus> variants = cs.getVariantsList();
				for (final CacheVariantStatus cvs : variants) {
					cvs.setFailureCacheKey(-1);
					cvs.setFailure(startTime, message, t);
					cvs.setIncrementalMaintenanceLevel(null);
					cvs.setIncrementalRefresh(false);
					if (cs.getClearRule().equals("ON_FAILURE")) {
						cvs.setActiveCacheKey(null);
					}
					if (cvs.getParameterKey() != null) {
						if (paramKeys == null) {
							paramKeys = new ArrayList<>();
						}
						paramKeys.add(cvs.getParameterKey());
					}
				}
			}
		} finally {
			releaseCacheStatus();
		}

		if (logger.isDebug()) {
			logger.debug("Cache refresh attempt for '" + resourcePath + "' failed with message '" + message + " and stack trace:", t);
		}
		if (paramKeys == null) {
			notifyClusterOfStatusChange(resourcePath, resourceType, null, ACTION_FINISH, startTime, startTime, STATUS_FAILURE);
		} else {
			for (final String paramKey : paramKeys) {
				notifyClusterOfStatusChange(resourcePath, resourceType, paramKey, ACTION_FINISH, startTime, startTime, STATUS_FAILURE);
			}
		}
	}

	/**
	 * This method validates if automatic table storage option is used in metadata properties or not. If it is used, then it validates target
	 * tables and creates a target table if it does not exist, else recreates it if not compatible. If tables were recreated, the cache is
	 * cleared.
	 *
	 * @param tcontext the transaction context
	 * @param id the resource id
	 */
	@Override
	public void ensureAutoTableValid(final TransactionContext tcontext, final int id) {
		// Uses the writable connection; returns quietly when the resource is gone, caching is not
		// enabled, storage is not AUTOMATIC, or there is no data source.
		final Metadata resource = tcontext.getWritableRepositoryConnection().getResource(id);
		if (resource == null) {
			return; // resource deleted
		}

		if (!CacheApi.isCacheEnabled(resource) || !"AUTOMATIC".equals(CacheApi.getStorageType(resource))) {
			return;
		}

		// The reset result is combined with each target check, so clearing follows if any step
		// recreated tables.
		boolean recreatedTables = CacheApi.resetCacheAutoStorageTargets(resource);
		final CacheMetaInfo info = new CacheMetaInfo(resource);

		// check source
		if (info.dsId == 0) {
			return;
		}

		if (logger.isDebug()) {
			logger.debug("Ensuring auto table valid for " + info.resourcePath);
		}

		// A type 2 resource has a single "result" target; a type 3 resource has one target per
		// output of its signature; any other type must be a cache policy or a CacheException is
		// raised.
		if (resource.getType() == 2) {
			final RecordDataType resourceDt = ((Table) resource).getTableDataType();
			// The non-short-circuit | makes validateTarget run even when recreatedTables is
			// already true.
			recreatedTables = recreatedTables |
			                  validateTarget(tcontext, tcontext.getRepositoryConnection(), info.dsPath, info.storageTargets, "result", resourceDt,
			                                 resourceDt, resource.getUserId(), info);
		} else if (resource.getType() == 3) {
			final RecordDataType resourceDt = ((Procedure) resource).getSignatureDataType();
			final Map procedureTypes = CacheUtil.getResourceOutputsMap(resourceDt);

			final Iterator ii = procedureTypes.entrySet().iterator();
			while (ii.hasNext()) {
				final Map.Entry e = (Map.Entry) ii.next();
				recreatedTables = recreatedTables |
				                  validateTarget(tcontext, tcontext.getRepositoryConnection(), info.dsPath, info.storageTargets, (String) e.getKey(),
				                                 resourceDt, (RecordDataType) e.getValue(), resource.getUserId(), info);
			}
		} else if (!CacheGroupApi.isCachePolicy(resource)) {
			throw new CacheException(1900013);
		}

		// sync cache compatibility / privileges -- throws an exception if fails
		CacheApi.checkCachePrivs(tcontext.getWritableRepositoryConnection(), resource);

		// need to remove all cached entries
		if (recreatedTables) {

			if (logger.isDebug()) {
				logger.debug("Auto table check recreated tables for " + info.resourcePath + " so need to clear the cache.");
			}
			try {
				// Impact testing applies only to resources outside a policy, and its failures are
				// only logged.
				if ((CacheGroupApi.getCachePolicy(resource) == null) &&
				    ImpactApi.testImpact(tcontext.getWritableRepositoryConnection(), resource)) {
					ImpactApi.checkDependents(tcontext.getWritableRepositoryConnection(), resource);
				}
			} catch (final Exception ex) {
				logger.log("Problem testing impact of cache table " + resource.getPath(), ex);
			}

			// if a cache group manages the cache, it is not cleared here
			if (CacheGroupApi.getCachePolicy(resource) == null) {
				clearCache(tcontext, resource);
			}
		}
	}

	private boolean validateTarget(final TransactionContext tcontext, final RepositoryConnection repoConn, final String storageSource,
	                               final Map<String, String> storageTargets, final String paramName, final RecordDataType resourceDt,
	                               final RecordDataType targetDt, final int userId/*of resource*/, final CacheMetaInfo cacheMetaInfo) {
		assert cacheMetaInfo.isAuto : "method meant for resources using Automatic Cache";

		// Resolves the target for paramName; any exception while building the path returns false
		// without running DDL.
		final Path p;
		try {
			p = new Path(storageTargets.get(paramName));
		} catch (final Exception ex) {
			return false;
		}

		final Table target = (Table) repoConn.getResource(p, (short) 2);
		boolean runddl = false;
		// A missing target or one whose schema does not match the expected types is created or
		// recreated and true is returned; a matching target returns false.
		if (target == null) {
			runddl = true;
			if (logger.isDebug()) {
				logger.debug("Table " + p.toString() + " does not exist... auto-creating");
			}
		} else if (CacheUtil.checkCompatibleMappingOfTypes(targetDt, target.getTableDataType(), CacheUtil.CompareMode.TABLE) != null) {
			runddl = true;
			if (logger.isDebug()) {
				logger.debug("Table " + p.toString() + " does not have correct schema... auto-recreating: " +
				             CacheUtil.checkCompatibleMappingOfTypes(targetDt, target.getTableDataType(), CacheUtil.CompareMode.TABLE));
			}
		}

		if (runddl) {
			try {
				CacheApi.createTargetTables(tcontext, storageSource, storageTargets, resourceDt, paramName, cacheMetaInfo.getStorageType(),
				                            new Path(cacheMetaInfo.resourcePath), null /*conversions*/,
				                            true, true);
			} catch (final RuntimeException ex) {
				// DDL failures are logged unless shutting down and are always rethrown.
				if (!isShutdown()) {
					logger.log("Error attempting to create or recreate automatically managed cache table for " + cacheMetaInfo.resourcePath, ex);
				}
				throw ex;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean isRefreshing(final Metadata resource) {
		// Map lookup only, so an unknown or unloaded resource reports false.
		final CacheStatus cs = getCacheStatus(null, resource.getId());
		if (cs != null) {
			return cs.isRefreshing();
		}
		return false;
	}

	@Override
	public Map<Integer, CacheStatus> getCompleteCacheStatusMap(final RepositoryConnection repoConn) {
		// Loads entries on first use and then returns the live shared map, not a copy.
		loadAllCacheEntries(repoConn);
		return cacheStatus;
	}

	@Override
	public CacheStatus getCacheStatus(@Nullable final RepositoryConnection repoConn, final int id) {
		return getCacheStatus(repoConn, id, false);
	}

	public CacheStatus getCacheStatus(@Nullable final RepositoryConnection repoConn, final int id, final boolean replaceIfExist) {
		// Without a connection this is a plain lookup. With one, a configured resource gets a new
		// status when none exists or replaceIfExist is set; a failed loadInformation returns null
		// and keeps any existing entry. An unconfigured or missing resource returns whatever is
		// mapped, possibly null.
		CacheStatus cs = cacheStatus.get(id);
		final CacheStatus csOld = cs;
		if (repoConn != null) {
			final Metadata meta = repoConn.getResource(id);
			if ((meta != null) && CacheApi.isCacheConfigured(meta)) {
				if (replaceIfExist || (cs == null)) {
					cs = new CacheStatus(id);
					if (cs.loadInformation(repoConn)) {
						// When the replacement uses the same status table, the previous
						// dbStatusUpdateFailure value is carried over.
						if (csOld != null &&
						    ComparisonPrimitives.nullEquals(csOld.getStatusTable(), cs.getStatusTable())) {
							cs.dbStatusUpdateFailure = csOld.dbStatusUpdateFailure;
						}
						cacheStatus.put(id, cs);
						cs = cacheStatus.get(id);// re-read it to avoid racy  condition
					} else {
						cs = null;
					}
				}
			}
		}
		return cs;
	}

	/**
	 * This method initiates the loading of cache status without waiting for the actual status load to be finished.
	 *
	 * @param id the resource id
	 */
	@Override
	public void initiateCacheStatusLoad(final int id) {
		// Queues a status reload for one id and returns without waiting.
		final List<Integer> loadList = new ArrayList<>();
		loadList.add(id);
		final CacheTask task = new CacheTask();
		task.loadStatusList = loadList;
		taskRunnable.addTask(task);
	}

	@Override
	public void loadCacheStatus(final Metadata meta) {
		// Waits for the whole task list to empty, not only for this resource's task.
		initiateCacheStatusLoad(meta.getId());
		waitForEmptyTaskList();
	}

	@Override
	public void setCacheBootStrapped(final Integer id, final boolean bootstrapped) {
		// Adding or removing under the write lock and then signalling all waiters keeps
		// waitForAutoBootstrap from missing the change.
		m_configuredCachesLock.writeLock().lock();
		try {
			if (bootstrapped) {
				m_configuredCaches.add(id);
			} else {
				m_configuredCaches.remove(id);
			}
			m_configuredCachesCondition.signalAll();
		} finally {
			m_configuredCachesLock.writeLock().unlock();
		}
	}

	@Override
	public boolean isCacheBootStrapped(final Integer id) {
		boolean ret = false;
		m_configuredCachesLock.readLock().lock();
		try {
			ret =  m_configuredCaches.contains(id);
		} finally {
			m_configuredCachesLock.readLock().unlock();
		}
		return ret;
	}

	@Override
	public void waitForAutoBootstrap(final Metadata meta, final long timeout) {
		boolean done = false;
		// Waits only for AUTOMATIC storage not yet bootstrapped; any id's change wakes the waiter,
		// which loops until its own id appears or the deadline passes, then returns either way.
		if (CacheApi.getStorageType(meta).equals("AUTOMATIC") && !isCacheBootStrapped(meta.getId())) {
			final long expireTime = System.currentTimeMillis() + timeout;
			final Date expireDate = new Date(expireTime);
			m_configuredCachesLock.writeLock().lock();
			try {
				do {
					try {
						//noinspection ResultOfMethodCallIgnored
						m_configuredCachesCondition.awaitUntil(expireDate);
						if (m_configuredCaches.contains(meta.getId())) {
							done = true;
						}
					} catch (final InterruptedException e) {
						// An interrupt is logged and waiting continues until the deadline.
						logger.info("CacheManager waitForAutoBootstrap was interrupted, interrupt message: " + e.getMessage());
					}
				} while (!done && (System.currentTimeMillis() < expireTime));
			} finally {
				m_configuredCachesLock.writeLock().unlock();
			}
		}
	}

	/**
	 * Loads the in-memory status of all cache configured tables, procedures and cache policies once, and schedules a task to load their
	 * status and check their automatic tables.
	 */
	private void loadAllCacheEntries(final RepositoryConnection repoConn) {

		// Unlocked fast path; the check is repeated under loadEntriesLock because another thread
		// may have finished loading meanwhile.
		if (loaded) {
			return;
		}

		try {
			loadEntriesLock.lock();
			if (loaded) {
				return;
			}

			// get independent list of each type (tables, procedures, cacheGroups) that have the cacheConfigured attribute.
			final List<Integer> tables = repoConn.getResourceIdsByAttribute((short) 2, "cacheConfigured");
			final List<Integer> procedures = repoConn.getResourceIdsByAttribute((short) 3, "cacheConfigured");
			final List<Integer> policy = repoConn.getResourceIdsByAttribute((short) 20, "cacheConfigured");
			final List<Integer> loadList = new ArrayList<>();

			// The map is emptied so each entry below is rebuilt fresh from the repository.
			cacheStatus.clear();

			// cache configured tables
			for (final Integer id : tables) {
				final CacheStatus cs = getCacheStatus(repoConn, id.intValue());
				if (cs != null) {
					// Each loaded status is marked for an automatic-table check, which the task
					// queued at the end performs; automatic-storage caches are marked bootstrapped
					// immediately.
					cs.addAutoCheck();
					loadList.add(id);
					if (cs.isAuto()) {
						setCacheBootStrapped(id, true);
					}
				} else {
					logger.log("Failed to load status for table " + id);
				}
			}

			// cache configured procedures
			for (final Integer id : procedures) {
				final CacheStatus cs = getCacheStatus(repoConn, id.intValue());
				if (cs != null) {
					cs.addAutoCheck();
					loadList.add(id);
					if (cs.isAuto()) {
						setCacheBootStrapped(id, true);
					}
				} else {
					logger.log("Failed to load status for procedure " + id);
				}
			}

			// cache configured cache policies
			for (final Integer id : policy) {
				final CacheStatus cs = getCacheStatus(repoConn, id.intValue());
				if (cs != null) {
					cs.addAutoCheck();
					loadList.add(id);
					if (cs.isAuto()) {
						setCacheBootStrapped(id, true);
					}
				} else {
					logger.log("Failed to load status for group " + id);
				}
			}

			// Each status table path appears once; the first resource seen for a table decides its
			// isFinishTimeVarchar value.
			final Map<String, Boolean> dsStatusTables = new HashMap<>(); // fullStatusTablePath -> isFinishTimeVarchar
			final boolean standalone = getClusterIdInternal() == null;
			for (final CacheStatus cs : cacheStatus.values()) {
				final int resourceId = cs.getResourceId();
				final Resource resource = repoConn.getResource(resourceId);
				try {
					final CacheMetaInfo info = new CacheMetaInfo(resource);
					if ((info.dsStatusTable != null) && (info.dsStatusTable.length() > 0) && !dsStatusTables.containsKey(info.dsStatusTable)) {
						dsStatusTables.put(info.dsStatusTable, info.isFinishTimeVarchar);
					}
				} catch (final ApiException ex) {
					logger.log(ex);
				}
			}

			Session session = null;
			try {
				session = SessionManager.Provider.getInstance().createAdminSession();
				try {
					// Runs once across all collected status tables in an admin session; failures
					// are logged and loading continues.
					CacheSql.CacheMetadata.StatusSql.clearOutstandingRefreshesOnCacheManagerLoad(session, dsStatusTables, repoConn);
				} catch (final Throwable t) {
					logger.log("Failed to clean up cache status tables", t);
				}
			} catch (final Throwable t) {
				logger.log("Failed to load cache status from tables", t);
			} finally {
				if (session != null) {
					session.close(Session.REASON_DISCONNECTED);
				}
			}

			// start a task that will load all status and check all automatic tables
			if (loadList.size() > 0) {
				final CacheTask task = new CacheTask();
				task.checkAutoTableList = loadList;
				task.loadStatusList = loadList;
				taskRunnable.addTask(task);
			}
			// Set even when some entries failed to load; only an exception from the repository
			// scan leaves it false.
			loaded = true;
		} finally {
			loadEntriesLock.unlock();
		}

	}

	@Override
	public long getTotalBytesIn() {
		return 0L;
	}

	@Override
	public long getTotalBytesOut() {
		return 0L;
	}

	@Override
	public void notifyClusterStatusChange(final Map /*< String, String >*/ cacheStatusMessage) {
		// Handles a status change reported by another node: every field except paramKey must be
		// present, the three times must parse as long values, and a status reload is then queued
		// for the resource found by path and type.
		final String serverId = (String) cacheStatusMessage.get("serverId");
		final String pathString = (String) cacheStatusMessage.get("path");
		final String typeString = (String) cacheStatusMessage.get("type");
		//TODO: cluster support: NOT USED paramKey is not being used
		final String paramKey = (String) cacheStatusMessage.get("paramKey");
		final String action = (String) cacheStatusMessage.get("action");
		final String currentTimeString = (String) cacheStatusMessage.get("currentTime");
		final String startTimeString = (String) cacheStatusMessage.get("startTime");
		final String endTimeString = (String) cacheStatusMessage.get("endTime");
		final String status = (String) cacheStatusMessage.get("status");

		if ((serverId == null) || (pathString == null) || (typeString == null) || (action == null) || (currentTimeString == null) ||
		    (startTimeString == null) || (endTimeString == null) || (status == null)) {
			throw new CacheException(1900020);
		}
		try {
			// validate the time formats
			Long.parseLong(currentTimeString);
			Long.parseLong(startTimeString);
			Long.parseLong(endTimeString);
		} catch (final NumberFormatException ex) {
			throw new CacheException(1900021);
		}

		final Path path = new Path(pathString);
		final short type = ConvertApi.convertTypeStringToMetadataType(typeString);

		RepositoryConnection repoConn = null;
		try {
			repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
			final Resource meta = repoConn.getResource(path, type);
			if (meta != null) {
				final List<Integer> loadList = new ArrayList<>();
				loadList.add(meta.getId());
				final CacheTask task = new CacheTask();
				task.loadStatusList = loadList;
				taskRunnable.addTask(task);
			} else {
				// A resource missing on this node is only logged at debug level.
				if (logger.isDebug()) {
					logger.debug("Notified of cluster change to non-existant " + typeString + " resource " + pathString);
				}
			}
		} finally {
			if (repoConn != null) {
				repoConn.close(false);
			}
		}
	}

	@Override
	public void notifyClusterOfStatusChange(final String resourcePath, final short resourceType, final String paramKey, final String action,
	                                        final long startTime, final long endTime, final String status) {
		// Standalone nodes send nothing; otherwise the message carries this server's id, and
		// currentTime is set to endTime.
		final ServerNode sn = moduleManager.getClusterManager().getServerNode();
		if (sn == null) {
			return;
		}
		final Map<String, String> cacheStatusMessage = new HashMap<>();
		cacheStatusMessage.put("serverId", NewConfig.getString("/server/config/info/serverId"));
		cacheStatusMessage.put("path", resourcePath);
		cacheStatusMessage.put("type", ConvertApi.convertMetadataTypeToTypeString(resourceType));
		if (paramKey != null) {
			cacheStatusMessage.put("paramKey", paramKey);
		}
		cacheStatusMessage.put("action", action);
		cacheStatusMessage.put("currentTime", Long.toString(endTime));
		cacheStatusMessage.put("startTime", Long.toString(startTime));
		cacheStatusMessage.put("endTime", Long.toString(endTime));
		cacheStatusMessage.put("status", status);

		sn.notifyCacheStatusChange(cacheStatusMessage);
	}

	@Override
	public Collection canClusterClearData(final Map cacheInfo, final Collection keysToTest) {

		// Answers another node asking which keys may be deleted: status is reloaded as admin and
		// every key active or in use here is withheld. Keys [5,6,7] with 6 in use return [5,7]; an
		// unknown resource or status returns all keys.
		final String serverId = (String) cacheInfo.get("serverId");
		final String pathString = (String) cacheInfo.get("path");
		final String typeString = (String) cacheInfo.get("type");

		if ((serverId == null) || (pathString == null) || (typeString == null)) {
			throw new CacheException(1900020);
		}

		final Path path = new Path(pathString);
		final short type = ConvertApi.convertTypeStringToMetadataType(typeString);

		RepositoryConnection repoConn = null;
		try {
			repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
			final Resource meta = repoConn.getResource(path, type);

			if (meta == null) {
				if (logger.isDebug()) {
					logger.debug("Notified of cluster change to non-existant " + typeString + " resource " + pathString);
				}
				return keysToTest;
			}

			final CacheStatus cs = getCacheStatus(repoConn, meta.getId());

			if (cs == null) {
				if (logger.isDebug()) {
					logger.debug("Notified of cluster change to non-existant " + typeString + " resource " + pathString);
				}
				return keysToTest;
			}

			// Reloads every variant before reading keys, so the answer reflects the status table.
			cs.loadStatusAsAdmin(true, null);

			List<Integer> keysInUse = null;
			try {
				acquireCacheStatus();
				keysInUse = cs.getActiveAndInUseCacheKeys();
			} finally {
				releaseCacheStatus();
			}

			final List canDelete = new ArrayList(keysToTest.size());

			final Iterator ii = keysToTest.iterator();
			while (ii.hasNext()) {
				final Object k = ii.next();
				if (!keysInUse.contains(k)) {
					canDelete.add(k);
				}
			}

			if (logger.isDebug()) {
				logger.debug(
						"When asked by cluster if can clear data for resource " + pathString + ", allowed " + canDelete.size() + " keys of " +
						keysToTest.size());
			}

			return canDelete;
		} finally {
			if (repoConn != null) {
				repoConn.close(false);
			}
		}
	}

	@Override
	public Collection askClusterClearData(final String resourcePath, final short resourceType, final Collection keysToTest) {
		// A standalone node has nobody to ask, so every key may be deleted.
		final ServerNode sn = moduleManager.getClusterManager().getServerNode();
		if (sn == null) {
			return keysToTest;
		}

		final Map<String, String> cacheInfo = new HashMap<>();
		cacheInfo.put("serverId", NewConfig.getString("/server/config/info/serverId"));
		cacheInfo.put("path", resourcePath);
		cacheInfo.put("type", ConvertApi.convertMetadataTypeToTypeString(resourceType));

		return sn.canCacheClearData(cacheInfo, keysToTest);
	}

	@Override
	public void handleServerStateChange(final int stateChange) {

		String oldClusterId;

		// State 0 runs handleCreateCluster entirely under SERVER_STATE_LOCK; 1 records the new id
		// and then calls handleJoinCluster; 2 and 3 capture and null clusterId under the lock and
		// run the slow handler outside it; other values are logged, not thrown.
		switch (stateChange) {
			case 0:
				synchronized (SERVER_STATE_LOCK) {
					handleCreateCluster();
				}
				break;
			case 1:
				synchronized (SERVER_STATE_LOCK) {
					clusterId = getClusterIdInternal();
				}
				handleJoinCluster();
				break;
			case 2:
				oldClusterId = null;
				synchronized (SERVER_STATE_LOCK) {
					oldClusterId = clusterId;
					clusterId = null;
				}
				handleLeaveCluster(oldClusterId);
				break;
			case 3:
				oldClusterId = null;
				synchronized (SERVER_STATE_LOCK) {
					oldClusterId = clusterId;
					clusterId = null;
				}
				handleDestroyCluster(oldClusterId);
				break;
			default:
				final Exception ex = new IllegalStateException("Unknown state change: " + stateChange);
				logger.log(ex);
				break;
		}
	}

	@Override
	public void handleClusterNodeRemoval(final String serverId) {
		// clusterId is read without SERVER_STATE_LOCK.
		handleClusterNodeRemovalInternal(serverId, clusterId);
	}

	private void handleClusterNodeRemovalInternal(final String serverId, final String clusterId) {
		// we only need to clear entries that are refreshing from the cluster

		final Set<String> datasources = new HashSet<>();
		final List<Integer> resourceIds = new ArrayList<>();

		getDbCaches(datasources, resourceIds);
		try {
			// The write lock keeps every read-lock holder out for the whole scan, including the
			// repository lookup made for each status.
			lockCacheManager();
			for (final CacheStatus cs : cacheStatus.values()) {
				final int resourceId = cs.getResourceId();
				CacheMetaInfo info = null;
				RepositoryConnection repoConn = null;
				try {
					repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
					final Resource resource = repoConn.getResource(resourceId);
					if (resource == null) {
						logger.info("Resource " + cs.getResourcePath() + " could not be found.");
						continue;
					}
					info = new CacheMetaInfo(resource);
				} catch (final Exception e) {
					logger.log(e);
				} finally {
					if (repoConn != null) {
						repoConn.close(false);
					}
				}
				// Automatic-storage caches are skipped; a resource lookup that failed leaves info
				// null and the status is still scanned.
				if ((info != null) && info.isAuto) {
					continue;
				}
				final List<CacheVariantStatus> variants = cs.getVariantsList();
				for (final CacheVariantStatus cvs : variants) {
					if (cvs.isRefreshing()) {
						final String ds = cs.getDataSourcePath();
						if (!datasources.contains(ds)) {
							datasources.add(ds);
						}
						resourceIds.add(cs.getResourceId());
						break;
					}
				}
			}
		} finally {
			unlockCacheManager();
		}

		// we have all the datasources that need to be cleaned up
		if (datasources.isEmpty()) {
			return;
		}

		Session session = null;
		TransactionContext tcontext = null;
		try {
			session = SessionManager.Provider.getInstance().createAdminSession();
			tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
			final RepositoryConnection repoConn = tcontext.getRepositoryConnection();

			// Iterate over each data source...
			for (final String dsPath : datasources) {
				Path p = null;
				Resource ds = null;
				try {
					p = new Path(dsPath);
					ds = repoConn.getResource(p, (short) 8, 1);
				} catch (final RuntimeException ex) {
					final Exception dsFailure = new ApiException("IllegalState", 9901151, new Object[]{dsPath});
					logger.info(dsFailure);
				}
				if (ds != null) {
					final String dsStatusTable = CacheApi.getDataSourceStatusTable(ds);
					boolean isTimestampVarchar = false;
					final Table t = (Table) repoConn.getResource(new Path(dsStatusTable), (short) 2);
					if ((t != null) && (t.getColumn("finishtime") != null)) {
						isTimestampVarchar = 267 == t.getColumn("finishtime").getDataType().getBaseType();
					}
					CacheSql.CacheMetadata.StatusSql.clearClusterRefresh(session, dsStatusTable, serverId, clusterId, isTimestampVarchar);
				}
			}
		} catch (final Exception e) {
			logger.log(e);
		} finally {
			if ((tcontext != null) && !tcontext.isFinished()) {
				try {
					tcontext.rollback();
				} catch (final Exception e) {
					logger.info(e);
				}
			}
			if (session != null) {
				session.close(Session.REASON_DISCONNECTED);
			}
		}

		// The status reload is queued for the collected ids even when clearing failed.
		final CacheTask task = new CacheTask();
		task.loadStatusList = resourceIds;
		taskRunnable.addTask(task);
	}

	private void getDbCaches(final Set<String> datasources, final List<Integer> resourceIds) {
		RepositoryConnection repoConn = null;
		// Ensures entries are loaded, then for each status opens a connection: a missing resource
		// has all variants cleared, and a non-automatic one adds its data source (the set removes
		// duplicates) and id.
		if (!loaded) {
			repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();

			try {
				if (logger.isDebug()) {
					logger.info("Loading cache entries from repository...");
				}
				loadAllCacheEntries(repoConn);
			} finally {
				if (repoConn != null) {
					repoConn.close(false);
				}
			}
		}

		for (final CacheStatus cs : cacheStatus.values()) {
			final int resourceId = cs.getResourceId();
			CacheMetaInfo info = null;
			try {
				repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
				final Resource resource = repoConn.getResource(resourceId);
				if (resource == null) {
					try {
						acquireCacheStatus();
						cs.clearAllVariants();
					} finally {
						releaseCacheStatus();
					}
					if (logger.isDebug()) {
						logger.info("Resource :" + cs.getResourceId() + ":" + cs.getResourcePath());
						logger.info("status table:" + cs.getStatusTable());
					}
				} else {
					info = new CacheMetaInfo(resource);
				}
			} finally {
				if (repoConn != null) {
					repoConn.close(false);
				}
			}
			if ((info == null) || info.isAuto) {
				continue;
			}
			final String ds = cs.getDataSourcePath();
			if (!datasources.contains(ds)) {
				datasources.add(ds);
			}
			resourceIds.add(resourceId);
		}
	}

	private void handleCreateCluster() {

		// Read before any work so the new id is stamped into each data source's status and
		// tracking tables.
		final String newClusterId = getClusterIdInternal();

		final Set<String> datasources = new HashSet<>();
		final List<Integer> resourceIds = new ArrayList<>();

		// Set each entry's cluster id to the new cluster id
		getDbCaches(datasources, resourceIds);
		Session session = null;
		TransactionContext tcontext = null;
		try {
			session = SessionManager.Provider.getInstance().createAdminSession();
			tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
			final RepositoryConnection repoConn = tcontext.getRepositoryConnection();
			for (Iterator<String> it = datasources.iterator(); it.hasNext(); ) {
				final String dsPath = it.next();

				Path p = null;
				try {
					p = new Path(dsPath);
				} catch (final RuntimeException ex) {
					final Exception dsFailure = new ApiException("IllegalState", 9901151, new Object[]{dsPath});
					logger.log(dsFailure);
				}
				final Resource ds = repoConn.getResource(p, (short) 8, 1);

				if (ds != null) {
					final String dsStatusTable = CacheApi.getDataSourceStatusTable(ds);
					final String dsTrackingTable = CacheApi.getDataSourceTrackingTable(ds);
					if (dsStatusTable != null) {
						CacheSql.CacheMetadata.updateIdCreateCluster(session, dsStatusTable, dsTrackingTable, newClusterId);
					}
				}
			}
		} finally {
			// clusterId is set in finally, so it changes even when stamping the tables failed.
			clusterId = newClusterId;
			if ((tcontext != null) && !tcontext.isFinished()) {
				try {
					tcontext.rollback();
				} catch (final Exception e) {
					logger.info(e);
				}
			}
			if (session != null) {
				session.close(Session.REASON_DISCONNECTED);
			}
		}
	}

	private void handleJoinCluster() {
		final Set<String> datasources = new HashSet<>();
		final List<Integer> resourceIds = new ArrayList<>();
		// A non-empty set queues one task that reloads status and clears the collected data
		// sources.
		getDbCaches(datasources, resourceIds);
		if (!datasources.isEmpty()) {
			final CacheTask task = new CacheTask();
			task.loadStatusList = resourceIds;
			task.clearDsSet = datasources;
			taskRunnable.addTask(task);
		}
	}

	private void handleLeaveCluster(final String oldClusterId) {
		final String serverId = NewConfig.getString("/server/config/info/serverId");

		// Refreshes this server started under the old cluster id are cleared first.
		handleClusterNodeRemovalInternal(serverId, oldClusterId);

		final List<Integer> resourceIds = new ArrayList<>();
		RepositoryConnection repoConn = null;
		try {
			// Under the write lock, statuses of deleted resources lose all variants, and ids of
			// non-automatic resources are collected for reconfiguring.
			lockCacheManager();
			repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
			for (final CacheStatus cs : cacheStatus.values()) {
				final int resourceId = cs.getResourceId();
				CacheMetaInfo info = null;
				try {
					final Resource resource = repoConn.getResource(resourceId);
					if (resource == null) {
						cs.clearAllVariants();
						logger.info("Resource :" + cs.getResourceId() + ":" + cs.getResourcePath());
						logger.info("status table:" + cs.getStatusTable());
					} else {
						info = new CacheMetaInfo(resource);
					}
				} catch (final Exception e) {
					logger.log(e);
				}
				if ((info == null) || info.isAuto) {
					continue;
				}
				resourceIds.add(cs.getResourceId());
			}
		} finally {
			unlockCacheManager();
			if (repoConn != null) {
				repoConn.close(false);
			}
		}

		if (!resourceIds.isEmpty()) {
			final CacheTask task = new CacheTask();
			// The configure task is given the id of the connection used for the scan above.
			task.setConfigureListWithCid(repoConn.getCid(), resourceIds);
			taskRunnable.addTask(task);
		}
	}

	private void handleDestroyCluster(final String oldClusterId) {
		/*
		 * Remove all entries for the old cluster.
		 */
		Session session = null;
		TransactionContext transactionContext = null;
		try {
			session = SessionManager.Provider.getInstance().createAdminSession();
			transactionContext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
			final RepositoryConnection repositoryConnection = transactionContext.getRepositoryConnection();
			// Every data source's status and tracking tables lose the old cluster's rows; each
			// delete runs on its own and a failure is only logged, then one task reconfigures and
			// reloads every affected resource.
			final Map<Metadata, List<Integer>> cachedResources = CacheApi.MetaData.Collections.getAllCachedResources(cacheStatus.values(),
			                                                                                                         Collections.singleton(
					                                                                                                         (short) -100),
			                                                                                                         repositoryConnection);
			final List<Integer> cachedResourceIds = new ArrayList<>();
			for (Metadata cacheDataSource : cachedResources.keySet()) {
				cachedResourceIds.addAll(cachedResources.get(cacheDataSource));
				final String cacheStatusTable = CacheApi.getDataSourceStatusTable(cacheDataSource);
				final String cacheTrackingTable = CacheApi.getDataSourceTrackingTable(cacheDataSource);
				try {
					CacheSql.CacheMetadata.deleteClusterEntries(session, cacheStatusTable, oldClusterId);
				} catch (Exception e) {
					logger.warn(e.toString());
				}
				try {
					CacheSql.CacheMetadata.deleteClusterEntries(session, cacheTrackingTable, oldClusterId);
				} catch (Exception e) {
					logger.warn(e.toString());
				}
			}
			final CacheTask task = new CacheTask();
			task.setConfigureListWithCid(repositoryConnection.getCid(), cachedResourceIds);
			task.loadStatusList = cachedResourceIds;
			taskRunnable.addTask(task);
		} catch (final Exception e) {
			logger.log("Encountered error while maintaining caches on destruction of cluster " + oldClusterId + FormatPrimitives.LS +
			           StackTraceUtil.getExceptionStackTrace(e));
		} finally {
			// Rolls back the transaction if still open, then closes the admin session.
			RequestPrimitives.rollbackUnfinished(transactionContext, "maintaining caches on destruction of cluster " + oldClusterId, logger);
			if (session != null) {
				session.close(Session.REASON_DISCONNECTED);
			}
		}
	}

	@Override
	public String getClusterId() {
		// Read without SERVER_STATE_LOCK.
		return clusterId;
	}

	@Override
	public boolean isPrimayNodeOfCluster() {
		return moduleManager.getClusterManager().isPrimary();
	}

	/**
	 * Reacts to repository events on tables, procedures and cache policies: events 1 and 2 use the
	 * after state, events 2 and 4 the before state. It gathers lists of ids to load, check,
	 * configure, delete, deconfigure, drop and clear, removes deleted statuses immediately, clears
	 * affected policies synchronously, and queues one CacheTask for the rest.
	 */
	static RepositoryChangeListener listener_on_table_procedure_cache_policy = new RepositoryChangeListener() {
		@Override
		public void changeEvent(final short[] events, final int[] ids, final RepositoryConnection before, final RepositoryConnection after,
		                        final AttributeList configAttributes) {

			List<Integer> loadList = null;
			List<Integer> autoList = null;
			List<Integer> deleteList = null;
			List<String[]> destroyTables = null;
			List<Integer> configureList = null;
			List<String[]> deconfigureList = null; //dsTT,dsST,tablePath,isIncremental
			List<PathChangeRecord> pathChangeList = null;
			List<Metadata> clearList = null;

			for (int i = 0; i < events.length; i++) {
				if (events[i] == 1) {
					final Metadata afterMeta = after.getResource(ids[i]);
					Metadata afterCachePolicyMeta = null;
					// A newly configured resource gets a status, a reload, an automatic check if
					// AUTOMATIC and a configure; its policy, if any, is cleared, and if it is a
					// policy its members are reloaded.
					if (CacheApi.isCacheConfigured(afterMeta)) {
						final CacheStatus cs = DefaultCacheManager.getInstance().getCacheStatus(after, ids[i]);
						if (loadList == null) {
							loadList = new ArrayList<>();
						}
						loadList.add(ids[i]);
						if ("AUTOMATIC".equals(CacheApi.getStorageType(afterMeta))) {
							if (autoList == null) {
								autoList = new ArrayList<>();
							}
							autoList.add(ids[i]);
							cs.addAutoCheck();
						}
						if (configureList == null) {
							configureList = new ArrayList<>();
						}
						configureList.add(ids[i]);
						// if the table is a part of cache group, its status table need to be cleaned up.
						afterCachePolicyMeta = CacheGroupApi.getCachePolicy(afterMeta);
						// add uniquely
						clearList = addIfMissing(clearList, afterCachePolicyMeta);
						// if the resource is a cache policy itself, load the status of its members
						if ((afterMeta != null) && CacheGroupApi.isCachePolicy(afterMeta)) {
							for (final Resource res : CacheGroupApi.getAllResourcesUsingCachePolicy(afterMeta)) {
								loadList = addIfMissing(loadList, res.getId());
							}
						}
						if (logger.isDebug()) {
							logger.debug("scheduled to configure " + afterMeta.getPath());
						}
						// report to audit Events.cache.enable
						if (CacheApi.isCacheEnabled(afterMeta)) {
							ServerEvents.logCacheEnabled(afterMeta.getPath().toString());
						}
					}
				} else if (events[i] == 2) {
					// A null before or after resource is only logged; the flags below then stay
					// false unless the after resource is a valid source.
					final Metadata beforeMeta = before.getResource(ids[i]);
					if (beforeMeta == null) {
						logger.debug("Expecting beforeMeta to be non-null. id=" + ids[i]);
					}
					final Metadata afterMeta = after.getResource(ids[i]);
					if (afterMeta == null) {
						logger.debug("Expecting afterMeta to be non-null. id=" + ids[i]);
					}
					Metadata afterCachePolicyMeta = null;
					boolean beforeAuto = false;
					boolean afterAuto = false;
					boolean beforeConfigured = false;
					boolean afterConfigured = false;
					boolean beforeEnabled = false;
					boolean afterEnabled = false;
					boolean beforeIncremental = false;
					boolean afterIncremental = false;
					// All before and after flags stay false unless the after resource is a valid
					// source.
					if (CacheApi.isValidSource(afterMeta)) {
						afterCachePolicyMeta = CacheGroupApi.getCachePolicy(afterMeta);
						beforeAuto = CacheApi.getStorageType(beforeMeta).equals("AUTOMATIC");
						afterAuto = CacheApi.getStorageType(afterMeta).equals("AUTOMATIC");
						beforeConfigured = CacheApi.isCacheConfigured(beforeMeta);
						afterConfigured = CacheApi.isCacheConfigured(afterMeta);
						beforeEnabled = CacheApi.isCacheEnabled(beforeMeta);
						afterEnabled = CacheApi.isCacheEnabled(afterMeta);
						beforeIncremental = CacheApi.isCacheIncremental(beforeMeta);
						afterIncremental = CacheApi.isCacheIncremental(afterMeta);
					}
					if (afterConfigured) {
						final CacheStatus cs = DefaultCacheManager.getInstance().getCacheStatus(after, ids[i]);
						if (loadList == null) {
							loadList = new ArrayList<>();
						}
						loadList.add(ids[i]);
						if (afterAuto) {
							if (autoList == null) {
								autoList = new ArrayList<>();
							}
							autoList.add(ids[i]);
							cs.addAutoCheck();
						}
						final String beforeCachePolicyPath = CacheGroupApi.MetaData.getCachePolicyPath(beforeMeta);
						final String afterCachePolicyPath = CacheGroupApi.MetaData.getCachePolicyPath(afterMeta);
						// Moving to a different, non-null policy clears that new policy.
						if ((afterCachePolicyPath != null) && !afterCachePolicyPath.equals(beforeCachePolicyPath)) {
							// add uniquely
							clearList = addIfMissing(clearList, afterCachePolicyMeta);
						}
						if (!beforeConfigured) {
							if (configureList == null) {
								configureList = new ArrayList<>();
							}
							configureList.add(ids[i]);
						} else {
							// if the cache targets changed, the old status entries need to be deconfigured
							final Map beforeTargets = CacheApi.getStorageTargets(beforeMeta);
							final Map afterTargets = CacheApi.getStorageTargets(afterMeta);
							if (!beforeTargets.equals(afterTargets)) {
								if (configureList == null) {
									configureList = new ArrayList<>();
								}
								configureList.add(ids[i]);
								if (afterCachePolicyMeta != null) {
									// add uniquely
									clearList = addIfMissing(clearList, afterCachePolicyMeta);

								}
								final String resourcePath = beforeMeta.getPath().toString();
								String dsTrackingTable = null;
								String dsStatusTable = null;
								try {
									final String dsPath = CacheApi.getStorageSource(beforeMeta);
									final Metadata dsMeta = before.getResource(new Path(dsPath), (short) 8);
									dsTrackingTable = CacheApi.getDataSourceTrackingTable(dsMeta);
									dsStatusTable = CacheApi.getDataSourceStatusTable(dsMeta);
								} catch (final Exception ignore) {
								}
								if ((dsTrackingTable != null) || (dsStatusTable != null)) {
									if (deconfigureList == null) {
										deconfigureList = new ArrayList<>();
									}
									deconfigureList.add(new String[] {dsTrackingTable, dsStatusTable, resourcePath, Boolean.toString(
											beforeIncremental)});
								}
							}
							// check if the tracking or status table changed
							String beforeTracking = null, afterTracking = null, beforeStatus = null, afterStatus = null;
							try {
								final String beforeDsPath = CacheApi.getStorageSource(beforeMeta);
								final Metadata beforeDsMeta = before.getResource(new Path(beforeDsPath), (short) 8);
								beforeTracking = CacheApi.getDataSourceTrackingTable(beforeDsMeta);
								beforeStatus = CacheApi.getDataSourceStatusTable(beforeDsMeta);
								final String afterDsPath = CacheApi.getStorageSource(afterMeta);
								final Metadata afterDsMeta = after.getResource(new Path(afterDsPath), (short) 8);
								afterTracking = CacheApi.getDataSourceTrackingTable(afterDsMeta);
								afterStatus = CacheApi.getDataSourceStatusTable(afterDsMeta);
							} catch (final Exception ignore) {
							}
							// A change of the data source's tracking or status table triggers a
							// configure; a policy then clears itself, a member clears its policy,
							// and any other resource deconfigures the old tables.
							if (((beforeTracking != null) && !beforeTracking.equals(afterTracking)) ||
							    ((beforeStatus != null) && !beforeStatus.equals(afterStatus))) {
								configureList = addIfMissing(configureList, ids[i]);
								if (CacheGroupApi.isCachePolicy(afterMeta)) {
									clearList = addIfMissing(clearList, beforeMeta);
								} else if (afterCachePolicyMeta != null) {
									clearList = addIfMissing(clearList, afterCachePolicyMeta);
								} else {
									if (deconfigureList == null) {
										deconfigureList = new ArrayList<>();
									}
									deconfigureList.add(new String[] {beforeTracking, beforeStatus, beforeMeta.getPath().toString(),
									                                  Boolean.toString(beforeIncremental)});
								}
							}
						}
						// On an event server, switching incremental on or off reconfigures the
						// resource; both directions do the same.
						if (DefaultCacheManager.getInstance().isEventServer()) {
							if (!beforeIncremental && afterIncremental) {
								configureList = addIfMissing(configureList, ids[i]);
							} else if (beforeIncremental && !afterIncremental) {
								configureList = addIfMissing(configureList, ids[i]);
							}
						}
						if (CacheApi.MetaData.isPullBasedIncremental(beforeMeta) != CacheApi.MetaData.isPullBasedIncremental(afterMeta)) {
							configureList = addIfMissing(configureList, ids[i]);
						}

						// A rename records the old path with the id so the task can update entries
						// keyed by path.
						if (!beforeMeta.getPath().equals(afterMeta.getPath())) {
							if (pathChangeList == null) {
								pathChangeList = new ArrayList<>();
							}
							pathChangeList.add(new PathChangeRecord(beforeMeta.getPath().toString(), afterMeta.getId()));
						}
					} else if (beforeConfigured) {
						// the previous object was cached, so add it to the list of caches to be deleted
						if (deleteList == null) {
							deleteList = new ArrayList<>();
						}
						deleteList.add(ids[i]);
						if (deconfigureList == null) {
							deconfigureList = new ArrayList<>();
						}
						final String resourcePath = beforeMeta.getPath().toString();
						String dsTrackingTable = null;
						String dsStatusTable = null;
						try {
							final String dsPath = CacheApi.getStorageSource(beforeMeta);
							final Metadata dsMeta = before.getResource(new Path(dsPath), (short) 8);
							dsTrackingTable = CacheApi.getDataSourceTrackingTable(dsMeta);
							dsStatusTable = CacheApi.getDataSourceStatusTable(dsMeta);
						} catch (final Exception ignore) {
						}
						if ((dsTrackingTable != null) || (dsStatusTable != null)) {
							deconfigureList.add(new String[] {dsTrackingTable, dsStatusTable, resourcePath, Boolean.toString(
									beforeIncremental)});
						}
					}
					// automatic storage was switched off or caching deconfigured: keep track of the old tables to destroy
					if (((beforeAuto && beforeConfigured && !afterAuto && afterConfigured) ||
					     (beforeAuto && beforeConfigured && !afterConfigured))) {
						final Map<String, String> targets = CacheApi.getStorageTargets(beforeMeta);
						if (targets != null) {
							if (destroyTables == null) {
								destroyTables = new ArrayList<>();
							}
							final String resourcePath = beforeMeta.getPath().toString();
							String dsStatusTable = null;
							try {
								final String dsPath = CacheApi.getStorageSource(beforeMeta);
								final Metadata dsMeta = before.getResource(new Path(dsPath), (short) 8);
								dsStatusTable = CacheApi.getDataSourceStatusTable(dsMeta);
							} catch (final Exception ignore) {
							}
							for (String tablePath : targets.values()) {
								destroyTables.add(new String[] {dsStatusTable, resourcePath, tablePath});
							}
						}

					}
					if ((afterMeta != null) && CacheGroupApi.isCachePolicy(afterMeta)) {
						for (final Resource res : CacheGroupApi.getAllResourcesUsingCachePolicy(afterMeta)) {
							loadList = addIfMissing(loadList, res.getId());
						}
					}
					if (beforeEnabled && !afterEnabled) {
						// report to audit Events. cache.disable
						ServerEvents.logCacheDisabled(afterMeta.getPath().toString());
					} else if (!beforeEnabled && afterEnabled) {
						// report to audit Events. cache.enable
						ServerEvents.logCacheEnabled(afterMeta.getPath().toString());
					}
				} else if (events[i] == 4) {
					// Only the before state is available here: a configured resource is deleted
					// and deconfigured, and automatic ones also have their target tables queued
					// for dropping.
					final Metadata beforeMeta = before.getResource(ids[i]);
					boolean beforeAuto = false;
					boolean beforeConfigured = false;
					boolean beforeEnabled = false;
					if (CacheApi.isValidSource(beforeMeta)) {
						beforeAuto = CacheApi.getStorageType(beforeMeta).equals("AUTOMATIC");
						beforeConfigured = CacheApi.isCacheConfigured(beforeMeta);
						beforeEnabled = CacheApi.isCacheEnabled(beforeMeta);
					}
					if (beforeConfigured) {
						// the previous object was cached, so add it to the list of caches to be deleted
						if (deleteList == null) {
							deleteList = new ArrayList<>();
						}
						deleteList.add(ids[i]);
						if (deconfigureList == null) {
							deconfigureList = new ArrayList<>();
						}
						final String resourcePath = beforeMeta.getPath().toString();
						String dsTrackingTable = null;
						String dsStatusTable = null;
						try {
							final String dsPath = CacheApi.getStorageSource(beforeMeta);
							final Metadata dsMeta = before.getResource(new Path(dsPath), (short) 8);
							dsTrackingTable = CacheApi.getDataSourceTrackingTable(dsMeta);
							dsStatusTable = CacheApi.getDataSourceStatusTable(dsMeta);
						} catch (final Exception ignore) {
						}
						if ((dsTrackingTable != null) || (dsStatusTable != null)) {
							deconfigureList.add(new String[] {dsTrackingTable, dsStatusTable, resourcePath, Boolean.toString(
									CacheApi.isCacheIncremental(beforeMeta))});
						}
						if (beforeAuto) {
							// if auto, keep track of tables to destroy
							final Map<String, String> targets = CacheApi.getStorageTargets(beforeMeta);
							if (targets != null) {
								if (destroyTables == null) {
									destroyTables = new ArrayList<>();
								}
								try {
									final String dsPath = CacheApi.getStorageSource(beforeMeta);
									final Metadata dsMeta = before.getResource(new Path(dsPath), (short) 8);
									dsStatusTable = CacheApi.getDataSourceStatusTable(dsMeta);
								} catch (final Exception ignore) {
								}
								for (final String tablePath : targets.values()) {
									destroyTables.add(new String[] {dsStatusTable, resourcePath, tablePath});
								}
							}
						}
					}
					// Members of a removed policy are reloaded.
					if ((beforeMeta != null) && CacheGroupApi.isCachePolicy(beforeMeta)) {
						for (final Resource res : CacheGroupApi.getAllResourcesUsingCachePolicy(beforeMeta)) {
							loadList = addIfMissing(loadList, res.getId());
						}
					}
					if (beforeEnabled) {
						// report to audit Events. cache.disable
						ServerEvents.logCacheDisabled(beforeMeta.getPath().toString());
					}
				}
			}

			// clean out our in memory structure now, so a new resource with the same id cannot collide with stale entries
			if (deleteList != null) {
				for (final Integer id : deleteList) {
					// Removal happens before the task is queued; notifyAll wakes threads waiting
					// on this status so they re-read the map and see it gone.
					final CacheStatus cs = cacheStatus.remove(id);
					if (logger.isDebug()) {
						logger.debug("Removed cache status of " + id + ".");
					}
					if (cs != null) {
						synchronized (cs) {
							// wake up waiters on the deleted status
							cs.notifyAll();
						}
					}
				}
			}
			if (clearList != null) {
				// Policy caches are cleared synchronously inside the listener in a separate admin
				// session.
				clearCacheResourceList(clearList);
			}
			if ((loadList != null) || (destroyTables != null) || (pathChangeList != null) || (deconfigureList != null) || (configureList != null)) {
				final CacheTask task = new CacheTask();
				task.loadStatusList = loadList;
				task.checkAutoTableList = autoList;
				task.dropList = destroyTables;
				task.deconfigureList = deconfigureList;
				// replaceIfExist makes the task rebuild each status from the new metadata; the
				// configure list is bound to the after connection's id.
				task.replaceIfExist = true;
				if ((configureList != null) && !configureList.isEmpty()) {
					task.setConfigureListWithCid(after.getCid(), configureList);
				}
				task.pathChangeList = pathChangeList;
				taskRunnable.addTask(task);
			}
		}

	};

	/**
	 * Creates the list on first use and appends only values not already present; contains is a
	 * linear scan.
	 */
	private static List<Integer> addIfMissing(List<Integer> list, final int newVal) {
		if (list == null) {
			list = new ArrayList<>();
			list.add(newVal);
		} else if (!list.contains(newVal)) {
			list.add(newVal);
		}
		return list;
	}

	private static List<Metadata> addIfMissing(List<Metadata> list, final Metadata meta) {
		// A null resource leaves the list unchanged, possibly still null; duplicates are detected
		// through Metadata.equals.
		if (meta == null) {
			return list;
		}
		if (list == null) {
			list = new ArrayList<>();
			list.add(meta);
		} else if (!list.contains(meta)) {
			list.add(meta);
		}
		return list;
	}

	/**
	 * This is how we tell the cache manager about changes to the cache data source. The status of the resources using the data source
	 * is reloaded.
	 */
	static RepositoryChangeListener listener_on_datasource = new RepositoryChangeListener() {
		@Override
		public void changeEvent(final short[] events, final int[] ids, final RepositoryConnection before, final RepositoryConnection after,
		                        final AttributeList configAttributes) {

			// For each changed type 8 resource, every status whose data source path matches is
			// queued for a reload that replaces the existing entry; event kinds are not inspected.
			ArrayList<Integer> loadList = null;
			for (final int id : ids) {
				final Metadata afterMeta = after.getResource(id);
				if (afterMeta == null) {
					logger.debug("Expecting afterMeta to be non-null. id=" + id);
				}
				//noinspection ConstantConditions
				if (afterMeta.getType() == 8) {
					final String dsPath = afterMeta.getPath().toString();
					for (final CacheStatus cs : cacheStatus.values()) {
						final int resourceId = cs.getResourceId();
						if (dsPath.equals(cs.getDataSourcePath())) {
							if (loadList == null) {
								loadList = new ArrayList<>();
							}
							loadList.add(resourceId);
						}
					}
				}
			}

			// start a task that will load all status for the newly modified resources
			if (loadList != null) {
				final CacheTask task = new CacheTask();
				task.loadStatusList = loadList;
				task.replaceIfExist = true;
				taskRunnable.addTask(task);
			}

		}
	};

	@Override
	public boolean isEventServer() {
		// True when either configuration flag is set.
		return NewConfig.getBoolean("/cms/central/enabled") || NewConfig.getBoolean("/cms/edge/enabled");
	}

	@Override
	public boolean isPrimary() {
		// Same answer as isPrimayNodeOfCluster; throws if init has not set moduleManager.
		return moduleManager.getClusterManager().isPrimary();
	}
}
