package com.telrator.server.cache;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.StackTraceUtil;
import com.telrator.common.config.NewConfig;
import com.telrator.common.format.FormatPrimitives;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.api.core.CacheMetaInfo;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.User;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Status of one cached resource. A global status other than "UNKNOWN" overrides the per-variant
 * statuses. The object's own monitor guards the variants and the status, and WRITER_LOCK guards
 * the writer and clearer counts.
 */
public final class CacheStatus {
	public static final String MODULE_NAME = "cache";

	private static final Logger logger = Logger.getLogger(CacheStatus.class);
	private static final Logger taskLogger = Logger.getLogger("task." + CacheStatus.class.getName());

	private final int resourceId;
	private int ownerId;

	private String ownerName;
	private short resourceType;

	private long expirePeriod;
	private String clearRule;
	private int maxVariants;
	private boolean enabled;
	private boolean incremental;
	private boolean hasInputs; // procedure with inputs
	private String resourcePath;
	private String dsPath;
	private String dsStatusTable;
	private String resultTable;
	private String impactMessage;
	private boolean isAuto;

	private boolean isInOTPSMode = false;
	private boolean isPullBasedIncremental;

	long lastLoadTime;

	/**
	 * Global status; "UNKNOWN" means the status is derived from the variants.
	 */
	private volatile String status;

	/**
	 * Global message belonging to the global status.
	 */
	private volatile String message;

	/**
	 * Merged variants.
	 */
	private List<CacheVariantStatus> variants;

	/** The number of registered auto checks */
	private int autoCheckCount;

	/**
	 * This is separate from the object's monitor, so writers waiting for clearers never hold the
	 * lock that guards the variants and the status.
	 */
	private final Object WRITER_LOCK = new Object();
	private int cacheWriteCount;
	private int cacheClearCount;
	private boolean needsClear;
	private volatile boolean refreshKeyGenInProgress;
	private volatile boolean incrementalRefreshInProgress;

	private AtomicInteger logicalTime = new AtomicInteger(0);

	//Support for debugging
	String lastThreadToSetKeyGen;
	String lastThreadToReleaseKeyGen;

	// async update of cache status db table failure
	volatile DBStatusUpdateFailure dbStatusUpdateFailure;


	CacheStatus(final int resourceId) {
		this.resourceId = resourceId;
		variants = new ArrayList<CacheVariantStatus>();

		status = "UNKNOWN";
		message = "";
	}


	/**
	 * Returns false if the resource no longer exists. Otherwise it reloads the configuration and
	 * resets the global status.
	 */
	synchronized boolean loadInformation(final RepositoryConnection repoConn) {
		// load resource information
		final Resource meta = repoConn.getResource(resourceId);
		if (meta == null) {
			if ( logger.isDebug() )
				logger.debug("Cache resource " + resourceId + " does not exist");
			return false;
		}

		this.resourceType = meta.getType();
		this.ownerId = meta.getUserId();
		final User u = repoConn.getUser(ownerId);
		if (u != null) {
			ownerName = u.getName();
		} else {
			ownerName = "";
		}
		this.enabled = CacheApi.isCacheEnabled(meta);
		this.incremental = CacheApi.isCacheIncremental(meta);
		this.maxVariants = CacheApi.getCacheProcedureLimit(meta);
		this.expirePeriod = CacheApi.getCacheExpiration(meta);
		this.clearRule = CacheApi.getCacheClearRule(meta);
		this.impactMessage = meta.getImpactMessage();

		this.hasInputs = false;
		if ( resourceType == 3 &&
				((Procedure)meta).getSignatureDataType().getInputType().getNumElements() > 0 ) {
			this.hasInputs = true;
		}

		// check if ds path or status-table changed
		CacheMetaInfo info = new CacheMetaInfo(meta);
		String resultTable = "";
		if ( info.storageTargets != null ) {
			resultTable = info.storageTargets.get("result");

			// These are null-safe comparisons. A null result table never triggers a reset, and on
			// the first load the stored dsPath is still null, so a non-null dsPath clears the
			// list.
			if ( ( (info.dsPath == null && this.dsPath != null) ||
					(info.dsPath != null && ! info.dsPath.equals(this.dsPath)) ) ||
					( (info.dsStatusTable == null && this.dsStatusTable != null) ||
							(info.dsStatusTable != null && ! info.dsStatusTable.equals(this.dsStatusTable)) ) ||
							( resultTable != null && ! resultTable.equals(this.resultTable) ) ) {

				// The method already holds this monitor, so this block just re-enters it.
				synchronized (this) {
					// clear variants
					this.variants = new ArrayList<CacheVariantStatus>();
				}

				if ( logger.isDebug() )
					logger.debug("DS or dsStatus path changed so forcing refresh");
			}
		}

		this.isAuto = info.isAuto;
		this.resourcePath = info.resourcePath;
		this.dsPath = info.dsPath;
		this.dsStatusTable = info.dsStatusTable;
		this.resultTable = resultTable;
		this.isInOTPSMode = info.isInOTPSMode();
		this.isPullBasedIncremental = info.isPullBasedIncremental;

		// set status
		setStatus(false, null);

		return true;
	}

