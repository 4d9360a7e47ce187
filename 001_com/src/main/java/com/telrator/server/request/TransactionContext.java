/*
 * Tracks one server transaction for a session: its running requests, the work units to commit or
 * roll back, data source connections, cached procedure results, cache keys, introspected data
 * sources and tasks, data-ship temp tables and a print and trace pipe. The state moves from ACTIVE
 * to CLOSING under the object monitor, then to COMMITTED, ROLLED_BACK or ABORTED. Commit and
 * rollback first release shared resources in a fixed order and then drive the work units. Commit
 * runs them in order; on a failure it rolls back the later units and compensates the earlier ones
 * through a new auto-commit helper context. Rollback calls every unit's rollback in a helper
 * context of its own.
 */
package com.telrator.server.request;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesTask;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.memory.MemoryResourceInfo;
import com.telrator.common.repository.Path;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursorWrapper;
import com.telrator.data.Value;
import com.telrator.data.ValueComparator;
import com.telrator.data.ValueFactory;
import com.telrator.data.internal.RecordDataTypeImpl;
import com.telrator.data.internal.TableValue;
import com.telrator.server.api.core.execute.RequestResult;
import com.telrator.server.cache.CacheKey;
import com.telrator.server.cache.CacheKeyRecord;
import com.telrator.server.cache.CacheManager;
import com.telrator.server.cache.CacheResourceParamPair;
import com.telrator.server.cursors.PipeCursor;
import com.telrator.server.cursors.ResettableCursor;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.qe.QueryEngine;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.physical.dataship.TempTableInfo;
import com.telrator.server.qe.util.Util;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.services.event.ServerEvents;
import com.telrator.server.session.Session;
import com.telrator.xml.dom.DomUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;

public class TransactionContext   {
	/**
	 * Transaction modes. setMode rejects any other value, but the constructors store the mode
	 * without checking it.
	 */
	public static final int TXN_MODE_AUTO_COMMIT = 1;
	public static final int TXN_MODE_AUTO_ROLLBACK = 2;
	public static final int TXN_MODE_EXPLICIT_COMMIT = 3;

	public static final String COMMIT_CID = "COMMIT_CID";

	private static Logger logger = Logger.getLogger(TransactionContext.class);

	/**
	 * Lifecycle states. CLOSING is set under the monitor before any close work starts, so a second
	 * commit or rollback sees a non-active state. getStateString reports ABORTED as TERMINATED.
	 */
	private static final int TXN_STATE_ACTIVE = 1;
	private static final int TXN_STATE_CLOSING = 2;
	private static final int TXN_STATE_ABORTED = 3;
	private static final int TXN_STATE_COMMITTED = 4;
	private static final int TXN_STATE_ROLLED_BACK = 5;

	private static final int WORK_UNIT_MEM_SIZE = 256;

	/**
	 * Supplied by the caller, or drawn from TransactionLogger when the constructor receives -1.
	 */
	private final long transId;
	private int flags; // transaction flags (logging, commit and compensation behaviour)


	/**
	 * Changed to CLOSING inside synchronized blocks. The final COMMITTED, ROLLED_BACK or ABORTED
	 * value is written in finally blocks after the close work has run.
	 */
	private int state;

	private final ModuleManager moduleManager;
	private final Session session;

	// active requests
	private final ArrayList<Request> requests = new ArrayList<Request>();
	private int mode;
	private final long startTime;
	/**
	 * Set only when a commit or rollback runs work units and succeeds. It stays 0 when there are
	 * no work units or when a failure is thrown.
	 */
	private long endTime;
	/**
	 * Counts every request ever added, while requests holds only those not yet removed by
	 * closeRequest.
	 */
	private int totalRequests;


	// repository connection resources
	private final RepositoryConnection repoConn;
	/**
	 * When true, the commit and rollback paths close repoConn. Otherwise the connection is left
	 * open for its other holder.
	 */
	private final boolean isRepositoryConnectionOwner;

	/**
	 * Data source connections keyed by data source id. They are guarded by the map's own monitor
	 * rather than the transaction's.
	 */
	private final HashMap<Integer, DataSourceConnection> connectionMap = new HashMap<Integer, DataSourceConnection>();

	// work units (used for commit/rollback)
	private final ArrayList<TransactionWorkUnit> workUnits = new ArrayList<TransactionWorkUnit>();
	/**
	 * Maps each work unit to its logger id. addWorkUnit looks a unit up here first, so a unit
	 * already present is not appended to workUnits a second time.
	 */
	private final HashMap<TransactionWorkUnit, Long> workUnitIds = new HashMap<TransactionWorkUnit, Long>();

	// Transaction memory tracking.
	private final MemoryResourceInfo transactionMemory = new MemoryResourceInfo();

	// events
	private long eventId;

	/**
	 * Created by setData on first use and set back to null when its last entry is removed.
	 */
	private Map<String, Object> dataMap;

	// The ResultEntry and ResultTracker classes are defined below
	/**
	 * Stored Results map for in arg->outvals/cursor lookup.
	 */
	private volatile HashMap<ResultEntry, ResultTracker> resultsMap;

	/**
	 * Map of paths to introspected data sources.
	 */
	private ConcurrentHashMap<Path, DataSource> oldIntrospectMap;

	/**
	 * Introspection tasks tracked by this transaction. On commit the transaction
	 * waits for them to finish; on rollback it cancels them and then waits.
	 */
	private HashSet<IntrospectResourcesTask> introspectResourcesTasks;

	/**
	 * Starts at 0, so getNextMatchingId returns 0, 1, 2 and so on, atomically.
	 */
	private final AtomicInteger nextMatchingId = new AtomicInteger(0);

	private boolean nullUnauthorizedColumns;

	/**
	 * Stores cache keys if created during the use of this transaction.
	 */
	private volatile ConcurrentHashMap<CacheResourceParamPair, CacheKeyRecord> cacheKeyMap;
	/**
	 * Stores the lock objects per resource/parameter pair for cache variants.
	 */
	private volatile ConcurrentHashMap<CacheResourceParamPair, CacheResourceParamPair> cacheVariantLockMap;

	/**
	 * Per-transaction copy of the environment, initialised from the session. It is copied back
	 * into the session's environment only when a commit succeeds.
	 */
	private RequestEnvironment requestEnvironment = new RequestEnvironment();

	/**
	 * RequestResult objects keyed by id. internalCommit closes all of them before it force-closes
	 * requests.
	 */
	private final Map<String, RequestResult> requestResults = new ConcurrentHashMap<String, RequestResult>();

	/**
	 * Pipe that carries print and trace text. The helper contexts built during commit and rollback
	 * are handed this same cursor.
	 */
	private PipeCursor printPipeCursor;
	/**
	 * One-column row buffer that is reused for every insert into the pipe.
	 */
	private Value[] printPipeCursorValues;
	private boolean tracingOn;

	/**
	 * Records where the transaction was first closed. It is captured only when info logging is on,
	 * so that a commit after close can log both stack traces.
	 */
	private Exception closeStack;

	private boolean debug;

	/**
	 * Each queued collection holds temp tables that deleteDataShipTables drops at the start of
	 * commit and of rollback.
	 */
	private volatile ConcurrentLinkedQueue<Collection<TempTableInfo>> dataShipTables;


