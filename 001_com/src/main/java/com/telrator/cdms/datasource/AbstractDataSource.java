/*
 * Provides the shared base for data sources: it holds configuration set through setters, resolves
 * its repository Container lazily from the repository connection and id, and reads properties from
 * that container's attributes, falling back to property-definition defaults. Connections come from
 * the subclass factory createIafConnection; they are initialised, wrapped in a transaction work
 * unit and cached in the TransactionContext under the data source id. Adapter capabilities are
 * computed once per adapter under a lock and cached per data source in an AtomicReference. A
 * step-wise introspection flow (getChildren, commit, cancel) moves the string field
 * introspectStatus through fixed states under introspectStatusLock. setId together with
 * setRepositoryConnection or setMetadata must come before any call that reaches getMetadata.
 */
package com.telrator.cdms.datasource;

import com.telrator.cdms.datasource.dataship.CisProxyTransferTask;
import com.telrator.cdms.datasource.dataship.CursorDataExportHandlerImpl;
import com.telrator.cdms.datasource.dataship.DataSrcConnDataExportHandlerImpl;
import com.telrator.cdms.datasource.dataship.DataSrcConnDataImportHandlerImpl;
import com.telrator.cdms.datasource.dataship.DataTransfer;
import com.telrator.cdms.datasource.dataship.TransferTask;
import com.telrator.cdms.datasource.introspect.IntrospectionHandler;
import com.telrator.cdms.datasource.introspect.IntrospectionPlan;
import com.telrator.cdms.datasource.introspect.Introspector2;
import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesTask;
import com.telrator.cdms.datasource.introspect.task.IntrospectionHandlerManager;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.cdms.datasource.util.CryptoUtil;
import com.telrator.cdms.datasource.util.Map2CswDataSource;
import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.cdms.datasource.util.driver.CustomJdbcAdapter;
import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.common.logging.Logger;
import com.telrator.common.logging.LoggingChangeListener;
import com.telrator.common.pool.PoolStat;
import com.telrator.common.pool.PoolableKey;
import com.telrator.common.repository.Path;
import com.telrator.common.security.EncryptedString;
import com.telrator.data.NativeSerializer;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.cursor.MeterListener;
import com.telrator.server.cache.CacheRefreshThread;
import com.telrator.server.ddl.DDLGenerator;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractDataSource implements DataSourceCodes,
		DataSourceConstants, DataSource {
	private static Logger logger = Logger.getLogger(AbstractDataSource.class);

	/*
	 * Event user ids: system event and user event.
	 */
	public static final int EVENT_SYSTEM_UID = 1;
	public static final int EVENT_USER_UID = 2;
	/**
	 * Attribute key for the system-data-source flag on the container; isSystemDataSource reads it
	 * and setSystemDataSource writes or clears it.
	 */
	public static final String PROP_IS_PHYSICAL_SYSTEM_DATA_SOURCE = "isSystemDataSource";

	/**
	 * Walks the cause chain, starting at cre's cause and not at cre itself, and returns the data
	 * source id from the first IafException whose error code is in the list below; returns null
	 * when no link matches. Example: cause A (plain exception) leads to B, an IafException with
	 * code 2911003 and args [path, 42]; A is skipped and 42 is returned.
	 */
	public static Integer getFailedDsId(CompositeRuntimeException cre) {
		Integer failedDsId = null;
		Throwable t = cre.getCause();
		while (t != null) {
			// Links of any other exception type are passed over; only their causes are followed.
			if (t instanceof IafException) {
				Object args[] = ((CompositeException)t).getArgs();
				int errorCode = ((CompositeException)t).getErrorCode();
				switch (errorCode) {
				case 2911001 /* DATA_SOURCE_CIRCULAR_REFERENCE */:
				case 2911002 /* DATA_SOURCE_REFERENCE_IS_INVISIBLE */:
				case 2911003 /* DATA_SOURCE_DOES_NOT_EXIST_ERROR */:
				case 3911020 /* DATA_SOURCE_LOCAL_REF_ERROR */:
					// For these four codes the failing id is the second argument.
					failedDsId = (Integer)args[1];
					return failedDsId;
				case 2911022 /* DS_DEPENDENCY_INTERNAL_ERROR */:
				case 2913120 /* GL_ARRAY_CONTAINS_ITEMS_ERROR */:
					// For these two codes the failing id is the first argument.
					failedDsId = (Integer)args[0];
					return failedDsId;
				}
			}
			// Matching IafExceptions with codes not listed above also fall through to here, and
			// the walk continues with their cause.
			t = t.getCause();
		}
		return failedDsId;
	}

	protected boolean isFromArchiveForWsDs = false;

	// dynamic logging
	static {
		// Ties one configuration path to three logger packages; any Throwable is logged and
		// swallowed, so these registrations cannot make class initialisation fail.
		try {
			new LoggingChangeListener(
					"/server/config/debug/enableDebugForDataSources",
					"com.telrator.cdms.ds");
			new LoggingChangeListener(
					"/server/config/debug/enableDebugForDataSources",
					"com.telrator.cdms.datasource");
			new LoggingChangeListener(
					"/server/config/debug/enableDebugForDataSources",
					"com.telrator.common.pool");
		} catch (Throwable t) {
			logger.log("Error initializing dynamic logging", t);
		}
	}

	/**
	 * Type-name sets filled once in the static block below; getCatagory consults WEB_SERVICE and
	 * FILE.
	 */
	private static Set<String> APPLICATION = new HashSet<String>();
	private static Set<String> MESSAGING = new HashSet<String>();
	private static Set<String> WEB_SERVICE = new HashSet<String>();
	private static Set<String> FILE = new HashSet<String>();
	private static Set<String> RELATIONAL = new HashSet<String>();

	static {
		// Membership uses exact, case-sensitive String equality, so "Sap", "Sap2" and "sapbw" are
		// three separate entries.
		APPLICATION.add("Ldap");
		APPLICATION.add("Sap");
		APPLICATION.add("Sap2");
		APPLICATION.add("sapbw");
		APPLICATION.add("Siebel");
		APPLICATION.add("Siebel6");
		APPLICATION.add("Siebel7");
		APPLICATION.add("SForce");

		MESSAGING.add("Jms");

		WEB_SERVICE.add("CompositeWebService");
		WEB_SERVICE.add("VirtualWsdl");
		WEB_SERVICE.add("Wsdl");
		WEB_SERVICE.add("XmlHttp");

		FILE.add("File");
		FILE.add("MsExcel");
		FILE.add("MsExcel(POI)");
		FILE.add("XmlFile");

		RELATIONAL.add("Adapter");
		RELATIONAL.add("Composite");
		RELATIONAL.add("CustomProc");
		RELATIONAL.add("DataDirect_Mainframe");
		RELATIONAL.add("DB2");
		RELATIONAL.add("DB2_Type2");
		RELATIONAL.add("DB2_Mainframe");
		RELATIONAL.add("FileCache");
		RELATIONAL.add("Informix");
		RELATIONAL.add("Jdbc");
		RELATIONAL.add("MsAccess");
		RELATIONAL.add("MySql");
		RELATIONAL.add("NeoView");
		RELATIONAL.add("Netezza");
		RELATIONAL.add("Oracle");
		RELATIONAL.add("Oracle_Type2");
		RELATIONAL.add("OracleEBS");
		RELATIONAL.add("SqlServer");
		RELATIONAL.add("Sybase");
		RELATIONAL.add("System");
		RELATIONAL.add("SystemRepository");
		RELATIONAL.add("Teradata");
		RELATIONAL.add("VirtualRelational");
	}

	/**
	 * Repository id of this data source; getMetadata looks the container up by it, and transaction
	 * contexts store connections under it.
	 */
	protected int id;
	/**
	 * Filled lazily by getMetadata or directly by setMetadata; some methods read this field
	 * directly and so need it set beforehand.
	 */
	protected Container dsContainer;
	protected String name;
	/**
	 * Cache for getPathStr, filled on the first successful lookup and not reset in this class.
	 */
	protected String pathStr;
	/**
	 * Fallback for getType when no adapter is set; validateProperties compares it
	 * case-insensitively with the incoming type.
	 */
	protected String type;
	protected String adapterName;
	protected Adapter adapter;
    /**
     * Name-to-definition index built on first use by getPropertyDefinition and kept from then on.
     */
    private Map<String, DsPropertyDef> propertyDefinitions;
	/**
	 * Cache for getProperties; once filled, later calls return this same map without rereading the
	 * metadata.
	 */
	Map<String, Object> properties;
	protected String login;
	protected String password;
	/**
	 * Set from the string "Enabled" by setIsPassThrough.
	 */
	protected boolean isPassThrough;
	protected boolean persistPassword;
	protected boolean isPhysical;
	protected boolean isReintrospectable;
	protected boolean isEnabled;
	protected boolean isChild;
	/**
	 * The bounds start inverted, lower at Long.MAX_VALUE and upper at Long.MIN_VALUE, until the
	 * setters supply values.
	 */
	protected long lowerBoundForDataShip = Long.MAX_VALUE;
	protected long upperBoundForDataShip = Long.MIN_VALUE;
	protected String destinationSchema;
	protected String tempTablePrefix;
	protected String sqlResultsRetrieval;
	protected boolean supportsDataShip = false;
	protected boolean supportsDatashipAsTarget = false;
	private boolean supportsDBLink;
	protected String authentication;
	protected String spn;

	/**
	 * Created lazily by getIntrospector and used by the step-wise flow; cancel,
	 * getIntrospectWarnings and getIntrospectProgress check it for null.
	 */
	@Deprecated
	protected Introspector introspector;
	protected IntrospectionHandler introspectionHandler;
	protected Introspector2 introspector2;
	/**
	 * Step-wise state, compared by exact string: "Not Introspecting", then "Step-wise
	 * Introspecting" (getChildren), "Building Repository" and "Commiting Repository" (commit),
	 * "Finished Step-wise Introspection"; cancel moves it to "Canceling step-wise Introspection"
	 * or "Canceled Step-wise Introspection".
	 */
	protected String introspectStatus;
	/**
	 * Monitor for all transitions of introspectStatus; checkCommitStatus reads the status without
	 * taking it.
	 */
	private final Object introspectStatusLock = new Object();
	/**
	 * Last failure recorded by commit, the same instance that commit throws.
	 */
	protected DataSourceException introspectException;
	/**
	 * Id returned by the start-event logger in initIntrospectEvent and passed to later events in
	 * commit; -1 until then.
	 */
	protected long eventId;
	protected RepositoryConnection repoConn;
	/**
	 * An AtomicReference lets getMetaInfo's unlocked first check see a value published by another
	 * thread inside the synchronized block.
	 */
	private AtomicReference<Capabilities> metaInfo = new AtomicReference<Capabilities>();
	protected java.util.Map capabilities;
	private String linkedTableSuffix;

	/**
	 * Defaults: physical, enabled, not pass-through, persisting the password, BASIC
	 * authentication, not a child, and no cached capabilities.
	 */
	public AbstractDataSource() {
		this.isPhysical = true;
		this.isReintrospectable = false;
		this.isEnabled = true;
		this.isPassThrough = false;
		this.persistPassword = true;
		this.authentication = "BASIC";

		introspectStatus = "Not Introspecting";
		introspectException = null;
		eventId = -1;
		setMetaInfoField(null);
		this.isChild = false;
	}

	public void setId(int data) {
		this.id = data;
	}

	public void setName(String data) {
		this.name = data;
	}

	/**
	 * The adapter must be non-null; its name is copied into adapterName at this point.
	 */
	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		this.adapterName = adapter.getAdapterName();
	}

	public void setType(String data) {
		this.type = data;
	}

	public void setLogin(String data) {
		this.login = data;
	}

	public void setPassword(String data) {
		this.password = data;
	}

	/**
	 * Only the exact string "Enabled" turns pass-through on; null, "enabled" or "Disabled" leave
	 * it off.
	 */
	public void setIsPassThrough(String data) {
		this.isPassThrough = "Enabled".equals(data);
	}

	public void setPersistPassword(boolean data) {
		this.persistPassword = data;
	}

	public void setIsPhysical(boolean data) {

		this.isPhysical = data;
	}

	public void setIntrospectable(boolean data) {
		this.isReintrospectable = data;
	}

	public void setEnabled(boolean data) {
		this.isEnabled = data;
	}

	/*
	 * DataSource interface
	 */

	public int getId() {
		return id;
	}

	/**
	 * Returns null only while no container is cached and no repository connection is set; once
	 * resolved, the container is kept even if repoConn changes later.
	 */
	public Container getMetadata() {
		if (this.dsContainer == null) {
			if (repoConn == null)
				return null;
			this.dsContainer = (Container)repoConn.getResource(id);
		}
		return dsContainer;
	}

	/**
	 * Fails with NullPointerException when getMetadata returns null; getPathStr catches any
	 * exception from here.
	 */
	public Path getPath() {
		return getMetadata().getPath();
	}

	/**
	 * On failure this returns name without caching it, so the next call retries the path lookup.
	 */
	public String getPathStr(){
		if (pathStr == null){
			try{
				pathStr = getPath().toString();
			}
			catch(Exception e){
				if (logger.isDebug()){
					logger.debug("Unable to find data source path: " + e);
				}
				return this.name;
			}
		}

		return pathStr;
	}

	public String getName() {
		return name;
	}

	public String getAdapterName() {
		// Reads the name from the adapter rather than from the adapterName field.
		return getAdapter().getAdapterName();
	}

	public String getType() {
		// When an adapter is set its type wins over the type field.
		return getAdapter() == null ? type : getAdapter().getAdapterType();
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public boolean isPassThrough() {
		return isPassThrough;
	}

	public boolean isPersistPassword() {
		return persistPassword;
	}

	public boolean isPhysical() {
		return isPhysical;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public boolean isReintrospectable() {
		return this.isReintrospectable;
	}

	/*
	 * So long as this data source does not persist its credential, it is
	 * responsible for returning the credential to be used. It does that via
	 * this routine.
	 */
	public PoolableKey getPromptedCredential() throws DataSourceException {
		// Only a pass-through source that does not persist its password hands back its stored
		// login and password; every other combination returns null.
		if (isPassThrough && !persistPassword) {
			return new SimpleCredential(login, password);
		}
		return null;
	}

	/*
	 * If pass through authentication is specified, the credential is returned.
	 * Otherwise, a null key tells the Pool Manager to use the default
	 * connection factory for this data source.
	 */
	public PoolableKey getPassThroughCredential(TransactionContext tcx)
			throws DataSourceException {
		// Offline sessions use the stored login and password; other sessions must hold a
		// credential keyed by this data source's path, or PASSTHROUGH_CREDENTIAL_NOT_FOUND is
		// thrown.
		if (tcx != null && isPassThrough) {
			Session session = tcx.getSession();
			if (isOfflineProcessing(session)) {
				// no pass through for offline processing
				return new SimpleCredential(login, password);
			}
			// The key is getPathStr, which falls back to name when the path cannot be resolved.
			SimpleCredential credential = session.getCredential(getPathStr());
			if (credential == null) {
				throw new DataSourceException(
						2961060 /* PASSTHROUGH_CREDENTIAL_NOT_FOUND */,
						new Object[] { getPathStr() });
			}
			// The result is a new SimpleCredential built from the session's one, not the session's
			// object itself.
			return new SimpleCredential(credential);
		}
		return null;
	}
	/*
	 * Supports the case of offline processing.
	 */
	public boolean isOfflineProcessing(Session session) {	
		// Client type 5 counts as offline regardless of the temp map.
		if (session.getClientType() == 5) {
			return true;
		}
		// Only a Boolean.TRUE under "offline" counts; an absent key, a null, or the string "true"
		// all yield false.
		if (!session.getTempMap().containsKey("offline")) {
			return false;
		}
		return Boolean.TRUE.equals(session.getTempMap().get("offline"));
	}

	public PoolStat getPoolStatistics() {
		return PhysicalConnectionPoolManager.getInstance().getPoolStatictics(this);
	}

	@Deprecated
	protected void initIntrospectEvent() throws DataSourceException {
		// Logs the start event and keeps its id in eventId for the events commit logs later.
		eventId = DataSourceEventLogger.logDataSourceIntrospectStartEvent(this);
		// The state code only matters if this call creates the introspector; getIntrospector
		// returns an existing one unchanged.
		Introspector i = getIntrospector(4098);
		// Get intospectReportHandler to build report string
		i.getIntrospectReportHandler();
	}

	@Deprecated
	protected void initEditEvent() throws DataSourceException {
		DataSourceEventLogger.logDataSourceModifyEvent(this);

		Introspector i = getIntrospector(4100);
		// Get intospectReportHandler to build report string
		i.getIntrospectReportHandler();
	}

	@Deprecated
	public Metadata[] getChildren(Metadata parent, boolean newlyAdded)
			throws DataSourceException {
		// newlyAdded picks which of two state codes is passed on to getIntrospector.
		int state = newlyAdded ? 4098
				: 4100;

		// The first call moves "Not Introspecting" to "Step-wise Introspecting"; later calls pass
		// while stepping or after finishing, and any other status (building, committing,
		// canceling, canceled) throws DataSourceException(-1).
		synchronized (introspectStatusLock) {
			if (introspectStatus.equals("Not Introspecting"))
				introspectStatus = "Step-wise Introspecting";
			else if (!introspectStatus.equals("Step-wise Introspecting")
					&& !introspectStatus
							.equals("Finished Step-wise Introspection"))
				throw new DataSourceException(-1);
		}

		// Introspection runs outside the lock, so cancel can change the status meanwhile.
		return getIntrospector(state).introspectChildren(parent);
	}

	public void commit() throws DataSourceException {
		// Wraps the whole container in one SelectionState with value 2 and delegates to
		// commit(List).
		List<SelectionState> ss = new ArrayList<SelectionState>();

		// Uses the dsContainer field directly, so the container must already be resolved or set.
		ss.add(new SelectionState(dsContainer, 2));
		commit(ss);

		return;
	}

	/**
	 * Cancels step-wise introspection.
	 */
	public boolean cancel() {
		// Returns false when nothing is left to cancel (committing, finished or already canceled)
		// and true otherwise, including a repeated cancel.
		synchronized (introspectStatusLock) {
			if (introspectStatus.equals("Commiting Repository")
					|| introspectStatus
							.equals("Finished Step-wise Introspection")
					|| introspectStatus.equals("Canceled Step-wise Introspection")) {
				return false;
			} else if (introspectStatus
					.equals("Canceling step-wise Introspection")) {
				// call cancel twice
				return true;
			} else if (introspectStatus.equals("Building Repository")) {
				// While the repository is being built, this only cancels the introspector and
				// marks the status; the running commit sees "Canceling" at its next check and does
				// the cleanup itself.
				if (logger.isDebug()) {
					logger.debug("Cancelling step-wise introspection...");
					logger.debug("Current introspection status: "
							+ introspectStatus);
				}

				introspector.cancelIntrospection();
				introspectStatus = "Canceling step-wise Introspection";

				return true;
			} else { // status is either Not introspecting or
						// introspecting
						// and user has canceled at step-wise page
				if (introspector == null) { // before any introspection
					// No introspector exists yet, so the status goes straight to canceled with
					// nothing to clean.
					introspectStatus = "Canceled Step-wise Introspection";
					return true;
				} else {

					if (logger.isDebug()) {
						logger.debug("Cancelling step-wise introspection...");
						logger.debug("Current introspection status: "
								+ introspectStatus);
					}

					// Otherwise the introspector is cancelled and resources cleaned right away;
					// any error from cleanResources is ignored so cancel still returns true.
					introspector.cancelIntrospection();
					introspectStatus = "Canceling step-wise Introspection";
					try {
						cleanResources();
					} catch (Throwable t) {
					}

					return true;
				} // end else canceling step-wise
			} // end else
		} // end synchronized
	}

	public void update(Map<? super String, Object> properties)
				throws DataSourceException {

		// updateProperties edits this attribute map in place.
		Map currProperties = getMetadata().getAttributes();
		// The incoming map goes through CryptoUtil.encryptMapPwd first, and only that result is
		// compared and stored.
		Map encryptedProperties = CryptoUtil.encryptMapPwd(properties);
		if (logger.isDebug())
			logger.debug("Validating new datasource properties");

		boolean changed = false;
		try {
			changed = validateProperties(currProperties, encryptedProperties);
		} catch (DataSourceRuntimeException dsr){
			throw dsr;
		} catch (Exception e) {
			if (logger.isDebug())
				logger.debug("Updating datasource with new properties that contains invalid configuration: " + e);

			updateProperties(currProperties, encryptedProperties);
			//log edit event
			DataSourceEventLogger.logDataSourceModifyEvent(this);

		}

		// Properties are written only when validation reports a change; there is no write when
		// nothing differs.
		if (changed) {
			if (logger.isDebug())
				logger.debug("Updating datasource with new properties");
			updateProperties(currProperties, encryptedProperties);
			//log edit event
			DataSourceEventLogger.logDataSourceModifyEvent(this);
		}
		else {
			if (logger.isDebug())
				logger.debug("No property is changed.  No need to update properties");
		}
	}

	/**
	 * Returns a task that reintrospects the resources of this data source.
	 */
	public IntrospectResourcesTask reintrospect() throws DataSourceException {
	    // A disabled data source throws before any task is built.
	    checkEnabledStatus();
	    // Builds and returns the task with a fixed plan; this method itself calls nothing on it.
	    IntrospectionPlan plan = new IntrospectionPlan(true,false, false, false, true, null);
	    return new IntrospectResourcesTask(getIntrospectionHandler(), plan, null, false);

	}

	public void delete(RepositoryConnection repoConn) throws DataSourceException {
		int creator = -1;
		try {
			if (logger.isDebug())
				logger.debug("Cleaning resources for datasource '"
					+ getPathStr() + "'");
			// A cleanup failure is only logged at debug level and does not stop metadata deletion.
			cleanResources();
		} catch (Exception e) {
			if (logger.isDebug())
				logger.debug("Unable to clean resources for datasource '"
					+ getPathStr() + "'", e);
		}
		try {
			if (logger.isDebug())
				logger.debug("Deleting meta data for datasource '"
					+ getPathStr() + "'" + " with id '" + id + "'");
			// If deleting the metadata fails, addResources tries to restore what cleanResources
			// removed, and the original failure is then rethrown wrapped in a DataSourceException.
			getMetadata().delete();
		} catch (Throwable e) {
			if (logger.isDebug())
				logger.debug("Unable to delete datasource.", e);
			// attempt to restore resources since metadata deletion fails
			try {
				addResources();
			} catch (Exception re) {
				if (logger.isWarn()) {
					logger.warn(
						"Unable to restore resources for datasource '"
							+ getPathStr() + "'", re);
				}
			}
			throw new DataSourceException(e);
		}
	}

	/**
	 * Synchronized on the instance, the same monitor as getDataSourceConnection; a request for the
	 * current state returns at once.
	 */
	public synchronized void enable(boolean status) throws DataSourceException {

		if (isEnabled == status) {
			return;
		}

		try {
			// The field is set first and the catch below only logs, so isEnabled keeps the new
			// value even when a later step throws.
			isEnabled = status;
			Container ds = getMetadata();
			ds.setAttribute("isEnabled", new Boolean(
					isEnabled));

			// log event
			if (isEnabled == true) {
				DataSourceEventLogger.logDataSourceOnEvent(this);
			} else {
				DataSourceEventLogger.logDataSourceOffEvent(this);
			}

			// Hook for subclasses; the base version does nothing.
			enableResources(status);

		} catch (Exception e) {
			StringBuffer errMsg = new StringBuffer();
			errMsg.append("Encountered error to ");
			if (status) {
				errMsg.append("enable ");
			} else {
				errMsg.append("disable ");
			}
			errMsg.append("data source '").append(name).append("'.  ").append(e);
			logger.log(errMsg.toString());
		}
	}

	protected void enableResources(boolean status) throws DataSourceException {
		// To be implemented by sub class
	}

	public DataSourceConnection getDataSourceConnectionNonRemotable(TransactionContext tcontext) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Joins the caller's transaction by default, so repeated calls within one transaction reuse
	 * one connection.
	 */
	public final DataSourceConnection getDataSourceConnection(TransactionContext tcontext)
			throws DataSourceException {
		// By default returns a connection that participates in the transaction
		return getDataSourceConnection(tcontext, true);
	}

	/**
	 * Synchronized on the instance, so connection creation for one data source is serialised
	 * across threads.
	 */
	public final synchronized DataSourceConnection getDataSourceConnection(
			TransactionContext tcontext, boolean joinTxn)
				throws DataSourceException {
		checkEnabledStatus();
		long start = System.nanoTime();
		DataSourceConnection conn = null;
		/*
		 * A local transaction should not share connections.
		 */
		if (joinTxn) { /* try to reuse existing connection */
			// Joining calls first reuse the connection the transaction context already holds under
			// this data source's id.
			conn = tcontext.getConnection(id);
			if (conn != null) { // Found a connection, returning it
				return conn;
			}
		}
		try {
			if (logger.isDebug())
				logger.debug("Creating IafConnection for transaction.id="
					+ tcontext.getId() + " in data source=" + getPathStr());
			long startCreate = System.nanoTime();
			// Created by the subclass; the result is cast to AbstractConnection for init, so any
			// other type fails with ClassCastException.
			conn = createIafConnection(tcontext);
			long startInit = System.nanoTime();
			try {
				((AbstractConnection)conn).init();
			} catch (Exception e) {
				// Init failures are wrapped in a DataSourceException.
				throw new DataSourceException(e);
			}
			if (logger.isDebug())
				logger.debug("Successfully created " + conn.getClass().getName()
					+ " for transaction.id=" + tcontext.getId()
					+ " in data source=" + getPathStr());
			// Only joining connections get a work unit and are stored in the context; a local
			// connection is returned unregistered, and nothing in this method arranges to close it
			// later.
			if (joinTxn) {
				long startWU = System.nanoTime();
				ConnectionTxnWUnit unit = new ConnectionTxnWUnit(conn);
				conn.setTransactionWorkUnit(unit);
				long startWUPut = System.nanoTime();
				tcontext.addWorkUnit(unit, null);
				tcontext.putConnection(id, conn);
				long end = System.nanoTime();
				// With detailed profiling on, four timings are recorded: total, creation, init,
				// and work-unit construction; e.g. create 3 ms and init 5 ms give get.create 3 ms
				// and get.init 5 ms.
				if (ServerProfile.isDetailedProfilingOn()) {
					ServerProfile.setNanoTime("ds.jdbc.connection.get", end - start);
					ServerProfile.setNanoTime("ds.jdbc.connection.get.create", startInit - startCreate);
					ServerProfile.setNanoTime("ds.jdbc.connection.get.init", startWU - startInit);
					ServerProfile.setNanoTime("ds.jdbc.connection.get.wuput", startWUPut - startWU);
				}
			}
		} finally {
			/*
			 * The following logic handles closing the connection if the
			 * transaction has been finished during the creation or
			 * initialization of the connection.
			 */
			if (tcontext.isFinished()) {
				// Runs on both normal and exceptional exit; if the transaction finished meanwhile,
				// the connection is closed and TRANSACTION_FINISHED is thrown, replacing any
				// exception already in flight.
				try {
					if (logger.isDebug())
						logger.debug(new StringBuilder()
								.append("Closing ")
								.append(conn.getClass().getName())
								.append(" for transaction.id=")
								.append(tcontext.getId())
								.append(" because transaction is closed during")
								.append(" IafConnection initialization.")
								.toString());
					conn.close();
				} catch (IafException e) {
					// an invalid connection is expected here, log any other error
					if (e.getErrorCode() != 2910010 /* INVALID_IAF_CONNECTION_YET */) {
						logger.log(e);
					}
				} catch (Exception e) {
					logger.log(e);
				}
				throw new DataSourceException(3961000 /* TRANSACTION_FINISHED*/,
						new Object[] { name });
			}
		}
		return conn;
	}

	public final Capabilities getMetaInfo(TransactionContext tcontext)
			throws DataSourceException {

		// Double-checked caching: the first test is unlocked, the second runs under the adapter
		// lock.
		if (metaInfo.get() == null) {
			Adapter ad = getAdapter();
			if (ad == null) {
				throw new DataSourceException(
						3954041 /* DS_ADAPTER_MISMATCH */,
						new Object[] { getPathStr() });
			}
			Adapter originalAdapter = ad;
			// All custom JDBC adapters that share a parent lock the same object, while
			// capabilities are still read from and stored on the original adapter.
			if (originalAdapter instanceof CustomJdbcAdapter) {
				// Synchronize on the parent JDBC adapter of a custom JDBC adapter.
				ad = ((CustomJdbcAdapter)originalAdapter).getParentJdbcAdapter();
			}
			// Locking the adapter rather than this object lets data sources that share an adapter
			// compute its static capabilities once; each data source still wraps and stores its
			// own copy.
			synchronized (ad) {
				if (metaInfo.get() == null) {
					Capabilities staticCapabilities = originalAdapter.getCapabilities();
					// The first data source to reach an adapter with no cached capabilities
					// introspects them, merges the adapter's custom capabilities map in, and
					// caches the result on the adapter for the rest.
					if (staticCapabilities == null) {
						Map<String, Object> adapterStaticCapabilitiesAsMap = introspectCapabilities(tcontext);
						Map<String, Object> customCaps = originalAdapter.getCustomCapabilitiesAsMap();
						Capabilities.mergeMaps(adapterStaticCapabilitiesAsMap , customCaps);
						staticCapabilities = new Capabilities(getType(), adapterStaticCapabilitiesAsMap, getAdapterName());
						originalAdapter.setCapabilities(staticCapabilities);
					}
					// Subclasses may layer per-data-source overrides through this hook; the base
					// version returns its argument unchanged.
					setMetaInfoField(wrapWithDataSourceOverridesIfNeeded(staticCapabilities));
				}
			}
		}

		// Calling setMetaInfoField(null) makes the next call recompute from the adapter's cache.
		return getMetaInfoField();
	}

	protected Capabilities wrapWithDataSourceOverridesIfNeeded(Capabilities adapterStaticCapabilities) {
		return adapterStaticCapabilities;
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public Introspector getIntrospector(int state) throws DataSourceException {
		// The factory runs only on the first call; the enabled check comes afterwards, so a
		// disabled source may still create its introspector before throwing.
		if (introspector == null) {
			introspector = DataSourceIntrospectorFactory.make(this, state);
		}
		checkEnabledStatus();
		return introspector;
	}

	public IntrospectionHandler getIntrospectionHandler() throws DataSourceException {

		// The handler comes from the manager singleton, keyed by repository connection and id, and
		// is not cached here.
		return IntrospectionHandlerManager.getInstance().getIntrospectionHandler(this.repoConn, this.getId());
	}

	public int getUserId() {
		return getMetadata().getUserId();
	}

	public String getUniqueName() {
		// Without metadata the plain name is used; otherwise the resolved path string.
		if (this.getMetadata() == null) {
			return this.name;
		}
		return this.getPathStr();
	}

	protected void addResources() throws DataSourceException {
		// sub-class override this as necessary
	}

	protected void checkResources() throws DataSourceException {
		// sub-class override this as necessary
	}

	/**
	 * The base cleanup removes this data source's event information; overrides skip it unless they
	 * call super.
	 */
	protected void cleanResources() throws DataSourceException {

		// Clean event Info

		DataSourceEventLogger.deleteDataSource(this);
	}

	/**
	 * Callers cast the result to AbstractConnection and call init on it.
	 */
	protected abstract DataSourceConnection createIafConnection(TransactionContext tcontext)
			throws DataSourceException;

	public void checkEnabledStatus() throws DataSourceException {
		// Checked at the start of connection creation, reintrospect and getIntrospector.
		if (!isEnabled) {
			throw new DataSourceException(2948100 /* DATA_SOURCE_IS_DISABLED */,
				new Object[] { getPathStr() });
		}
	}

	protected void checkCommitStatus() throws DataSourceException {
		// Rejects building, committing, finished and canceled states; the status is read without
		// the lock.
		if (introspectStatus.equals("Building Repository")
				|| introspectStatus.equals("Commiting Repository")
				|| introspectStatus.equals("Finished Step-wise Introspection")
				|| introspectStatus
						.equals("Canceled Step-wise Introspection")) {
			throw new DataSourceException(-1);
		}
		return;
	}

	protected void validateConnection() throws DataSourceException {
	}

	protected boolean validateProperties(Map<? super String, Object> currProperties, Map<? super String, Object> newProperties)
		throws DataSourceException {

		// The size checks only log, with one extra new entry tolerated: current 5 and new 4 logs
		// "1 less", 5 and 6 logs nothing, 5 and 7 logs "2 more".
		if (currProperties.size() + 1 > newProperties.size()) {
			if (logger.isDebug())
				logger.debug((currProperties.size()-newProperties.size())
					+ " less properties exists for the updating "
					+ "properties.");
		}
		else if (currProperties.size() + 1 < newProperties.size()) {
			if (logger.isDebug())
				logger.debug((newProperties.size()-currProperties.size())
					+ " more properties exists for the updating "
					+ "properties.");
		}

		// Name and type may not change; both comparisons ignore case.
		String newName = (String)newProperties.get("name");
		if (!name.equalsIgnoreCase(newName)) {
			throw new DataSourceException(3945010 /* DS_NAME_CHANGED_ERROR */,
				new Object[] { name, newName });
		}

		String newType = (String)newProperties.get("type");
		if (!type.equalsIgnoreCase(newType)) {
			throw new DataSourceException(3945012 /* DS_TYPE_CHANGED_ERROR */,
				new Object[] { getPathStr(), type, newType });
		}
		/*
		 * Force persist password if is Non Pass Through.
		 */
		String newIsPassThru = (String)newProperties.get("isPassThrough");

		// For a non-pass-through source, persistPassword is forced to TRUE in newProperties, so
		// the corrected value is what is compared and stored.
		if ("Disabled".equals(newIsPassThru)) {
			Boolean newPersistPwd = (Boolean)newProperties.get("persistPassword");
			if (Boolean.FALSE.equals(newPersistPwd)) {
				if (logger.isDebug())
					logger.debug("'persistPassword' is incorrectly set to false for a non-pass-through credential data source."
							+ "Correct this field to true.");
				newProperties.put("persistPassword", Boolean.TRUE);
			}
		}

		// Any size difference counts as a change; otherwise only keys of the current map are
		// compared.
		if (currProperties.size() != newProperties.size())
			return true;
		else {
			Iterator currKeys = currProperties.keySet().iterator();
			while (currKeys.hasNext()) {
				Object currKey = currKeys.next();
				Object currValue = currProperties.get(currKey);
				Object newValue = newProperties.get(currKey);
				// Both null counts as equal, null against a value as changed, and any other pair
				// is compared with equals.
				if (currValue == null && newValue == null) {
					continue;
				}
				else if (currValue == null && newValue != null) {
					return true;
				}
				else if (!currValue.equals(newValue)) {
					return true;
				}
				else
					continue;
			}
		}
		return false;
	}

	/**
	 * Merges newProperties into currProperties in place, writes every resulting entry to the
	 * metadata, then applies them to this object through Map2CswDataSource.convertMap; any
	 * exception becomes ERROR_UPDATING_DATA_SOURCE.
	 */
	protected void updateProperties(Map<? super String, Object> currProperties, Map<? super String, Object> newProperties)
		throws DataSourceException{
		try {
			// Deletions are collected and applied after the loop, because removing from the key
			// set while iterating it would throw ConcurrentModificationException.
			List<String> deletingKeys = new ArrayList<String>();
			Iterator<? super String> keys = currProperties.keySet().iterator();
			while (keys.hasNext()) {
				String key = (String)keys.next();
				// id, name, type, userDeletedSet and driverName are never updated or deleted by
				// this loop.
				if (key.equalsIgnoreCase("id")
						|| key.equalsIgnoreCase("name")
						|| key.equalsIgnoreCase("type")
						|| key.equalsIgnoreCase("userDeletedSet")
						|| key.equalsIgnoreCase("driverName")
						|| key.equals("userDeletedSet")) {
					continue;
				}
				Object currVal = currProperties.get(key);
				Object newVal = newProperties.get(key);

				// A key missing from newProperties, or mapped to null there, is deleted.
				if (newVal == null) {
					// the current property has been deleted from the new property list.
					deletingKeys.add(key);
				}
				else {
					if (currVal == null ||  !currVal.equals(newVal)) {
						currProperties.put(key, newVal);
					}
				}
				// Turning persistPassword off clears the stored password.
				if ("persistPassword".equalsIgnoreCase(key)) {
					if (Boolean.FALSE.equals(newVal)) {

						currProperties.put("password", null);
					}
				}
			}

			keys = deletingKeys.iterator();
			while (keys.hasNext()) {

				currProperties.remove(keys.next());
			}

			keys = newProperties.keySet().iterator();
			while (keys.hasNext()) { // Set all the other new property
										// values.
				String key = (String)keys.next();
				// Keys only in the new map are added, except "id", which is matched
				// case-sensitively here.
				if (!currProperties.containsKey(key)
						&& !"id".equals(key)) { // we have a new property
					Object newVal = newProperties.get(key);
					currProperties.put(key, newVal);
				}
			}


			// Every attribute is written back, not only the changed ones.
			Metadata m = getMetadata();
			Iterator it = currProperties.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry)it.next();
				m.setAttribute((String)e.getKey(), e.getValue());
			}
			Map2CswDataSource.convertMap(this, currProperties);

		} catch (Exception e) {
			throw new DataSourceException(
					2945050 /* ERROR_UPDATING_DATA_SOURCE */, new Object[] {
					getPathStr() }, e);
		}

	}

	protected LinkedHashMap getEventProperties() {

		// Insertion order fixes the order Name and then Type.
		LinkedHashMap p = new LinkedHashMap();
		p.put("Name", name);
		p.put("Type", type);
		return p;
	}

	public void setRepositoryConnection(RepositoryConnection repoConn) {
		this.repoConn = repoConn;
	}

	public RepositoryConnection getRepositoryConnection() {
		return this.repoConn;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMetadata(Metadata metadata) {
		// Any Metadata that is not a Container fails the cast with ClassCastException.
		this.dsContainer = (Container) metadata;
	}

	/**
	 * {@inheritDoc}
	 */
	public short getMetadataSubType() {
		return 0;
	}

	/**
	 * Returns a properties list as a Map. Keys are the property names
	 * (Strings), values are Objects that may be hold any type: String, Boolean,
	 * Integer, ...
	 *
	 * @return A Map
	 */
	public Map<String, Object> getProperties() {
		if (properties!= null) {
			return properties;
		}
		// Built from the definitions for the current type and adapter and cached in properties.
		properties = getProperties(getMetadata(), getPropertyDefs(getType(), getAdapterName()));

		return properties;
	}

	/**
	 * Returns the introspection properties as a Map. Given a metadata
	 * corresponding to a part of the data source (for instance : the root
	 * data source, or a specific folder). This method is used to populate a
	 * data structure with all the introspect configuration state. To be used
	 * in conjunction with {@link #getPropertyDefs(String, String)}.
	 *
	 * @param md
	 *            A metadata to be introspected.
	 * @return A Map
	 */
	public Map<String, Object> getIntrospectionProperties(Metadata md) {
		return getProperties(md, getIntrospectionPropertyDefs(md));
	}

	protected Map<String, Object> getProperties(Metadata md, List<DsPropertyDef> defs)
	{
		// For each definition the attribute value is used when set, else its default; null values
		// are left out, and type-3 values are decrypted.
		Map<String, Object> props = new HashMap<String, Object>();
		Object value = null;
		for (DsPropertyDef def : defs) {
			if (md.isAttributeSet(def.getName())) {
				value = md.getAttribute(def.getName());
			} else {
				value = def.getDefaultValue();
			}
			if (value != null) {
				if (def.getType() == 3) {
					try {
						String propValue = null;
						// EncryptedString yields its encrypted text and String is taken as is; any
						// other type leaves null to pass to decrypt.
						if (value instanceof EncryptedString) {
							propValue = ((EncryptedString)value).getEncrypted();
						} else if (value instanceof String) {
							propValue = (String) value;
						}
						props.put(def.getName(), CryptoUtil.decrypt(propValue));
					} catch (DataSourceException e) {
						// A decryption failure becomes an unchecked CompositeRuntimeException and
						// aborts the whole map.
						throw new CompositeRuntimeException(
									2942000 /* ERROR_DECRYPTING_DS_PASSWORD */,
									new Object[] {e,
										new Object[] { def.getName() } });
					}
				} else {
					props.put(def.getName(), value);
				}
			}
			// Sub-properties are collected whether or not the parent had a value.
			if (def.getSubProps() != null) {
				setSubproperties(md, props, def.getSubProps());
			}
		}
		return props;
	}

	@Override
	public Object getDsProperty(String name) {
		return getDsProperty(name, null);
	}

	@Override
	public Object getDsProperty(String name, Boolean decrypt) {
		Object result = null;
		Metadata metadata = getMetadata();
		// A set attribute wins; otherwise the definition's default is used, and an unknown name
		// gives null.
		if (metadata.isAttributeSet(name)) {
			result = metadata.getAttribute(name);
		} else {
			DsPropertyDef dsPropertyDef = getPropertyDefinition(name);
            if (dsPropertyDef == null) {
                // No default value for a non-existing property
                return null;
            }
			result = dsPropertyDef.getDefaultValue();
		}

		// Decryption happens only for an explicit TRUE; getDsProperty(name) passes null and so
		// never decrypts.
		if (decrypt != null && decrypt && result != null) {
			String propertyValue = null;
			if (result instanceof EncryptedString) {
				propertyValue = ((EncryptedString)result).getEncrypted();
			} else if (result instanceof String) {
				propertyValue = (String) result;
			} else {
				// A value that is neither EncryptedString nor String cannot be decrypted and
				// raises IllegalStateException.
				throw new IllegalStateException(
						"Unexpected type " + result.getClass() + " for encrypted property " + name);
			}

			try {
				result = CryptoUtil.decrypt(propertyValue);
			} catch (DataSourceException e) {
				throw new CompositeRuntimeException(
						2942000 /* ERROR_DECRYPTING_DS_PASSWORD */,
						new Object[] { e, new Object[] { name } });
			}
		}

		return result;
	}

	private DsPropertyDef getPropertyDefinition(String propertyName) {
		if (propertyDefinitions != null) {
            return propertyDefinitions.get(propertyName);
		}

		// Built once from getPropertyDefs for the current type and adapter; for duplicate names
		// the later definition replaces the earlier one.
		propertyDefinitions = new HashMap<String, DsPropertyDef>();

        for (DsPropertyDef dsPropertyDef : getPropertyDefs(getType(), getAdapterName()) ) {
        	propertyDefinitions.put(dsPropertyDef.getName(),  dsPropertyDef);
		}
        return propertyDefinitions.get(propertyName);
	}

	protected void setSubproperties(Metadata md, Map<String,Object> props, DsPropertyDef []subprops) {
		Object value;
		// Recursive walk that takes only set, non-null attribute values, with no defaults and no
		// decryption, unlike top-level definitions.
		for (int ndx = 0; ndx < subprops.length; ndx++) {
			value = md.getAttribute(subprops[ndx].getName());
			if (value != null) {
				props.put(subprops[ndx].getName(), value);
			}
			if (subprops[ndx].getSubProps() != null) {
				setSubproperties(md, props, subprops[ndx].getSubProps());
			}
		}

	}

	/**
	 * Given a metadata containing a part of the data source (for instance : the
	 * root data source, or a specific folder), sets a properties list. keys are
	 * taken corresponding to the parameter names from
	 * {@link #getIntrospectionPropertyDefs(Metadata)}.
	 *
	 * @param md
	 *            A metadata to be introspected.
	 * @param props
	 *            A map containing the properties to be defined.
	 */
	public void setIntrospectionProperties(Metadata md, Map<? super String, Object> props)
	{
		DsPropertyDef def;
		Object value;
		// Only names defined for this metadata are written; a null or missing value leaves the
		// attribute as it was, so a property cannot be cleared this way.
		List<DsPropertyDef> defs = getIntrospectionPropertyDefs(md);
		Iterator<DsPropertyDef> it = defs.iterator();
		while (it.hasNext()) {
			def = it.next();
			value = props.get(def.getName());
			if (value != null) {
				md.setAttribute(def.getName(), value);
			}
		}


	}

	/**
	 * Returns a List of DsPropertyDef. To be used to populate a setup screen
	 * (for instance : a creation wizard) for the data source of type
	 * 'datasourceType' and of driver 'driverName'.
	 *
	 * @param datasourceType
	 *            Type of data source (e.g. SqlServer)
	 * @param driverName
	 *            Driver name
	 * @return A List of DsPropertyDef
	 */
	public List<DsPropertyDef> getPropertyDefs(String datasourceType, String driverName) {

		// The base list holds three entries: name (not updatable), type (read-only and hidden) and
		// driverName (read-only).
		List<DsPropertyDef> defs = new ArrayList<DsPropertyDef>();
		DsPropertyDef def = new DsPropertyDef("name", "Name", true, 1, (byte) 9);
		def.setUpdatable(false);
		defs.add(def);
		def = new DsPropertyDef("type", "Type", true, 1, (byte) 9);
		def.setReadOnly(true);
		def.setVisible(false);
		defs.add(def);
		def = new DsPropertyDef("driverName", "Adapter Name", true, 1, (byte) 9);
		def.setReadOnly(true);
		defs.add(def);
		return defs;
	}
	/**
	 * Returns a List of DsPropertyDef. Given a metadata corresponding to a part
	 * of the data source (for instance : the root data source, or a specific
	 * folder). This method is used to build a dialog box asking for the
	 * parameters governing introspection. To be used in conjunction with
	 * {@link #getIntrospectionProperties(Metadata)}.
	 *
	 * @param md
	 *            A metadata to be introspected.
	 * @return A List of DsPropertyDef
	 */
	public List<DsPropertyDef> getIntrospectionPropertyDefs(Metadata md) {
		List<DsPropertyDef> defs = new ArrayList<DsPropertyDef>();
		// autoAddChildren, defaulting to TRUE, is offered only for metadata types 8 and 1; the
		// hidden selectionState entry is always added.
		if ((md.getType() == 8)
					|| (md.getType() == 1)) {
			DsPropertyDef def = new DsPropertyDef("autoAddChildren", "Detect New Resources During Re-Introspection", true, 9, (byte) 1);
			def.setDefaultValue(Boolean.TRUE);
			defs.add(def);
		}

		DsPropertyDef def = new DsPropertyDef("selectionState", true, 1, (byte) 6);
		def.setVisible(false);
		defs.add(def);
		return defs;
	}

	@Deprecated
	public int getSelectionState(Metadata md) {
		Object state = md.getAttribute("selectionState");
		// A null or blank state reads as 0; otherwise the text is parsed, e.g. "2" gives 2.
		if (state == null || state.toString().trim().equals(""))
			return 0;

		return Integer.parseInt(state.toString());
	}

	@Deprecated
	public void commit(List<SelectionState> selections) throws DataSourceException {

		/*
		 * Check if user has canceled the step-wise introspection before we
		 * build the repository
		 */
		long start = System.currentTimeMillis();
		// Cancellation is checked at three points: before building, after introspector.commit, and
		// before the final status; each hit cleans up, marks canceled, logs a cancel event and
		// returns normally.
		synchronized (introspectStatusLock) {
			if (introspectStatus.equals("Canceling step-wise Introspection")) {
				// clean up and log the cancel event

				try {
					cleanResources();
				} catch (Throwable t) {
				}

				introspectStatus = "Canceled Step-wise Introspection";

				DataSourceEventLogger.logDataSourceIntrospectCancelEvent(this,
					eventId);
				return;
			} else {
				// introspector.commit runs outside the lock once the status reads "Building
				// Repository", so cancel can interleave.
				introspectStatus = "Building Repository";
			}
		}

		/*
		 * First traverse all data and build repository for selected metadata
		 */
		try {
			if (logger.isDebug())
				logger.debug("Introspecting all selected metadata to create datasource ...");
			// The introspector must already exist, created through getChildren or getIntrospector.
			introspector.commit(selections);

			/*
			 * Check if user has canceled the step-wise introspection before we
			 * Commit the repository
			 */
			synchronized (introspectStatusLock) {
				if (introspectStatus
						.equals("Canceling step-wise Introspection")) {
					// clean up and log the cancel event

					try {
						cleanResources();
					} catch (Throwable t) {
					}

					introspectStatus = "Canceled Step-wise Introspection";

					DataSourceEventLogger.logDataSourceIntrospectCancelEvent(
						this, eventId);
					return;
				}
			}

			// After a successful build, a pass-through source that does not persist its password
			// has it cleared; a non-pass-through source gets persistPassword forced to TRUE.
			if (isPassThrough && !persistPassword) {
				dsContainer.setAttribute("password", null);
			} else if (!isPassThrough && !persistPassword) {
				if (logger.isDebug())
					logger.debug("'persistPassword' is incorrectly set to false for a non-pass-through credential data source."
							+ "Correct this field to true.");
				dsContainer.setAttribute("persistPassword", Boolean.TRUE);
			}

		} catch (Throwable e) {
			// Any failure is stored, resources cleaned and a fail event logged; a
			// CancellationException is rethrown as a new CancellationException with the same
			// message, anything else as introspectException.
			introspectException = new DataSourceException(
				2910015 /* INTROSPECTION_ERROR_DATA_SOURCE */,
				new Object[] { name }, e);
			try {
				cleanResources();
			} catch (Throwable dse) {
			}

			DataSourceEventLogger.logDataSourceIntrospectFailEvent(this,
				eventId, introspectException);

			if (e instanceof CancellationException) {
				throw new CancellationException(e.getMessage());
			}
			throw introspectException;
		}

		/*
		 * Check if user has canceled the step-wise introspection before we
		 * Commit the repository
		 */
		synchronized (introspectStatusLock) {
			if (introspectStatus.equals("Canceling step-wise Introspection")) {
				// clean up and log the cancel event

				try {
					cleanResources();
				} catch (Throwable t) {
				}

				introspectStatus = "Canceled Step-wise Introspection";

				DataSourceEventLogger.logDataSourceIntrospectCancelEvent(this,
					eventId);
				return;
			} else {
				introspectStatus = "Commiting Repository";
			}
		}

		// The report is read before the final status change.
		String report = introspector.getIntrospectReport();

		try {
			if (logger.isDebug())
				logger.debug("Commiting introspected metadata into  data source '"
					+ getPathStr() + "'...");

			if (logger.isDebug())
				logger.debug("Created metadata container for data source '"
					+ getPathStr() + "'...");

			// Inside this try only logging and the move to the finished status take place.
			synchronized (introspectStatusLock) {
				introspectStatus = "Finished Step-wise Introspection";
			}

		} catch (Throwable e) {
			introspectException = new DataSourceException(
				2910015 /* INTROSPECTION_ERROR_DATA_SOURCE */,
				new Object[] { name }, e);
			try {
				cleanResources();
			} catch (Throwable dse) {
			}

			DataSourceEventLogger.logDataSourceIntrospectFailEvent(this,
				eventId, introspectException);

			throw introspectException;
		}

		// The success event is skipped when the metadata's user id is -1974.
		if (getUserId() != -1974) {
			DataSourceEventLogger.logDataSourceIntrospectSuccessEvent(this,
				eventId, report);
		}

		// Elapsed milliseconds for the whole commit, recorded under a fixed profile key.
		ServerProfile.setTime(PROFILE_OLD_INTROSPECT_COMMIT, System.currentTimeMillis() - start);
		return;
	}
	private static final String PROFILE_OLD_INTROSPECT_COMMIT = "ds.introspect.old.commit";
	public void deleteMetadata(Metadata parent, Metadata meta) throws DataSourceException {

		// Metadata of type 8 is ignored; otherwise the parent is required, the item is marked
		// user-deleted, and its ancestors' selectionState is set to 1.
		if (meta.getType() == 8)
			return;

		if (parent == null)
			throw new IllegalArgumentException();

		AbstractIntrospector.setUserDeleted(parent, meta);
		setAncestorSelectionState(meta, 1);
	}

	public void setAncestorSelectionState(Metadata md, int selectionState) {
		// md itself is not changed; e.g. for column, table, folder, a type-8 node, root, the
		// table, folder and type-8 node are set and the walk stops there.
		Integer state = new Integer(selectionState);

		// set the state on each ancestor, stopping after the first one of type 8
		Metadata parent = md.getParent();
		while (parent != null) {
			parent.setAttribute("selectionState", state);
			if (parent.getType() == 8) {
				break;
			}
			parent = parent.getParent();
		}
	}

	public String[] getIntrospectWarnings() {
		// Null until an introspector exists.
		if (introspector == null) {
			return null;
		}
		return introspector.getIntrospectWarnings();
	}

	public String getIntrospectProgress() {
		if (introspector == null) {
			return null;
		}
		return introspector.getIntrospectProgress();
	}

	public boolean isSystemDataSource() {
		// Reads the dsContainer field rather than calling getMetadata, so an unresolved container
		// or an absent attribute gives false.
		if (dsContainer == null){
			return false;
		}
		Boolean b = (Boolean) dsContainer.getAttribute(PROP_IS_PHYSICAL_SYSTEM_DATA_SOURCE);
		return b != null && b;
	}

    public void setSystemDataSource(boolean b) {
    	// false clears the attribute instead of storing FALSE; dsContainer must already be set.
    	if (!b) {
    		dsContainer.clearAttribute(PROP_IS_PHYSICAL_SYSTEM_DATA_SOURCE);
    	} else {
    	dsContainer.setAttribute(PROP_IS_PHYSICAL_SYSTEM_DATA_SOURCE, new Boolean(b));
    	}
    }

	/**
	 * Tests reintrospect impact of a data source without persisting any of the changes.
	 */
	public boolean testImpact() {
		return false;
	}

	public void rebind(Map rebindMap) {
		// Do nothing.
	}

	public boolean isChild() {
		return isChild;
	}

	public void setChild(boolean isChild) {
		this.isChild = isChild;
	}

    /**
	 * Returns the raw capabilities of the adapter.
	 * @return Map of defined properties
	 * @throws DataSourceException
	 */
	public Map<String, Object> getAdapterCapabilities() throws DataSourceException {

		// Requires a non-null adapter.
		return getAdapter().getRawCapabilities();
	}

	/**
	 * Introspects the capabilities of this data source. By default it
	 * delegates to getAdapterCapabilities; subclasses may override it to
	 * introspect capabilities that the adapter cannot describe statically.
	 *
	 * @param tcontext
	 * @throws DataSourceException
	 */
	protected Map<String, Object> introspectCapabilities(
			TransactionContext tcontext) throws DataSourceException {
		return getAdapterCapabilities();
	}

	public final void setMetaInfoField(Capabilities metaInfo) {
		// A null here makes getMetaInfo recompute on its next call.
		this.metaInfo.set(metaInfo);
	}
	protected Capabilities getMetaInfoField() {
		return metaInfo.get();
	}

	public boolean supportsDataShipAsTarget() {
		return supportsDatashipAsTarget;
	}

	public boolean supportsDataShipAsSource() {
		return supportsDataShip;
	}

	public String getTempTableContainerPath()
	{
		return destinationSchema;
	}

	public void setAuthentication(String authentication){
		this.authentication = authentication;
	}
	public String getAuthentication(){
		return authentication;
	}

	public void setSpn(String spn){
		this.spn = spn;
	}
	public String getSpn(){
		return spn;
	}

	public String getCatagory() {
		// Web-service types map to "Service" and file types to "File"; every other type, including
		// application, messaging, unknown or null types, maps to "Relational".
		if (WEB_SERVICE.contains(getType())) {
			return "Service";
		} else if (FILE.contains(getType())) {
			return "File";
		} else {
			return "Relational";
		}

	}

	public boolean getSupportsStarSchema() {
		return false;
	}

	public String getMaxSourceSideCardinalityForSJ() {
		return "";
	}

	public String getMinTargetToSourceRatioForSJ() {
		return "";
	}

	public int getMaxNumberForOrSyntax() {
		// No limit by default.
		return Integer.MAX_VALUE;
	}

	public boolean getSupportsDataship() {
		return supportsDataShip;
	}

	public void setSupportsDataship(boolean supportsDataship) {
		this.supportsDataShip = supportsDataship;
	}

	public boolean getSupportsDatashipAsTarget() {
		return supportsDatashipAsTarget;
	}

	public void setSupportsDatashipAsTarget(boolean supportsDatashipAsTarget) {
		this.supportsDatashipAsTarget = supportsDatashipAsTarget;
	}

	public long getLowerBoundForDataShip() {
		return lowerBoundForDataShip;
	}

	public void setLowerBoundForDataShip(long lowerBound){
		this.lowerBoundForDataShip = lowerBound;
	}

	public long getUpperBoundForDataShip() {
		return upperBoundForDataShip;
	}

	public void setUpperBoundForDataShip(long upperbound) {
		this.upperBoundForDataShip = upperbound;
	}

	public String getDestinationSchema() {
		return destinationSchema;
	}

	public void setDestinationSchema(String destinationSchema) {
		this.destinationSchema = destinationSchema;
	}

	public String getDataShipTempTablePrefix()
	{
		return tempTablePrefix;
	}

	public void setDataShipTempTablePrefix(String tempTablePrefix)
	{
		this.tempTablePrefix = tempTablePrefix;
	}
	public boolean getSupportsDBLink() {
		return supportsDBLink;
	}

	public void setSupportsDBLink(boolean supportsDBLink) {
		this.supportsDBLink = supportsDBLink;
	}

	public int getMaxTableNameLength(TransactionContext tcontext) {
		// The capability value is used unless it is 0 or any exception occurs, both of which give
		// Integer.MAX_VALUE; e.g. 30 gives 30.
		int maxTableNameLength = Integer.MAX_VALUE;
		try {
			Capabilities cap = getMetaInfo(tcontext);
			maxTableNameLength = cap.getInteger("jdbcds.table.name.max_length");
			if (maxTableNameLength == 0)
				maxTableNameLength = Integer.MAX_VALUE;
		} catch (Exception e) {
			if (logger.isDebug())
				logger.debug("Couldn't get Max allowed table name length ", e);

		}
		return maxTableNameLength;
	}

	@SuppressWarnings("unchecked")
	public String getNativeLinkTo(DataSource dataSource) {
		// Returns the name of the first link, in the map's iteration order, whose path equals the
		// other data source's path; null when the flag is off or absent, the map is absent, or
		// nothing matches.
		Boolean supportsDBLink = (Boolean) getDsProperty("supportsDBLink");
		if (supportsDBLink == null || !(supportsDBLink)) {
			return null;
		}
		else {
			Map<String, String> linkMaps = (Map<String, String>) getDsProperty("DBLinkList");
			if (linkMaps == null) {
				return null;
			}
			Iterator<Map.Entry<String, String>> it = linkMaps.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String linkName = entry.getKey();
				String linkPath = entry.getValue();
				if (dataSource.getPathStr().equals(linkPath)) {
					return linkName;
				}
			}
			return null;
		}
	}

	public void setLinkedTableSuffix(String linkedTableSuffix) {
		this.linkedTableSuffix = linkedTableSuffix;
	}

	public String getLinkedTableSuffix() {
		return linkedTableSuffix;
	}

	public CacheRefreshThread.Metrics loadViewCache(Table targetTable, Table sourceTable,
			int cacheKind, MeterListener meterListener,
			TransactionContext transactionContext, boolean isInOtpsMode)
		throws Exception {
		// The base class has no native cache loading; subclasses override this.
		throw new CacheNativeLoadingNotSupportedException(
				"Native cache loading is not supported.");
	}
	public void postLoadViewCache(boolean loadStatus, Table targetTable,
			TransactionContext transactionContext) {
		/* Do nothing, override if needed. */
	}

	public CacheRefreshThread.Metrics loadData(final Table targetTable,
			final List<Column> columns,
			final Collection<TableCursor> tableCursors,
			Resource cachedResource,
			final Integer maxCachedBlockSize,
			final TransactionContext transactionContext)
		throws Exception {

		// The base class has no data loading; subclasses override this.
		throw new DataLoadNotSupportedException();
	}

	public DataTransfer createExternalDataTransfer() {
		return null;
	}

	public CisProxyTransferTask createCISProxyDataTransferTask(
			TransferTask.ConcreteType concreteType) {
		// The three concrete types each get a new handler and any other throws;
		// supportsDataTransferTask accepts the same three whatever the target table or
		// cardinality.
		if (TransferTask.ConcreteType.DataSrcImport.equals(concreteType)) {
			return new DataSrcConnDataImportHandlerImpl();
		} else if (TransferTask.ConcreteType.DataSrcExport.equals(concreteType)) {
			return new DataSrcConnDataExportHandlerImpl();
		} else if (TransferTask.ConcreteType.CursorExport.equals(concreteType)) {
			return new CursorDataExportHandlerImpl();
		} else {
			throw new UnsupportedOperationException("Method createCISProxyDataTransferTask(String) " +
					"not supports concrete type " + concreteType + ".");
		}
	}

	public boolean supportsDataTransferTask(
			TransferTask.ConcreteType concreteType, Table targetTable, long srcCardinality) {
		if (TransferTask.ConcreteType.DataSrcImport.equals(concreteType)) {
			return true;
		} else if (TransferTask.ConcreteType.DataSrcExport.equals(concreteType)) {
			return true;
		} else if (TransferTask.ConcreteType.CursorExport.equals(concreteType)) {
			return true;
		}
		return false;
	}


	public DDLGenerator.Listener getListener(DDLGenerator ddlGenerator) {
		return null;
	}
	/**
	 * Always creates a new connection and never stores it in the context with putConnection; with
	 * a non-null context it still gets a work unit, and a null context skips registration and the
	 * finished check.
	 */
	public final synchronized DataSourceConnection getDataSourceConnection(
			TransactionContext tcontext, String url, String driverClassName)
			throws DataSourceException {
		checkEnabledStatus();
		long start = System.nanoTime();
		DataSourceConnection conn = null;
		try {
			if (logger.isDebug() && tcontext != null)
				logger.debug("Creating additional IafConnection for transaction.id="
					+ tcontext.getId() + " in data source=" + getPathStr());
			long startCreate = System.nanoTime();
			conn = createIafConnection(tcontext, url, driverClassName);
			long startInit = System.nanoTime();
			try {
				((AbstractConnection)conn).init();
			} catch (Exception e) {
				throw new DataSourceException(e);
			}
			if (logger.isDebug() && tcontext != null)
				logger.debug("Successfully created " + conn.getClass().getName()
					+ " for transaction.id=" + tcontext.getId()
					+ " in data source=" + getPathStr());
			if (tcontext != null) {
				long startWU = System.nanoTime();
				ConnectionTxnWUnit unit = new ConnectionTxnWUnit(conn);
				conn.setTransactionWorkUnit(unit);
				long startWUPut = System.nanoTime();
				tcontext.addWorkUnit(unit, null);
				long end = System.nanoTime();
				if (ServerProfile.isDetailedProfilingOn()) {
					ServerProfile.setNanoTime("ds.jdbc.connection.get", end - start);
					ServerProfile.setNanoTime("ds.jdbc.connection.get.create", startInit - startCreate);
					ServerProfile.setNanoTime("ds.jdbc.connection.get.init", startWU - startInit);
					ServerProfile.setNanoTime("ds.jdbc.connection.get.wuput", startWUPut - startWU);
				}
			}
		} finally {
			/*
			 * The following logic handles closing the connection if the
			 * transaction has been finished during the creation or
			 * initialization of the connection.
			 */
			if (tcontext != null && tcontext.isFinished()) {
				try {
					if (logger.isDebug())
						logger.debug(new StringBuilder()
								.append("Closing ")
								.append(conn.getClass().getName())
								.append(" for transaction.id=")
								.append(tcontext.getId())
								.append(" because transaction is closed during")
								.append(" IafConnection initialization.")
								.toString());
					conn.close();
				} catch (IafException e) {
					// an invalid connection is expected here, log any other error
					if (e.getErrorCode() != 2910010 /* INVALID_IAF_CONNECTION_YET */) {
						logger.log(e);
					}
				} catch (Exception e) {
					logger.log(e);
				}
				throw new DataSourceException(3961000 /* TRANSACTION_FINISHED*/,
						new Object[] { name });
			}
		}
		return conn;
	}
	protected DataSourceConnection createIafConnection(
			TransactionContext tcontext, String url, String driverClassName)
			throws DataSourceException {
		// The base class has no URL-and-driver variant; subclasses override this.
		throw new UnsupportedOperationException("createIafConnection(TransactionContext, String, String) is not supported.");
	}

	public List<String> getNativeQuery(String sqlString) {
		return null;
	}

	public NativeSerializer[] getNativeSerializers(
			PrimitiveDataType[] datatypes) {
		// Returns an array of the same length filled with nulls; subclasses supply real
		// serializers.
		return new NativeSerializer[datatypes.length];
	}
}