	boolean isInOTPSMode() {
		return isInOTPSMode;
	}

	boolean isPullBasedIncremental(){
		return isPullBasedIncremental;
	}

	/**
	 * Opens an admin session and transaction, and always rolls back and closes them. The first
	 * failure is thrown after cleanup; later failures are only logged.
	 */
	void loadStatusAsAdmin(final boolean allVariants, final String variant) {
		Session session = null;
		TransactionContext adminContext = null;
		CompositeRuntimeException e = null;
		try {
			session = SessionManager.Provider.getInstance().createAdminSession();
			adminContext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
			loadStatus(adminContext, allVariants, variant);
		} catch (Throwable t) {
			taskLogger.log("Error loading status as admin", t);
			e = new CompositeRuntimeException(MODULE_NAME, t);
		} finally {
			if ( adminContext != null ) {
				try { 
					adminContext.rollback(); // close the connection
				} catch (Throwable t) {
					taskLogger.log("Error loading status as admin rollback", t);
					if ( e == null )
						e = new CompositeRuntimeException(MODULE_NAME, t);
				}
			}
			if ( session != null )
				try {
					session.close(Session.REASON_CLOSED);
				} catch (Throwable t) {
					taskLogger.log("Error loading status as admin close session", t);
					if ( e == null )
						e = new CompositeRuntimeException(MODULE_NAME, t);
				}

			// This is thrown only after both cleanup steps have been attempted.
			if ( e != null ) throw e;
		}
	}