	/**
	 * Opens a read-only repository connection and passes -1 as the id, which makes the full
	 * constructor allocate a new id and log the transaction's start.
	 */
	TransactionContext(Session session, int mode, int flags) {
		this(session, mode, flags, -1L, RepositoryManager.Provider.getInstance().getReadOnlyConnection());
	}

	/**
	 * Reuses the given id. Passing -1 still allocates a new one.
	 */
	TransactionContext(Session session, int mode, int flags, long transId) {
		this(session, mode, flags, transId, RepositoryManager.Provider.getInstance().getReadOnlyConnection());
	}

	/**
	 * The transaction becomes the owner of the supplied connection and closes it when it ends.
	 */
	TransactionContext(Session session, int mode, int flags, long transId, RepositoryConnection repoConn) {
		this(session, mode, flags, transId, repoConn, true);
	}

	/**
	 * Checks the connection and the session first, so a null argument fails before any id is
	 * allocated or any event is logged.
	 */
	TransactionContext(Session session, int mode, int flags, long transId, RepositoryConnection repoConn,
			boolean isRepositoryConnectionOwner) {

		if (repoConn == null) {
			throw new NullPointerException("repoConn may not be null");
		}
		if (session == null) {
			throw new NullPointerException("session may not be null");
		}

		this.session = session;

		this.moduleManager = repoConn.getModuleManager();

		this.mode = mode;
		this.flags = flags;

		state = TXN_STATE_ACTIVE;



		// repository connection
		this.repoConn = repoConn;
		this.isRepositoryConnectionOwner = isRepositoryConnectionOwner;

		// start time
		this.startTime = System.currentTimeMillis();

		// transaction id
		if (transId == -1L) {
			// -1 means no id was given, so a new id is drawn and TransactionLogger records the
			// start. A supplied id is used as is, without a begin entry.
			this.transId = TransactionLogger.nextTransId();
			TransactionLogger.beginTransaction(this);
		} else {
			this.transId = transId;
		}

		// Every later ServerEvents call receives the current eventId and replaces it with the
		// value it returns.
		this.eventId = ServerEvents.logTransactionStart(this.transId, session.getId());

		// Txns do their own copies of the RequestEnvironment
		this.requestEnvironment.initialize(session.getCaseSensitive(), session.getIgnoreTrailingSpaces());
		// Only the user values come from the session's environment. Case sensitivity and
		// trailing-space handling come from the session's own settings.
		this.requestEnvironment.copyUserValuesFrom(session.getRequestEnvironment());

		this.repoConn.setSession(session);
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public ModuleManager getModuleManager() {
		return moduleManager;
	}

	public Session getSession() {
		return session;
	}

	public static String getModeString(int mode) {
		switch (mode) {
		case TXN_MODE_AUTO_COMMIT:
			return "auto commit";
		case TXN_MODE_AUTO_ROLLBACK:
			return "auto rollback";
		case TXN_MODE_EXPLICIT_COMMIT:
			return "explicit commit";
		}
		return "unknown";
	}

	public String getModeSysTableString() {
		switch (mode) {
		case TXN_MODE_AUTO_COMMIT:
			return "AUTO";
		case TXN_MODE_AUTO_ROLLBACK:
			return "AUTO_ROLLBACK";
		case TXN_MODE_EXPLICIT_COMMIT:
			return "EXPLICIT";
		}
		return "UNKNOWN";
	}

	/**
	 * Any state outside the constants gives UNKNOWN.
	 */
	public String getStateString() {
		switch (state) {
		case TXN_STATE_ACTIVE:
			return "ACTIVE";
		case TXN_STATE_CLOSING:
			return "CLOSING";
		case TXN_STATE_ABORTED:
			return "TERMINATED";
		case TXN_STATE_COMMITTED:
			return "COMMITTED";
		case TXN_STATE_ROLLED_BACK:
			return "ROLLED_BACK";
		}
		return "UNKNOWN";
	}

	public int getNumActiveRequests() {
		synchronized (this) {
			return requests.size();
		}
	}

	public int getNumRequests() {
		return totalRequests;
	}

	/**
	 * Rejects a new request as soon as the transaction leaves ACTIVE, including while it is
	 * CLOSING. The error text carries the state and the request id.
	 */
	public void addRequest(Request request) {
		synchronized (this) {
			if (state != TXN_STATE_ACTIVE) {
				throw new IllegalStateException("Transaction already closed. " + getDebugMsg(request));
			}
			requests.add(request);

			totalRequests++;
		}
	}

	/**
	 * A request that is not in the list is ignored. A listed one can still be removed while
	 * CLOSING, so requests can detach during commit or rollback. After a final state is reached,
	 * this throws.
	 */
	public void closeRequest(Request request) {
		synchronized (this) {
			int indexOf = requests.indexOf(request);
			if (indexOf < 0)
				return;
			
			if (state != TXN_STATE_ACTIVE && state != TXN_STATE_CLOSING) {
				throw new IllegalStateException("Transaction already closed." + getDebugMsg(request));
			}
			requests.remove(indexOf);
		}
	}

	private String getDebugMsg(Request request) {
		return new StringBuffer(" TxState=").append(getStateString()).append(" RequestId=").append(
				request.getRequestId()).toString();
	}

	/**
	 * Gets the transaction mode
	 *
	 * @return The transaction mode.
	 */
	public int getMode() {
		return mode;
	}

	public void setMode(int newMode) {
		switch (newMode) {
		case TXN_MODE_AUTO_COMMIT:
		case TXN_MODE_AUTO_ROLLBACK:
		case TXN_MODE_EXPLICIT_COMMIT:
			this.mode = newMode;
			break;
		default:
			throw new IllegalArgumentException("Invalid transaction mode: " + newMode);
		}
	}

	/**
	 * Gets if logging is enabled.
	 *
	 * @return Whether logging is enabled.
	 */
	public boolean isLoggingEnabled() {
		// True if bit 0x20 or bit 0x40 of flags is set. For example, flags 0x40 gives true, and
		// the helper contexts' flags of 10 give false.
		return (((flags & 0x20) != 0) ||
				((flags & 0x40) != 0));
	}

	/**
	 * The configured value is in kilobytes, so a setting of 4 yields 4096 bytes.
	 */
	public int getLoggingMaxParamBytes() {
		return (NewConfig.getInteger("/server/config/transactions/maxParameterSizeLogged") * 1024);
	}

	public int getLoggingMaxTotalBytes() {
		return (NewConfig.getInteger("/server/config/transactions/maxTotalSizeLogged") * 1024);
	}

	public long getId() {
		return transId;
	}

	/**
	 * True for CLOSING as well as for every final state. addWorkUnit and the cached procedure path
	 * therefore refuse work as soon as closing begins.
	 */
	public boolean isFinished() {
		switch (state) {
		case TXN_STATE_ACTIVE:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Only an ACTIVE transaction can commit. Otherwise it throws, after logging both stack traces
	 * when info logging is on, or just the error unless the request manager is shutting down. The
	 * state check and the switch to CLOSING happen under the monitor; internalCommit runs outside
	 * it.
	 */
	public void commit() {
		synchronized (this) {
			switch (state) {
			case TXN_STATE_ACTIVE:
				break;
			default:
				final IllegalStateException e = new IllegalStateException("Transaction already closed: " + getTxLogInfo());

				// Log stack trace for initial close only if info trace is enabled.
				if (logger.isInfo()) {
					logger.info("Transaction commit after close.  2 stack traces follow");
					logger.info(closeStack);
					logger.info(e);
				}
				else {
					final RequestManager manager = RequestManager.Provider.getInstance();
					if (!manager.isShutdown())
					    logger.log(e);
				}

				throw e;
			}
			if (logger.isInfo()) {
				closeStack = new IllegalStateException("commit: " + getTxLogInfo());
			}
			state = TXN_STATE_CLOSING;
		}

		try {
			internalCommit();
		} finally {
			// Set in a finally block, so a commit that throws also ends in COMMITTED instead of
			// returning to ACTIVE.
			state = TXN_STATE_COMMITTED;
		}
	}

	private StringBuffer getTxLogInfo() {
		return new StringBuffer("ID=").append(transId).append(",state=").append(getStateString()).append(',').append(
				Thread.currentThread().getName());
	}

	/**
	 * Works like commit, but returns quietly when the transaction is not ACTIVE.
	 */
	public void commitIfNotClosed() {
		synchronized (this) {
			// if not the active state, then don't commit
			switch (state) {
			case TXN_STATE_ACTIVE:
				break;
			default:
				return;
			}
			if (logger.isInfo()) {
				closeStack = new IllegalStateException("commitIfNotClosed: " + getTxLogInfo());
			}
			state = TXN_STATE_CLOSING;
		}

		try {
			internalCommit();
		} finally {
			state = TXN_STATE_COMMITTED;
		}
	}

	/**
	 * Cleanup runs in a fixed order: temp tables, cached procedure results, request results and
	 * open requests, cache keys, introspection tasks and connections, then removal from
	 * TransactionManager. Only after that are the work units committed. With no work units, the
	 * commit finishes at once. Otherwise each unit commits in insertion order, and a failure
	 * triggers rollback of the later units, compensation of the earlier ones and a
	 * CompositeRuntimeException.
	 */
	private void internalCommit() {

		// First of all, delete any of the tables that may be listed as a datashipapped location.
		deleteDataShipTables();

		// Cached table needs to be dropped on Txn Commit.
		// Note that either the commit or rollback path will release memory and drop any cached-results requests.

		if (this.resultsMap != null) {
			// tracker.close(true) closes each cached underlying request with SUCCESS status. The
			// transaction memory is released in finally, even if a close throws.
			try {
				synchronized (this.resultsMap) {
					for (final ResultTracker tracker : this.resultsMap.values()) {
						tracker.close(true);
					}
					this.resultsMap.clear();
				}
			} catch (final RuntimeException e) {
				logger.warn("Close of result in Txn Commit failed, error message: " + toString(), e);
				throw e;
			} finally {
				this.transactionMemory.releaseAllMemory();
			}
		}

		// force close requests
		final ArrayList<Request> r = new ArrayList<Request>();
		// The loops below run over copies taken under the monitor, because requests may be removed
		// from the live list while they are being closed.
		final List<RequestResult> rrs = new ArrayList<RequestResult>();

		synchronized (this) {
			r.addAll(requests);
			rrs.addAll(requestResults.values());
		}

		for (final RequestResult rr : rrs) {
			rr.close();
		}

		// Waits for each open request to finish before forcing it closed.
		closeAllRequests(r, "internalCommit");

		// Releases every cache key recorded by addCacheKey through the CacheManager.
		if (cacheKeyMap != null) {
			final CacheManager cacheManager = CacheManager.Provider.getInstance();
			cacheManager.releaseCacheKeys(getKeyRecordsToRelease());
		}


		synchronized (this) {
			// On commit, every tracked introspection task is allowed to run to completion.
			// Rollback cancels the tasks first.
			if (introspectResourcesTasks != null) {
				for (final IntrospectResourcesTask introspectResourcesTask : introspectResourcesTasks) {
					introspectResourcesTask.waitUntilCompleted();
				}
			}
		}

		synchronized (this) {
			if (oldIntrospectMap != null) {
				// Each introspected data source's own repository connection is closed with false,
				// and a failure is logged, not thrown. A data source that holds this transaction's
				// own connection is logged, because closing it here closes repoConn as well.
				for (final DataSource dataSource : oldIntrospectMap.values()) {
					final RepositoryConnection dsRepoConn = dataSource.getRepositoryConnection();
					if (dsRepoConn == repoConn) {
						logger.log("Data source incorrectly using transaction repository connection for introspection.");
					}
					try {
						dsRepoConn.close(false);
					} catch (final RepositoryException e) {
						logger.log(e);
					}
				}
			}
		}

		// remove transaction
		TransactionManager.removeTransaction(this);

		// if no work units, just succeed and exit
		if (workUnits.size() == 0) {
			// No work units: the logger entries are cleared, the environment is copied back to the
			// session, and an owned connection is closed only if it is still open.
			TransactionLogger.clearTransactionEntries(this);

			session.getRequestEnvironment().copyFrom((requestEnvironment));

			if (logger.isDebug()) {
				logger.debug("Transaction committed: " + transId);
			}

			if (isRepositoryConnectionOwner && !repoConn.isClosed()) {
				repoConn.close(true);
			}

			eventId = ServerEvents.logTransactionCommit(eventId, transId, session.getId());

			return;
		}

		// run through work units
		Throwable commitException = null;
		// Declared outside the loop. Afterwards, i equal to workUnits.size() means the loop ran to
		// the end; any other value is the index of the failed unit.
		int i;
		TransactionWorkUnit workUnit;
		long workUnitId;

		TransactionLogger.beginCommit(this);

		for (i = 0; i < workUnits.size(); ++i) {
			workUnit = workUnits.get(i);
			workUnitId = workUnitIds.get(workUnit);

			// Serializable units are handed to the logger; any other unit is logged with null.
			TransactionLogger.beginWorkUnitCommit(this, workUnitId,
						(workUnit instanceof Serializable) ? (Serializable)workUnit : null);

			try {
				workUnit.commit(this);
				TransactionLogger.endWorkUnitCommit(this, workUnitId);
			} catch (final Throwable t) {
				// record the failure; stop here unless flag 2 asks to go on with the other work units
				commitException = t;
				TransactionLogger.workUnitCommitFailure(this, workUnitId, t);

				// With bit 2 set, the loop runs on to the end, so i equals workUnits.size() and
				// the else branch below treats the commit as successful.
				if ((flags & 2) == 0) {
					break;
				}
			}
		}

		// Example: with three work units and flags 0, if unit 1 throws, the loop breaks with i =
		// 1. Unit 2 is then rolled back, unit 0 is compensated if it can be, and unit 1 gets
		// neither.
		if (i < workUnits.size()) {
			// record transaction failure
			TransactionManager.incrNumFailedCommitTransactions();

			log("Exception during commit, aborting transaction " + transId, commitException);

			// store the work unit that actually blew
			workUnit = workUnits.get(i);
			workUnitId = workUnitIds.get(workUnit);

			// Add to the log that we are in doubt
			TransactionLogger.workUnitCommitInDoubt(this, workUnitId);

			// create a rollback and compensate TransactionContext
			final TransactionContext rollbackAndCompensateContext = new TransactionContext(session,
					TXN_MODE_AUTO_COMMIT,
					10);

			rollbackAndCompensateContext.setDebug(isDebug());
			rollbackAndCompensateContext.setPrintPipeCursor(printPipeCursor);
			rollbackAndCompensateContext.setRequestEnvironment(requestEnvironment);
			rollbackAndCompensateContext.setTracingOn(tracingOn);

			// rollback work units after the blow up (note that the blower never gets rolled back)
			for (int j = i + 1; j < workUnits.size(); ++j) {
				workUnit = workUnits.get(j);
				workUnitId = workUnitIds.get(workUnit);

				TransactionLogger.beginWorkUnitRollback(this, workUnitId);
				try {
					workUnit.rollback(rollbackAndCompensateContext);
					TransactionLogger.endWorkUnitRollback(this, workUnitId);
				} catch (final Throwable t) {
					TransactionLogger.workUnitRollbackFailure(this, workUnitId, t);
					log("Rollback exception for work unit '" + workUnitId + "' in transaction '" + transId + "'", t);
				}
			}

			// flag 8 disables the compensation step
			// compensate work units before the blow up (note that the blower never gets compensated)
			if ((flags & 8) == 0) {

				// The earlier units already committed, so they are compensated newest first, and
				// only when canCompensate allows it. Each failure is logged and the loop goes on.
				for (int j = i - 1; j >= 0; --j) {
					workUnit = workUnits.get(j);
					workUnitId = workUnitIds.get(workUnit);

					if (workUnit.canCompensate(this)) {
						TransactionLogger.beginWorkUnitCompensate(this, workUnitId);
						try {
							workUnit.compensate(rollbackAndCompensateContext);
							TransactionLogger.endWorkUnitCompensate(this, workUnitId);
						} catch (final Throwable t) {
							TransactionLogger.workUnitCompensateFailure(this, workUnitId, t);
							log("Compensate exception for work unit '" + workUnitId + "' in transaction '" + transId
									+ "'", t);
						}
					}
				}
			}

			// commit the rollback and compensate TransactionContext
			try {
				// A failure while committing the helper context is only logged, so the exception
				// thrown below is still the work unit's failure.
				rollbackAndCompensateContext.commit();

				eventId = ServerEvents.logTransactionCompensate(eventId, transId, "N/A", session.getId());

			} catch (final Throwable t) {
				log("Exception committing rollback and compensate transaction", t);
			}

			if (isRepositoryConnectionOwner) {
				repoConn.close(true);
			}
			// Record that the commit was not successful.
			TransactionLogger.failCommit(this);

			// Wraps the failing unit's exception with code 1920010. endCommit and endTime are
			// skipped on this path.
			throw new CompositeRuntimeException("txn", commitException, 1920010);
		} else {
			if (logger.isDebug()) {
				logger.debug("Transaction committed: " + transId);
			}

			if (isRepositoryConnectionOwner) {
				repoConn.close(true);
			}

			session.getRequestEnvironment().copyFrom((requestEnvironment));
		}

		// Reached only after every work unit committed, or after the loop ran past failures with
		// flag bit 2.
		TransactionLogger.endCommit(this);
		endTime = System.currentTimeMillis();

		eventId = ServerEvents.logTransactionCommit(eventId, transId, session.getId());
	}

	/**
	 * Each request that is still open gets up to five 300 ms polls, about 1.5 seconds, and is then
	 * closed with TERMINATED status. An interrupt ends the wait for that request at once, and it
	 * is terminated as well. During shutdown, the warning drops to debug level.
	 */
	private void closeAllRequests(List<Request> r, String msg) {
		// Wait for each request within the transaction to be closed, before closing the repository connection.
		// If a request is still not closed after 1.5 secs, log a warning and hard close it.

		for (Request r1 : r) {
			 if(!r1.isClosed()) {
				  boolean isOK = false;

				  for(int j = 0; j < 5; ++j) {
    				try {
    					if (logger.isDebug()) {
    						logger.debug("not closed j=" + j + " " + Util.getHashThreadStamp(this) +
    								     " type=" + r1.getClass().getName() + getDebugMsg(r1));
    					}

    					Thread.sleep(300);

    				} catch (final InterruptedException e) {
    					break;
    				}

     				if (r1.isClosed()) {
     					isOK = true;
    					break;
    				}
				   }

				   if (!isOK) {
					  final StringBuilder buf = new StringBuilder();
					  buf.append("Request is not closed(").append(msg).append(". State=").append(getStateString()).append(").  Terminating the request:\n");
					  buf.append(r1);
					  if(r1.getSourceCode()!=null){
						buf.append("\nSource code is : \n ");
						buf.append(r1.getSourceCode());
					   }

					  // Walks the parent links up to the root and appends each ancestor's source
					  // code where it has one.
					  for (Request parentRequest = r1.getParentRequest(); parentRequest!=null; parentRequest = parentRequest.getParentRequest()) {
    					  if(parentRequest.getSourceCode()!=null){
    						buf.append("\nParent request Source code is : \n ");
    						buf.append(parentRequest.getSourceCode());
    					  }
					  }

					  final RequestManager manager = RequestManager.Provider.getInstance();
					  if (!manager.isShutdown())
					      logger.warn(buf.toString());
					  else
					      logger.debug(buf.toString());

					  r1.close(Request.REQUEST_STATUS_TERMINATED);
				  }
			 }
		}
	}

	/**
	 * Throws if the transaction is already closed, except that an aborted transaction is quietly
	 * relabelled ROLLED_BACK.
	 */
	public void rollback() {
		rollbackInternal(true);
	}

	/**
	 * Rolls back the transaction without throwing if it is already closed.
	 */
	public void abort() {
		// Ends in ABORTED rather than ROLLED_BACK, so a later rollback call relabels it instead of
		// throwing.
		rollbackInternal(false);
	}

	/**
	 * Returns quietly when the transaction is not ACTIVE. rollbackInternal checks the state again,
	 * so a close that gets in between the two checks makes this throw.
	 */
	public void rollbackIfNotClosed() {
		synchronized (this) {
			// if not the active state, then don't roll back
			switch (state) {
			case TXN_STATE_ACTIVE:
				break;
			default:
				return;
			}
		}

		rollbackInternal(true);
	}

	/**
	 * @param notifyExceptionOnError whether to throw if the transaction is already closed
	 */
	private void rollbackInternal(boolean notifyExceptionOnError) {
		synchronized (this) {
			switch (state) {
			case TXN_STATE_ACTIVE:
				break;
			// The work was already done by abort. rollback only relabels the state as ROLLED_BACK;
			// abort returns without change.
			case TXN_STATE_ABORTED:
				if (notifyExceptionOnError)
					state = TXN_STATE_ROLLED_BACK;
				return;
			default:
				if (notifyExceptionOnError) {
					final IllegalStateException e = new IllegalStateException("Transaction already closed: "
							+ getTxLogInfo());
					logger.log("Transaction rollback after close", e);
					throw e;
				} else // do nothing
					return;
			}
			if (logger.isInfo())
				closeStack = new IllegalStateException("rollbackInternal" + getTxLogInfo());

			state = TXN_STATE_CLOSING;
		}

		try {
			// delete any tables that may be listed as a datashipped location
			deleteDataShipTables();

			// close all result sets

			if (this.resultsMap != null) {
				synchronized (this.resultsMap) {
					try {
						for (final ResultTracker tracker : this.resultsMap.values()) {
							// close(false) closes each cached underlying request with TERMINATED
							// status.
							tracker.close(false);
						}
						this.resultsMap.clear();
					} catch (final RuntimeException e) {
						logger.warn("Close of result in Txn Commit failed, error message: " + toString(), e);
						throw e;
					} finally {
						this.transactionMemory.releaseAllMemory();
					}
				}
			}

			// force close requests
			final ArrayList<Request> r = new ArrayList<Request>();
			synchronized (this) {
				r.addAll(requests);
			}
			closeAllRequests(r, "rollbackInternal");

			if (cacheKeyMap != null) {
				final CacheManager cacheManager = CacheManager.Provider.getInstance();
				cacheManager.releaseCacheKeys(getKeyRecordsToRelease());
			}

			synchronized (this) {
				if (introspectResourcesTasks != null) {
					for (final IntrospectResourcesTask introspectResourcesTask : introspectResourcesTasks) {
						// Every task is cancelled before any of them is waited on, so waiting on
						// one does not hold up cancelling the others.
						introspectResourcesTask.cancel(false);
					}
					for (final IntrospectResourcesTask introspectResourcesTask : introspectResourcesTasks) {
						introspectResourcesTask.waitUntilCompleted();
					}
				}
			}

			synchronized (this) {
				if (oldIntrospectMap != null) {
					for (final DataSource dataSource : oldIntrospectMap.values()) {
						final RepositoryConnection dsRepoConn = dataSource.getRepositoryConnection();
						if (dsRepoConn == repoConn) {
							logger.log("Data source incorrectly using transaction repository connection for introspection.");
						}
						try {
							dsRepoConn.close(false);
						} catch (final RepositoryException e) {
							logger.log(e);
						}
					}
				}
			}

			// remove transaction
			TransactionManager.removeTransaction(this);

			// count the rolled back transaction
			TransactionManager.incrNumRolledBackTransactions();

			// if no work units, just succeed and exit
			if (workUnits.size() == 0) {
				// No work units: the logger entries are cleared and an owned, still-open
				// connection is closed. endTime stays unset.
				TransactionLogger.clearTransactionEntries(this);
				if (logger.isDebug())
					logger.debug("Transaction rolled back: " + transId + " (no work units)");

				if (isRepositoryConnectionOwner) {
					if (!repoConn.isClosed()) {
						repoConn.close(false);
					}
				}
				eventId = ServerEvents.logTransactionRollBack(eventId, transId, session.getId());
				return;
			}


			// Call all the rollback methods of the work units that can be rolled back.
			Throwable rollbackException = null;
			TransactionWorkUnit workUnit;   // The work unit to roll back.
			long workUnitId;         // The id concocted for the work unit.

			// Same helper set-up as in commit: flags 10, auto commit, and the shared pipe,
			// environment, debug and tracing settings.
			final TransactionContext rollbackContext = new TransactionContext(session,
					TXN_MODE_AUTO_COMMIT,
					10);

			rollbackContext.setDebug(isDebug());
			rollbackContext.setPrintPipeCursor(printPipeCursor);
			rollbackContext.setRequestEnvironment(requestEnvironment);
			rollbackContext.setTracingOn(tracingOn);

			TransactionLogger.beginRollback(this);

			for (final Iterator<TransactionWorkUnit> it = workUnits.iterator(); it.hasNext();) {
				workUnit = it.next();
				workUnitId = workUnitIds.get(workUnit);

				TransactionLogger.beginWorkUnitRollback(this, workUnitId);

				try {
					if (logger.isDebug()) {
						logger.debug("Rolling back work unit: " + workUnit.getClass());
					}

					workUnit.rollback(rollbackContext);

					// Update the log
					TransactionLogger.endWorkUnitRollback(this, workUnitId);

				} catch (final Throwable t) {
					// Only the first failure is kept for rethrowing. Later failures are logged and
					// recorded, but not thrown.
					if (rollbackException == null) {
						rollbackException = t;
					}
					TransactionLogger.workUnitRollbackFailure(this, workUnitId, t);
					log("Rollback exception for transaction " + transId, t);
				}
			}

			try {
				// A failure while committing the helper context is logged, not thrown.
				rollbackContext.commit();

			} catch (final Throwable t) {
				log("Exception committing rollback transaction", t);
			}

			if (logger.isDebug())
				logger.debug("Transaction rolled back: " + transId + " (" + workUnits.size() + " work units)");

			if (isRepositoryConnectionOwner) {
				repoConn.close(false);
			}

			if (rollbackException != null) {
				// So we record rollback not successful, for the logging shutdown record.
				TransactionLogger.failRollback(this);

				throw new CompositeRuntimeException("txn", rollbackException, 1920020);
			}

			TransactionLogger.endRollback(this);
			endTime = System.currentTimeMillis();

			// update the log
			eventId = ServerEvents.logTransactionRollBack(eventId, transId, session.getId());
		} catch (final RuntimeException e) {
			// Any runtime failure, including the wrapped work-unit failure, is logged once more
			// with the transaction description and then rethrown.
			logger.warn("Transaction roll back failed: " + toString(), e);
			throw e;
		} finally {
			// ROLLED_BACK for rollback and rollbackIfNotClosed, ABORTED for abort, whether or not
			// the rollback work succeeded.
			state = notifyExceptionOnError ? TXN_STATE_ROLLED_BACK : TXN_STATE_ABORTED;
		}
	}

	public RepositoryConnection getRepositoryConnection() {
		return (repoConn);
	}

	/**
	 * Upgrades the shared connection in place, under the monitor. Callers get the same object that
	 * getRepositoryConnection returns.
	 */
	public RepositoryConnection getWritableRepositoryConnection() {
		synchronized (this) {
			if (repoConn.isReadOnly()) {
				repoConn.makeWritable();
			}

			return (repoConn);
		}
	}

	/**
	 * A unit that is already present keeps its original id and position, so it is committed or
	 * rolled back only once, while its SQL is logged again under that id. Once closing has begun,
	 * this throws code 1920050. The logger call runs outside the monitor.
	 */
	public void addWorkUnit(TransactionWorkUnit workUnit, String sqlToLog) {
		if (logger.isDebug()) {
			logger.debug("Work unit added - " + workUnit);
		}

		long id;
		synchronized (this) {
			if (isFinished()) {
				throw new CompositeRuntimeException("txn", 1920050);
			}

			final Long val = workUnitIds.get(workUnit);
			if (val != null) {
				id = val.longValue();
			} else {
				// create new work unit id
				id = TransactionLogger.nextWorkUnitId();
				workUnits.add(workUnit);
				workUnitIds.put(workUnit, Long.valueOf(id));
			}
		}

		TransactionLogger.addWorkUnit(this, id, sqlToLog);
	}

	/**
	 * Looked up through the DataSourceManager using this transaction's repository connection. It
	 * is not taken from connectionMap.
	 */
	public DataSource getDataSource(int dataSourceId) throws DataSourceException {
		final DataSourceManager dataSourceManager = DataSourceManager.Provider.getInstance();
		return (dataSourceManager.getDataSource(dataSourceId, getRepositoryConnection()));
	}

	/**
	 * Returns null when no connection is stored for the id.
	 */
	public DataSourceConnection getConnection(int dataSourceId) {
		synchronized (connectionMap) {
			return (connectionMap.get(Integer.valueOf(dataSourceId)));
		}
	}

	/**
	 * @param dataSourceId
	 * @param connection
	 *
	 * @return previous connection, if set
	 */
	public DataSourceConnection putConnection(int dataSourceId, DataSourceConnection connection) {
		synchronized (connectionMap) {
			return (connectionMap.put(Integer.valueOf(dataSourceId), connection));
		}
	}

	/**
	 * @param dataSourceId
	 *
	 * @return previous connection, if set
	 */
	public DataSourceConnection removeConnection(int dataSourceId) {
		synchronized (connectionMap) {
			return (connectionMap.remove(Integer.valueOf(dataSourceId)));
		}
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Any state past ACTIVE, including CLOSING, prints as CLOSED.
		final StringBuffer buf = new StringBuffer();

		buf.append("TransactionContext #");
		buf.append(transId);
		buf.append("(");
		if (this.isFinished()) {
			buf.append("CLOSED");
		} else {
			buf.append("open");
		}
		buf.append(")");

		return (buf.toString());
	}

	/**
	 * Logs the error and records a failure event, which advances eventId.
	 */
	private void log(String msg, Throwable t) {
		logger.log(msg, t);
		eventId = ServerEvents.logTransactionFail(eventId, transId, msg, t, session.getId());
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Creates the pipe only once; later calls keep the existing one. Its query context charges the
	 * transaction's memory tracker, and its row type has the single string column textToPrint.
	 */
	public void createPrintPipeCursor() {
		if (printPipeCursor == null) {
			final QueryEngine qEngine = QueryEngine.getInstance();
			final QueryExecutionContext qcontext = qEngine.createQueryExecutionContext();
			qcontext.setMemoryResourceInfo(transactionMemory);

			RecordDataType inType =
				new RecordDataTypeImpl("PRINTCURSOR", 4097, 4097);
			inType.addElement("textToPrint", DataTypeFactory.DATA_TYPE_STRING, (byte) 2);
			printPipeCursor = new PipeCursor(null, inType, null, qcontext, false,-1);
			printPipeCursorValues = printPipeCursor.createValueArray();
		}
	}

	/**
	 * Reads the next message into values. Throws when no pipe has been created or set.
	 */
	public boolean nextPrintMessageInPipe(Value[] values) {
		if (printPipeCursor == null) {
			throw new IllegalStateException("cannot call this method when print piped cursor is null. Call createPrintPipeCursor first");

		}
		return printPipeCursor.next(values);
	}

	/**
	 * Calls finishInserting before close. The field still refers to the closed cursor afterwards.
	 */
	public void closePrintPipeCursor() {
		if (printPipeCursor != null) {
			printPipeCursor.finishInserting();
			printPipeCursor.close();
		}
	}

	/**
	 * Without a pipe, the message is silently dropped.
	 */
	public void insertPrintMessageInPipe(Value val) {
		if (printPipeCursor != null) {
			printPipeCursorValues[0].copyFrom(val);

			printPipeCursor.insertRow(printPipeCursorValues);
		}
	}

	/**
	 * @param req the request emitting the trace message
	 * @param msg the message
	 */
	public void addTraceMessage(Request req, String msg) {
		// The label is the procedure name for procedure requests, Sql Request for SQL requests and
		// unknown otherwise. It is Rollback, with id 0, when req is null or no requests are open.
		// Text longer than 8192 characters is cut to its first 8192. Example: an SQL request with
		// id 7 gives "[TRACE] (Sql Request req=7) " followed by the text.
		String name = null;
		long id = 0;

		if (requests.isEmpty() || req == null) {
			name = "Rollback";
		}
		else {
            id = req.getRequestId();

            if (req instanceof AbstractProcedureRequest) {
        		final AbstractProcedureRequest script = (AbstractProcedureRequest)req;
            	name = script.getProcedure().getName();
            }
        	else if (req instanceof AbstractSqlRequest) {
        		name = "Sql Request";
        	}
        	else {
        		name = "unknown";
        	}
        }

		final StringBuffer buf = new StringBuffer();
		buf.append("[TRACE] (");
		buf.append(name);
		buf.append(" req=");
		buf.append(id);
		buf.append(") ");
		if (msg.length() > 8192) {
			buf.append(msg.substring(0, 8192));
		}
		else {
			buf.append(msg);
		}

		final Value v = DataTypeFactory.DATA_TYPE_STRING.createValue();
		v.setString(buf.toString());
		insertPrintMessageInPipe(v);
	}

	public PipeCursor getPrintPipeCursor() {
		return printPipeCursor;
	}

	/**
	 * Lets a helper context write into another context's pipe. The value buffer is rebuilt from
	 * the given cursor. Passing null clears the pipe but leaves the old buffer in place.
	 */
	public void setPrintPipeCursor(PipeCursor pipeCursor) {
		printPipeCursor = pipeCursor;
		if (pipeCursor == null)
			return;

		final RecordDataType inType = new RecordDataTypeImpl("PRINTCURSOR", 4097,
				4097);
		inType.addElement("textToPrint", DataTypeFactory.DATA_TYPE_STRING, (byte) 2);
		printPipeCursorValues = printPipeCursor.createValueArray();

	}

	public RequestEnvironment getRequestEnvironment() {
		return requestEnvironment;
	}

	/**
	 * Replaces the reference, so helper contexts given this transaction's environment share the
	 * same object.
	 */
	public void setRequestEnvironment(RequestEnvironment requestEnvironment) {
		this.requestEnvironment = requestEnvironment;
	}

	public boolean isTracingOn() {
		return tracingOn;
	}

	public void setTracingOn(boolean tracingOn) {
		this.tracingOn = tracingOn;
	}

	/**
	 * A null key throws, and a missing map means no data has been stored.
	 */
	public Object getData(String key) {
		if (key == null)
			throw new NullPointerException();
		if (dataMap == null)
			return null;

		return dataMap.get(key);
	}


	/**
	 * Storing null removes the key, and the map is dropped once it is empty. A null store with no
	 * map does nothing at all.
	 */
	public void setData(String key, Object data) {
		if (key == null)
			throw new NullPointerException();


		if (dataMap == null && data == null)
			return;
		if (dataMap == null)
			dataMap = new HashMap<String, Object>();
		if (data == null) {
			dataMap.remove(key);
			if (dataMap.isEmpty())
				dataMap = null;
		} else
			dataMap.put(key, data);

	}

	/**
	 * Gets a previously introspected data source.
	 *
	 * @param dataSourcePath the path.
	 *
	 * @return the previously introspected data source or null if not found.
	 */
	public DataSource getIntrospectDataSource(Path dataSourcePath) {
		if (oldIntrospectMap == null)
			return null;
		return oldIntrospectMap.get(dataSourcePath);
	}

	/**
	 * @param dataSource
	 * @return the previously introspected data source for the same path if one exists; otherwise null
	 *         if the put was successful.
	 */
	public DataSource addIntrospectDataSource(DataSource dataSource) {
		// The map is created under the monitor. putIfAbsent then keeps the first data source for
		// each path, and a later one for the same path gets the earlier one back. Every data
		// source kept here has its repository connection closed at commit or rollback.
		if (dataSource == null)
			throw new IllegalArgumentException("dataSource may not be null.");

		synchronized (this) {
			if (oldIntrospectMap == null)
				oldIntrospectMap = new ConcurrentHashMap<Path, DataSource>();
		}

		final Path path = dataSource.getMetadata().getPath();
		final DataSource temp = oldIntrospectMap.putIfAbsent(path, dataSource);
		if (temp != null)
			return (temp);
		return null;
	}


	/**
	 * Adding the same task twice throws. Each tracked task is waited on at commit, and cancelled
	 * and then waited on at rollback.
	 */
	public void trackIntrospectResourcesTask(IntrospectResourcesTask introspectResourcesTask) {
		if (introspectResourcesTask == null)
			throw new IllegalArgumentException("introspectResourcesTask may not be null.");

		synchronized (this) {
			if (this.introspectResourcesTasks == null)
				this.introspectResourcesTasks = new HashSet<IntrospectResourcesTask>();
			if (this.introspectResourcesTasks.contains(introspectResourcesTask)) {
				throw new IllegalStateException("Encountered duplicate introspection task. Id="
						+ introspectResourcesTask.getTaskId());
			}
			this.introspectResourcesTasks.add(introspectResourcesTask);
		}
	}

	public int getNextMatchingId() {
		return nextMatchingId.getAndIncrement();
	}

	/**
	 * Returns one shared pair object per resource id and parameter key, for callers to synchronize
	 * on. The get serves the usual hit. putIfAbsent settles a race between two inserting threads:
	 * the thread that loses gets the winner's object.
	 */
	public CacheResourceParamPair createLockIfAbsent(int resourceId, String paramKey) {
		if (cacheVariantLockMap == null) {
			synchronized (this) {
				if (cacheVariantLockMap == null)
					cacheVariantLockMap = new ConcurrentHashMap<CacheResourceParamPair, CacheResourceParamPair>();
			}
		}

		final CacheResourceParamPair crpp = new CacheResourceParamPair(resourceId, paramKey);
		CacheResourceParamPair oldCrpp = cacheVariantLockMap.get(crpp);
		if (oldCrpp != null)
			return oldCrpp;
		// Must have the same object or otherwise synchronized(crpp) won't work.
		oldCrpp = cacheVariantLockMap.putIfAbsent(crpp, crpp);
		return oldCrpp == null ? crpp : oldCrpp;
	}

	/**
	 * Returns null when no key is recorded for the pair.
	 */
	public CacheKey getCacheKey(int resourceId, String paramKey) {
		final CacheKeyRecord keyRec = getCacheKeyInfo(resourceId, paramKey);
		if(keyRec != null){
			return keyRec.cacheKey;
		}
		return null;
	}

	/**
	 * Returns null when this call stored the key. Otherwise it returns the key already recorded
	 * for the pair, keeps that record, and does not store the new key. The assertion runs only
	 * when assertions are enabled.
	 */
	public CacheKey addCacheKey(int resourceId, String paramKey, CacheKey cacheKey, String statusTable, String serverId) {
		// Assert that we are not adding cache keys to a closed/closing transaction
		assert !this.isFinished() : "adding cache key to closed/closing tx";

		if (cacheKeyMap == null) {
			synchronized (this) {
				if (cacheKeyMap == null)
					cacheKeyMap = new ConcurrentHashMap<CacheResourceParamPair, CacheKeyRecord>();
			}
		}

		final CacheResourceParamPair key = new CacheResourceParamPair(resourceId, paramKey);
		CacheKeyRecord oldRec = cacheKeyMap.get(key);
		if (oldRec != null)
			return oldRec.cacheKey;

		oldRec = cacheKeyMap.putIfAbsent(key, new CacheKeyRecord(resourceId, paramKey, cacheKey, statusTable, serverId));
		return oldRec == null ? null : oldRec.cacheKey;
	}

	/**
	 * Copies the values into a fixed list for the CacheManager. Callers check first that
	 * cacheKeyMap exists.
	 */
	private List<CacheKeyRecord> getKeyRecordsToRelease() {
		final List<CacheKeyRecord> records = new ArrayList<CacheKeyRecord>(cacheKeyMap.size());
		records.addAll(cacheKeyMap.values());
		return records;
	}

	public CacheKeyRecord getCacheKeyInfo(int resourceId, String paramKey) {
		if (cacheKeyMap == null)
			return null;

		return cacheKeyMap.get(new CacheResourceParamPair(resourceId, paramKey));
	}


	public void setNullUnauthorizedColumns(boolean nullUnauthorizedColumns) {
		this.nullUnauthorizedColumns = nullUnauthorizedColumns;
	}

	public boolean shouldNullUnauthorizedColumns() {
		return nullUnauthorizedColumns;
	}

	/**
	 * Runs a procedure at most once per transaction for equal procedure and inputs, and shares its
	 * outputs with later identical calls. Under the transaction monitor, the first caller
	 * registers a ResultTracker and creates the underlying request. Then, holding only the
	 * tracker's monitor, it invokes the procedure while other callers for the same entry wait
	 * until it is invoked, closed or failed. Each caller then gets its own output array.
	 */
	public void getTransactionCachedProcedureResults(TransactionCachedProcedureRequest cachedRequest,
			Value[] inputParams) {
		boolean doInvoke = false;
		ProcedureRequest underlyingRequest = null;
		ResultTracker results;
		synchronized (this) {
			if (isFinished()) { // check to be sure no one else closed us in the meantime
				throw new IllegalStateException("Transaction is closed");
			}
			if (resultsMap == null) {
				resultsMap = new HashMap<ResultEntry, ResultTracker>();
			}
			// Building the entry makes the input values durable before they are hashed and
			// compared.
			final ResultEntry entry = new ResultEntry(cachedRequest.getProcedure(), inputParams);
			results = resultsMap.get(entry);
			if (results == null) {
				results = new ResultTracker();
				resultsMap.put(entry, results);
				doInvoke = true;
				try {
					final RequestManager requestManager = RequestManager.Provider.getInstance();
					underlyingRequest = requestManager.createProcedureRequestNoTransactionCacheInternal(
							cachedRequest.getParentRequest(), this, Integer.MIN_VALUE, cachedRequest.isInternal(),
							cachedRequest.getProcedurePath());
					// Keep track of new sub-requests in transaction so that connections are kept open until commit
					addRequest(underlyingRequest);
				} catch (final RuntimeException e) {
					// On failure the entry is removed, so a later call can try again. A partly
					// created request is closed as FAILED, and any error from that close is
					// ignored.
					resultsMap.remove(entry);
					try {
						if (underlyingRequest != null) {
							underlyingRequest.close(Request.REQUEST_STATUS_FAILED);
						}
					} catch (final Throwable t) {
					}
					throw e;
				}
			}
		}
		// now run invocation or block if someone else is doing that
		synchronized (results) {
			if (doInvoke) {
				try {
					results.invoke(underlyingRequest, cachedRequest, inputParams, this.transactionMemory);
				} catch (final RuntimeException t) {
					// Storing the exception lets waiting callers rethrow the same failure instead
					// of waiting forever.
					results.runtimeException = t;
					throw t;
				} finally {
					results.notifyAll();
				}
			}
			// Interrupts are swallowed and the wait resumes. The loop also ends when commit or
			// rollback closes the tracker.
			while (!results.isInvoked && !results.closed && results.runtimeException == null) {
				try {
					results.wait();
				} catch (final InterruptedException e) {
				}
			}
			cachedRequest.setUnderlyingProcedureRequest(results.underlyingRequest);
		}
		// Only waiting callers reach this point with an exception set, because the invoking caller
		// has already thrown.
		if (results.runtimeException != null) {
			throw results.runtimeException;
		}
		// copy out values and record real output
		final Value[] newOutValues = ValueFactory.copyValueArray(results.outValues);
		for (int i = 0; i < results.outCursors.length; i++) {
			if (results.outCursors[i] != null) {
				newOutValues[i] = new TableValue(results.outCursors[i].getDataType(), new TableCursorWrapper(results.outCursors[i].makeMultiCursor()));
			}
		}
		cachedRequest.setOutputValues(newOutValues);
	}

	/**
	 * Holds one cached procedure invocation: the request, its non-table outputs and resettable
	 * cursors for table outputs. Its monitor guards invoke and close, and waiting callers wait on
	 * it.
	 */
	static class ResultTracker {
		ProcedureRequest underlyingRequest;
		Value[] outValues;
		ResettableCursor[] outCursors;
		boolean isInvoked;
		RuntimeException runtimeException;
		boolean closed = false;

		/**
		 * A null table output leaves a null slot in both arrays. Every non-table output is made
		 * durable, stored and charged to the transaction's memory. isInvoked is set last, so a
		 * waiter woken under this monitor never sees partial outputs.
		 */
		synchronized void invoke(ProcedureRequest request, TransactionCachedProcedureRequest cachedRequest,
				Value[] inputParams, MemoryResourceInfo transactionMemory) {
			if (closed) {
				throw new RuntimeException("ResultTracker closed already");
			}
			underlyingRequest = request;
			cachedRequest.setIsFirst(true);
			underlyingRequest.invoke(inputParams);
			final Value[] actualValues = underlyingRequest.getOutputValues();
			final QueryExecutionContext qcontext = new QueryExecutionContext();
			qcontext.setMemoryResourceInfo(transactionMemory);
			outValues = new Value[actualValues.length];
			outCursors = new ResettableCursor[actualValues.length];
			for (int i = 0; i < actualValues.length; i++) {
				// table values and cursor-typed values are cached as resettable cursors
				if (actualValues[i].getBaseType() == 4097
						|| (actualValues[i].getBaseType() == 4098
						&& actualValues[i].getDataType() != null
						&& (actualValues[i].getDataType().getSubType() == 4225
								|| actualValues[i].getDataType().getSubType() == 4229))) {
					if (!actualValues[i].isNull()) {
						outCursors[i] = new ResettableCursor(actualValues[i].getTableCursor(), null, qcontext, false, true, false,-1);
					}
				} else {
					actualValues[i].makeDurable();
					outValues[i] = actualValues[i];
					transactionMemory.allocateMemory(actualValues[i].sizeOf(), true);
				}
			}
			// Runs only after the outputs have been captured and made durable.
			underlyingRequest.releaseMemory(); // done with in values now
			isInvoked = true;
		}

		/**
		 * Only the first call does any work. A failed cursor close is logged and rethrown.
		 * Otherwise success chooses SUCCESS or TERMINATED as the request's final status.
		 */
		synchronized void close(boolean success) {
			if (closed) {
				return;
			}
			closed = true;
			if (outCursors != null) {
				for (final ResettableCursor rs : outCursors) {
					if (rs != null) {
						try {
							rs.hardClose();// hard close for real
						} catch (final RuntimeException e) {
							logger.warn("close of cursor failed during txn commit/rollback, " + toString(), e);
							throw e;
						}
					}
				}
			}
			if (underlyingRequest != null) {
				// close it for real, not just the cursor
				if (success) {
					underlyingRequest.close(Request.REQUEST_STATUS_SUCCESS);
				} else {
					underlyingRequest.close(Request.REQUEST_STATUS_TERMINATED);
				}
			}
		}
	}

	/**
	 * Key for resultsMap: a procedure id plus input values. The hash is computed once, as the id
	 * XOR a hash of the values. equals compares the ids, the lengths and each value with
	 * exactlyEquals.
	 */
	private static final class ResultEntry {
		private final Procedure proc;
		private final Value[] inParams;
		private final int hash;

		ResultEntry(Procedure proc, Value[] inParams) {
			this.proc = proc;
			// must ourself own the values to avoid violating hashCode/equals rules
			for (final Value inParam : inParams) {
				inParam.makeDurable();
			}
			this.inParams = ValueFactory.copyValueArray(inParams);
			this.hash = proc.getId() ^ ValueComparator.hashValueArray(inParams, null, true, false, true);
		}

		public int hashCode() {
			return hash;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof ResultEntry)) {
				return false;
			}
			final ResultEntry re = (ResultEntry)obj;
			if (proc.getId() != re.proc.getId() || inParams.length != re.inParams.length) {
				return false;
			}
			for (int i = 0; i < inParams.length; i++) {
				// Note: don't waste time making durable/readonly since already is
				if (!ValueComparator.exactlyEquals(inParams[i], re.inParams[i])) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Shared DOM document, created on first use and kept for the life of the transaction.
	 */
	Document	nodeFactory;

	public Document getNodeFactory() {
		synchronized (this) {
			if (nodeFactory == null)
				nodeFactory = DomUtils.newDocument();
		}
		return nodeFactory;
	}

	// Track RequestResults so we can clean them up properly
	public void addRequestResult(RequestResult result) {
		requestResults.put(result.getId(), result);
	}

	// Track RequestResults so we can clean them up properly
	public void removeRequestResult(RequestResult result) {
		requestResults.remove(result.getId());
	}

	// Track RequestResults so we can clean them up properly
	public RequestResult getRequestResult(String resultId) {
		return requestResults.get(resultId);
	}

	// List RequestResult sub result(s) along with regular result
	public List<RequestResult> getRelatedRequestResults(RequestResult relativeResult) {
		List<RequestResult> relatedResults = new ArrayList<RequestResult>();

		for (RequestResult r : requestResults.values()) {
			if (r.getRequestId() == relativeResult.getRequestId()) {
				relatedResults.add(r);
			}
		}

		return relatedResults;
	}

	/**
	 * Creates the queue on first use with double-checked locking on the volatile field. Each
	 * collection is queued as one entry.
	 */
	public void addDataShipTables(Collection<TempTableInfo> tables) {
		if (dataShipTables == null) {
			synchronized (this) {
				if (dataShipTables == null) {
					dataShipTables = new ConcurrentLinkedQueue<Collection<TempTableInfo>>();
				}
			}
		}
		dataShipTables.add(tables);
	}


	/**
	 * Deletes every queued table, but leaves the queue contents in place. Commit and rollback both
	 * call this first.
	 */
	private void deleteDataShipTables() {
		if (dataShipTables == null) {
			return;
		}
		for (final Collection<TempTableInfo> ctti : dataShipTables) {
			for (final TempTableInfo tti : ctti) {
				tti.deleteTempTable();
			}
		}
	}
}