	/**
	 * Call this method as the admin user to load the current status information from the database.
	 *
	 * @param allVariants If true, retrieve all info for all variants, else just do the most recent
	 * @param	variant			the variant to load
	 */
	void loadStatus(final TransactionContext tcontext, final boolean allVariants, final String variant) {
		Resource resource = tcontext.getRepositoryConnection().getResource(resourceId);
		if ( resource == null )
			return;

		CacheMetaInfo info = new CacheMetaInfo(resource);

		// Returns without touching the status, which leaves the current values in place.
		if ( info.dsId == 0 || info.dsStatusTable == null ) {
			// this resource must not have had a refresh, treat it as unknown
			if ( logger.isDebug() )
				logger.debug("Status not loaded for " + resourcePath + " because data source is missing");
			return;
		}

		// check if the status table exists
		Path statusPath;
		try {
			statusPath = new Path(info.dsStatusTable);
		} catch (Exception ex) {	
			if ( logger.isDebug() )
				logger.debug("Status not loaded for " + resourcePath + " because status table " + info.dsStatusTable + " path is bad");
			// An unparsable table path throws, unlike the missing cases above, which return
			// quietly.
			throw new CacheException(ex);
		}

		Metadata meta = tcontext.getRepositoryConnection().getResource(statusPath, (short) 2);
		if ( meta == null ) {
			// this resource must not have had a refresh, treat it as unknown
			if ( logger.isDebug() )
				logger.debug("Status not loaded for " + resourcePath + " because status table " + info.dsStatusTable + " is missing");
			return;
		}

		if ( logger.isDebug() )
			logger.debug("Loading status for " + resourcePath);

		IdentityService identityService = IdentityService.Provider.getInstance();
		SecurityContext priorContext = null;
		try {
			// The identity context is switched for the status queries and restored in the finally
			// block, even when loading fails.
			priorContext = identityService.beginContext(-1973);

			// retry a previously failed async status update
			if (dbStatusUpdateFailure != null) {
				try {
					CacheSql.CacheMetadata.StatusSql.updateStatusTableEnd(tcontext.getSession(),
							info,
							dbStatusUpdateFailure.paramKey,
							dbStatusUpdateFailure.cacheKey,
							false,
							0L,
							dbStatusUpdateFailure.message,
							dbStatusUpdateFailure.statusCondition);
					if (logger.isDebug()) {
						logger.debug("Reconciled " + dbStatusUpdateFailure);
					}
					dbStatusUpdateFailure = null;
				} catch (Throwable t) {
					// log it and continue
					logger.warn("Failed to reconcile " + dbStatusUpdateFailure
							+ FormatPrimitives.LS + "Cause: " + FormatPrimitives.LS
							+ StackTraceUtil.getExceptionStackTrace(t));
				}
			}

			CacheSql.CacheMetadata.StatusSql.readCacheStatus(tcontext, info.dsStatusTable, this, allVariants, variant);
			statusLoadedSuccessfully();
			if ( logger.isDebug() )
				logger.debug("Cache status loaded for " + resourcePath);

		} catch (Throwable t) {
			// During shutdown the error is neither logged nor turned into a DOWN status, but the
			// exception is still thrown.
			if ( ! DefaultCacheManager.getInstance().isShutdown() ) {
				taskLogger.log("Error loading cache status", t);
				fatalGlobalError(t.getLocalizedMessage());
			}
			throw new CacheException(t);
		} finally {
			identityService.setContext(priorContext);
		}

		if ( resourceType == 3 ) {
		}
		return;
	}

	//Called when a DB response comes back with no rows for a refresh. We need to remove
	//the cache key for the CacheVariantStatus instance
	public synchronized void clearAllVariants() {
		for(CacheVariantStatus cvs: variants){
			cvs.setActiveCacheKey(null);
		}
	}

	/**
	 * Get a List of the cache keys in use or currently active.
	 * Includes inactive cache keys that are still in use.
	 */
	List<Integer> getActiveAndInUseCacheKeys() {
		List<Integer> ids = new ArrayList<Integer>();
		synchronized (this) {
			for(CacheVariantStatus cvs: variants){
				CacheKey cacheKey = cvs.getActiveCacheKey();
				if ( cacheKey != null )
					ids.add(cacheKey.cacheKey);
				cacheKey = cvs.getRefreshCacheKey();
				if ( cacheKey != null )
					ids.add(cacheKey.cacheKey);
				int cks = cvs.getProbeCacheKey();
				if ( cks > 0 )
					ids.add(cks);
				ids.addAll(cvs.getInUseCacheKeys());
			}
		}
		return ids;
	}

	/**
	 * Get the List of all the inactive cache keys that are no longer in use.
	 */
	List<Integer> getInactiveCacheKeys() {
		List<Integer> ids = new ArrayList<Integer>();
		synchronized (this) {
			for(CacheVariantStatus cvs: variants){
				ids.addAll(cvs.getInactiveCacheKeys());
			}
		}
		return ids;
	}

	/**
	 * Get a List of all the parameter keys that are active.
	 */
	public List<String> getActiveParamKeys() {
		List<String> paramKeys = new ArrayList<String>();
		synchronized (this) {
			for(CacheVariantStatus cvs: variants){
				CacheKey cacheKey = cvs.getActiveCacheKey();
				if ( cacheKey != null )
					paramKeys.add(cvs.getParameterKey());
			}
		}
		return paramKeys;
	}

	/**
	 * Compare a list of parameters keys to those that are active
	 * and return the list of active variants (if any) to clear.
	 */
	public List<CacheVariantStatus> getClearOnLoadVariants(final List paramKeys) {
		List<CacheVariantStatus> clearList = null;

		synchronized (this) {
			if ( resourceType == 2 && ! variants.isEmpty() ) {
				CacheVariantStatus cvs = variants.get(0);
				if ( cvs.getActiveCacheKey() != null ) {
					clearList = new ArrayList<CacheVariantStatus>();
					clearList.add(cvs);
				}
			} else {
				for(int i=0; paramKeys != null && i<paramKeys.size(); i++) {
					String paramKey = (String)paramKeys.get(i);
					CacheVariantStatus cvs = getVariant(paramKey, false, null);

					if ( cvs == null ||
							cvs.getActiveCacheKey() == null ) continue;

					if ( clearList == null )
						clearList = new ArrayList<CacheVariantStatus>();
					clearList.add(cvs);
				}
			}
		}
		return clearList;
	}

	/**
	 * Check the expire period of the cached resource and assemble the list of expired variants.
	 * @return the expired variants, or null if none.
	 */
	public List<CacheVariantStatus> checkExpired() {
		List<CacheVariantStatus> expired = null;
		synchronized (this) {
			for(CacheVariantStatus cvs: variants){
				if ( cvs.isExpired(expirePeriod) ) {
					if ( expired == null )
						expired = new ArrayList<CacheVariantStatus>();
					expired.add(cvs);
				}
			}
		}
		return expired;
	}

	/**
	 * Procedures and other resources with parameters can have as many cache variants as there
	 * are different parameter values. This function will find old variants that exceed the limit.
	 */
	public synchronized List<CacheVariantStatus> checkProcedureVariantLimit(final int limit) {
		if ( limit < 1 )
			throw new CacheException(1900009, limit, resourcePath);

		if ( variants.size() <= limit ) return null;

		// see how many active variants exist
		int count = 0;
		for(CacheVariantStatus cvs: variants){
			if ( cvs.getActiveCacheKey() != null || cvs.getRefreshCacheKey() != null )
				count++;
		}

		if ( count <= limit ) return null;

		List<CacheVariantStatus> oldVariants = null;
		for ( ; count > limit; count-- ) {

			// find oldest active variant not yet selected
			CacheVariantStatus oldest = null;
			for(CacheVariantStatus cvs: variants){
				if ( cvs.getActiveCacheKey() == null )
					continue;
				if ( oldVariants != null && oldVariants.contains(cvs) )
					continue;

				// A zero time on the current oldest disables that comparison. && binds tighter
				// than ||, so each time pair is checked as its own clause.
				if ( oldest == null )
					oldest = cvs;
				else if ( oldest.getLastAccessTime() != 0 &&
						cvs.getLastAccessTime() < oldest.getLastAccessTime() ||
						oldest.getLastSuccessLoadTime() != 0 &&
						cvs.getLastSuccessLoadTime() < oldest.getLastSuccessLoadTime() )
					oldest = cvs;
			}

			if ( oldest == null )
				break;

			if ( oldVariants == null )
				oldVariants = new ArrayList<CacheVariantStatus>();
			oldVariants.add(oldest);
		}

		return oldVariants;
	}


	// getters ----------------------------------------------------------------


	public int getResourceId() {
		return resourceId;
	}

	public short getResourceType() {
		return resourceType;
	}

	public int getUserId() {
		return this.ownerId;
	}

	public String getUserName() {
		return this.ownerName;
	}

	public short getType() {
		return resourceType;
	}

	public long getExpirePeriod() {
		return expirePeriod;
	}

	public String getClearRule() {
		return clearRule;
	}

	public int setMaxVariants() {
		return maxVariants;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * True if this is a procedure with inputs.
	 */
	public boolean isProcedureWithInputs() {
		return hasInputs;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public String getImpactMessage() {
		return impactMessage;
	}

	public String getStatusTable() {
		return dsStatusTable;
	}

	public boolean isAuto() {
		return isAuto;
	}

	public boolean isRefreshKeyGenInProgress() {
		return this.refreshKeyGenInProgress;
	}

	/**
	 * Each thread name is tagged with an increasing counter, so the order of sets and releases can
	 * be read from a debugger.
	 */
	public void setRefreshKeyGenInProgress(final boolean flag) {
		this.refreshKeyGenInProgress = flag;

		// DEBUG
		if ( logger.isDebug() ) {
			if ( flag )
				lastThreadToSetKeyGen = Thread.currentThread().getName() + ".t=" + logicalTime.getAndIncrement();
			else
				lastThreadToReleaseKeyGen = Thread.currentThread().getName() + ".t=" + logicalTime.getAndIncrement();
		}
	}

	public String getGlobalStatus() {
		return status;
	}

	public String getDataSourcePath() {
		return dsPath;
	}

	/**
	 * Get the "worst" status value (for view) of the variants, or kind of summarize the successful
	 * or failed load status of the variants. For procedure and uncached, the status of the single
	 * variant is directly returned.
	 * E.g. DOWN (most recent load failed). NOT LOADED if there are no variants.
	 */
	public String getStatus() {
		long time = 0;

		synchronized (this) {
			loadStatusIfNeeded();

			//	first check the global status, if it is set, return that.
			if ( ! status.equals("UNKNOWN") ) return status;

			String result;
			if ( variants.size() == 0 ) {
				result = "NOT LOADED";
			} else {
				result = "UNKNOWN";
			}

			for(CacheVariantStatus cvs: variants){
				if ( cvs.getLastFailedLoadTime() > time ) {
					time = cvs.getLastFailedLoadTime();
					result = cvs.getStatus();
				}

				if ( cvs.getLastSuccessLoadTime() > time ) {
					time = cvs.getLastSuccessLoadTime();
					result = cvs.getStatus();
				}

				// give unknown status value lowest precedence
				if ( result.equals("UNKNOWN") )
					result = cvs.getStatus();
			}

			return result;
		}
	}

	/**
	 * Get the message for the "worst" status value of the variants.
	 */
	public String getMessage() {
		// status is volatile, so the global check needs no lock. The message comes from the latest
		// failed load and is cleared to "" when a later successful load exists.
		if ( ! status.equals("UNKNOWN") ) return message;

		long time = 0;
		String result = "";
		synchronized (this) {
			for(CacheVariantStatus cvs: variants){
				if ( cvs.getLastFailedLoadTime() > time ) {
					time = cvs.getLastFailedLoadTime();
					result = cvs.getMessage();
					if ( result == null ) {
						result = "";
					}
				}

				if ( cvs.getLastSuccessLoadTime() > time ) {
					time = cvs.getLastSuccessLoadTime();
					result = "";
				}
			}
		}

		return result;
	}


	public long getStorageUsed() {
		// Returns -1 when no variant reports a size, else the sum of the non-negative sizes.
		// Example: -1, 10 and 5 give 15, and all -1 gives -1.
		long storage = -1l;
		synchronized (this) {
			for(CacheVariantStatus cvs: variants){
				final long variantStorage = cvs.getStorageUsed();
				if ( variantStorage >= 0l ) { //only add cache storage sizes for active variants
					if ( storage < 0l )
						storage = 0l;
					storage += variantStorage;
				}
			}
		}
		return storage;
	}

	public long getRefreshBytes() {
		// Returns -1 when no variant reports bytes, else the sum of the non-negative values.
		long refreshBytes = -1l;
		synchronized (this) {
			for(CacheVariantStatus cvs: variants){
				final long variantBytes = cvs.getRefreshBytes();
				if ( variantBytes >= 0l ) {
					if ( refreshBytes < 0l )
						refreshBytes = 0l;
					refreshBytes += variantBytes;
				}
			}
		}
		return refreshBytes;
	}

	/**
	 * Returns the refresh duration of the variant that has taken the longest to complete the
	 * last refresh (load) or -1 if not known.
	 */
	public long getRefreshDuration() {
		long duration = -1;
		synchronized (this) {
			for(CacheVariantStatus cvs: variants){
				long variantDuration = cvs.getRefreshDuration();
				if ( variantDuration > duration )
					duration = variantDuration;
			}
		}
		return duration;
	}

	public int getNumFailedLoad() {
		int count = 0;
		synchronized (this) {
			for(CacheVariantStatus cvs: variants) {
				count += cvs.getNumFailedLoad();
			}
		}
		return count;
	}

	public long getLastSuccessLoadTime() {
		long time = 0;
		synchronized (this) {
			for(CacheVariantStatus cvs: variants){
				if ( cvs.getLastSuccessLoadTime() > time )
					time = cvs.getLastSuccessLoadTime();
			}
		}
		return time;
	}

	public long getLastFailedLoadTime() {
		long time = 0;
		synchronized (this) {
			for(CacheVariantStatus cvs: variants){
				if ( cvs.getLastFailedLoadTime() > time )
					time = cvs.getLastFailedLoadTime();
			}
		}
		return time;
	}

	public long getLastAccessTime() {
		long time = 0;
		synchronized (this) {
			for(CacheVariantStatus cvs: variants){
				if ( cvs.getLastAccessTime() > time )
					time = cvs.getLastAccessTime();
			}
		}
		return time;
	}

	public boolean isRefreshing() {
		synchronized (this) {
			for(CacheVariantStatus cvs: variants){
				if ( cvs.isRefreshing() || cvs.isIncrementalRefresh() )
					return true;
			}
		}
		return false;
	}

	public boolean isAutoCheck() {
		return autoCheckCount > 0;
	}

	public void addAutoCheck() {
		synchronized (this) {
			autoCheckCount++;
		}
	}

	/**
	 * The count never goes below 0. notifyAll wakes threads waiting on this monitor.
	 */
	public void removeAutoCheck() {
		synchronized (this) {
			autoCheckCount--;
			if ( autoCheckCount < 0 ) autoCheckCount = 0;
		}
		synchronized (this) {
			this.notifyAll();
		}
	}

	/**
	 * The writer is counted before it waits. A clearer that arrives meanwhile sees the writer and
	 * defers. Interrupts are swallowed, and the loop only exits once no clearer is registered.
	 */
	public void addCacheWriter() {
		synchronized (WRITER_LOCK) {
			cacheWriteCount++;
			while ( cacheClearCount > 0 )
				try { WRITER_LOCK.wait(); } catch (InterruptedException ex) { }
		}
	}

	/**
	 * The last writer to leave runs any clear deferred by addCacheClearer, while still holding
	 * WRITER_LOCK.
	 */
	public void removeCacheWriter() {
		synchronized (WRITER_LOCK) {
			cacheWriteCount--;
			if ( cacheWriteCount <= 0 &&
					needsClear ) {
				needsClear = false;
				DefaultCacheManager.getInstance().cleanupCache(resourceId);
			}
			WRITER_LOCK.notifyAll();
		}
	}

	/**
	 * When writers are active, this records a deferred clear and returns false. Only a true result
	 * registers a clearer that removeCacheClearer must release.
	 */
	public boolean addCacheClearer() {
		synchronized (WRITER_LOCK) {
			if ( cacheWriteCount > 0 ) {
				needsClear = true;
				return false;
			}

			cacheClearCount++;
			return true;
		}
	}

	public void removeCacheClearer() {
		synchronized (WRITER_LOCK) {
			cacheClearCount--;
			WRITER_LOCK.notifyAll();
		}
	}

	/**
	 * This is a snapshot of the list taken under the lock; the variant objects themselves are
	 * shared.
	 */
	public List<CacheVariantStatus> getVariantsList() {
		List<CacheVariantStatus> copy = new ArrayList<CacheVariantStatus>();
		synchronized (this) {
			copy.addAll(variants);
		}
		return copy;
	}

	@Override
	public String toString() { // DEBUG
		synchronized (this) {
			StringBuilder sb = new StringBuilder();
			sb.append("Status: " + status + " message: " + message + " ");
			if ( variants != null )
				for ( int i = 0; i < variants.size(); i++ ) {
					sb.append("[");
					sb.append(variants.get(i));
					sb.append("]");
				}
			return sb.toString();
		}
	}

	/** Add or merge in the new variant into the cache. */
	void addVariant(CacheVariantStatus newCvs) {
		synchronized (this) {
			if ( resourceType == 3 ) {
				for (int i = 0; i < variants.size(); i++ ) {
					CacheVariantStatus cvs = variants.get(i);
					if ( (newCvs.getParameterKey() == cvs.getParameterKey() && newCvs.getParameterKey() == null) ||
							(newCvs.getParameterKey() != null && newCvs.getParameterKey().equals(cvs.getParameterKey())) ) {

						if ( newCvs.isNewerThan(cvs) ) {
							newCvs.merge(cvs);
							newCvs.lockSetTime();
							variants.set(i, newCvs);
						}
						return;
					}
				}
			} else {
				if ( variants.size() >= 1 ) { // should just replace
					if ( newCvs.isNewerThan(variants.get(0)) ) {
						newCvs.merge(variants.get(0));
						newCvs.lockSetTime();
						variants.set(0, newCvs);
					}
					return;
				}
			}
			variants.add(newCvs);
		}
	}

	/**
	 * For type 3, a match with an active cache key is preferred, then any match. A new variant is
	 * added only when create is set and nothing matched, and create requires serverId. Other types
	 * return the single variant whatever the key.
	 */
	CacheVariantStatus getVariant(final String parameterKey, final boolean create, final String serverId) {
		assert (create && serverId != null) || !create;
		CacheVariantStatus cvs = null;
		synchronized ( this ) {
			if ( resourceType != 3 ) {
				if ( variants.size() >= 1 ) {
					return variants.get(0);
				}
			} else {
				for (int i = 0; i < variants.size(); i++ ) {
					cvs = variants.get(i);
					if ( parameterKey == null ) {
						if ( cvs.getParameterKey() == null ) {
							/*
							 * If our CVS has a null parameter key, and it also has an active cache key, then
							 * return it immediately. If the CVS has a null parameter key, but does not have an
							 * active cache key, then continue looking elsewhere.
							 */
							if ( cvs.getActiveCacheKey() != null ) {
								return cvs;
							}
						}
					} else if ( parameterKey.equals(cvs.getParameterKey()) && cvs.getActiveCacheKey() != null ) {
						return cvs;
					}
				}
				// fall back to a matching variant without an active cache key
				for (int i = 0; i < variants.size(); i++ ) {
					cvs = variants.get(i);
					if ( parameterKey == null ) {
						if ( cvs.getParameterKey() == null ) {
							return cvs;
						}
					} else if ( parameterKey.equals(cvs.getParameterKey()) ) {
						return cvs;
					}
				}
				cvs = null;
			}

			if ( create ) {
				cvs = new CacheVariantStatus(parameterKey, this, serverId);
				variants.add(cvs);
			}
		}

		return cvs;
	}

	/**
	 * Compare the array of variants retrieved from the DB to what is in the cache
	 * status. Remove anything that is in the status that has been removed and
	 * needs to be removed.
	 *
	 * @param foundVariants		the variants retrieved from the DB for this resource
	 */
	public void deleteMissingVariants(final List foundVariants) {
		synchronized (this) {
			List<CacheVariantStatus> newList = new ArrayList<CacheVariantStatus>();
			for(CacheVariantStatus cvs: variants) {
				// is possible this is not in database or in use and we want to remove it.
				if ( ! foundVariants.contains(cvs.getParameterKey()) && 
						! cvs.isInUse() ) {

					if ( logger.isDebug() )
						logger.log("Skip missing cvs '" + resourcePath + "' param=" + cvs.getParameterKey() + " cvs:" + cvs);
					continue;
				}

				newList.add(cvs);
			}
			variants = newList;
		}
	}

	/**
	 * Precedence is disabled (both enabled and incremental false), then config error, then fatal
	 * error, then "UNKNOWN", which derives the status from the variants.
	 */
	private void setStatus(final boolean fatalError, final String errorMsg) {
		// check first if disabled 
		if ( ! enabled && ! incremental ) {
			status = "DISABLED";
			message = "Cache is disabled.";
		}
		else if ( impactMessage != null ) {
			status = "CONFIG ERROR";
			message = impactMessage;
		}
		else if ( fatalError ) {
			status = "DOWN";
			if ( errorMsg != null )
				message = errorMsg;
			else
				message = "";
		} else {
			status = "UNKNOWN";
			message = "";
		}

	}

	/**
	 * Starts a reload at most once per statusSyncMaxInterval seconds; for example, 30 gives 30000
	 * ms. lastLoadTime is set when the reload is started, so stale reads do not queue repeated
	 * loads.
	 */
	private synchronized void loadStatusIfNeeded() {
		long t = System.currentTimeMillis();
		if ( NewConfig.getInteger("/server/config/cache/statusSyncMaxInterval") * 1000 + lastLoadTime < t  ) {
			DefaultCacheManager.getInstance().initiateCacheStatusLoad(resourceId);
			lastLoadTime = t;
		}
	}

	// called after the status has been read (ie loadStatus)
	private synchronized void statusLoadedSuccessfully() {
		setStatus(false, null);
		lastLoadTime = System.currentTimeMillis();
	}

	/**
	 * After marking the status DOWN, this may also schedule a reload.
	 */
	private synchronized void fatalGlobalError(final String msg) {
		setStatus(true, msg);
		loadStatusIfNeeded();
	}



	/**
	 * Returns null unless the variant's status is "UP".
	 */
	String getIncrementalMaintenanceLevel(final String paramKey) {
		// get cache variant status
		CacheVariantStatus cacheVariantStatus = getVariant(paramKey, false, null);

		if ( cacheVariantStatus == null ||
				! "UP".equals(cacheVariantStatus.getStatus()) )
			return null;

		// get incremental level
		return cacheVariantStatus.getIncrementalMaintenanceLevel();
	}

	boolean setIncrementalMaintenanceLevel(final String incrementalMaintenanceLevel,
			final String paramKey) {

		// get cache variant status
		CacheVariantStatus cacheVariantStatus = getVariant(paramKey, false, null);

		if ( cacheVariantStatus == null )
			return false;

		cacheVariantStatus.setIncrementalMaintenanceLevel(incrementalMaintenanceLevel);
		return true;	
	}

	/**
	 * Only the first parameter key is checked.
	 */
	boolean hasIncrementalMaintenanceLevel(final List<String> paramKeys) {

		if ( paramKeys == null || paramKeys.isEmpty() )
			return getIncrementalMaintenanceLevel(null) != null;

		return getIncrementalMaintenanceLevel(paramKeys.get(0)) != null;
	}

	boolean setIncrementalRefresh(final boolean incremental, final String paramKey) {

		// get cache variant status
		CacheVariantStatus cacheVariantStatus = getVariant(paramKey, false, null);

		if ( cacheVariantStatus == null )
			return false;

		cacheVariantStatus.setIncrementalRefresh(incremental);
		return true;
	}

	boolean isIncrementalRefresh(final String paramKey) {

		CacheVariantStatus cacheVariantStatus = getVariant(paramKey, false, null);

		if ( cacheVariantStatus == null )
			return false;

		if ( cacheVariantStatus.getActiveCacheKey() == null ) 
			return false; // no active key so not incremental refresh 

		return cacheVariantStatus.isIncrementalRefresh();
	}

	// async update of cache status db table failure
	static class DBStatusUpdateFailure {

		final String paramKey;		
		final int  cacheKey;
		final String message;
		final String statusCondition;

		DBStatusUpdateFailure(final String paramKey,
				final int  cacheKey,
				final String message,
				final String statusCondition) {
			this.paramKey = paramKey;
			this.cacheKey = cacheKey;
			this.message  = message;
			this.statusCondition = statusCondition;
		}

		// for logging
		public String toString() {
			return "DB status update failure: " + FormatPrimitives.LS + FormatPrimitives.TABS[1] + "paramKey = " + paramKey + FormatPrimitives.LS
					+ FormatPrimitives.TABS[1] + "cacheKey = " + cacheKey + FormatPrimitives.LS
					+ FormatPrimitives.TABS[1] + "message  = " + message + FormatPrimitives.LS
					+ FormatPrimitives.TABS[1] + "statusCondition  = " + statusCondition;
		}

	} // end of class

} // end of class
