/*
 * Builds a console view of cache state for cached tables, procedures and policies, and runs enable
 * and refresh actions on selected rows. getCacheConsoleData walks the complete status map from
 * DefaultCacheManager once per call, producing one main row per resource or per variant, refresh
 * rows for variants that are or recently were refreshing, and totals of failures and storage.
 * getMetaData builds and caches, per locale, a tree type with summary elements, three action
 * elements and two tables; getUpdates fills that type positionally from getCacheConsoleData, so
 * the column order in both methods must stay aligned. Row keys built here are type name, delimiter
 * and resource path, plus delimiter and parameter key for variants; doAction sends them to
 * convertKeysToPathTypeVariants to recover path and type.
 */
package com.telrator.server.cache;

import com.telrator.common.console.ConsoleConstants;
import com.telrator.common.console.TableActionEnableValidator;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordData;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.TableData;
import com.telrator.data.Value;
import com.telrator.data.console.ConsoleDataType;
import com.telrator.data.console.ConsoleStatusValue;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.console.Console;
import com.telrator.server.console.ConsoleManager;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CacheConsole extends Console {

	/**
	 * Separates the parts of a row key, both when keys are built in getCacheConsoleData and when
	 * they are parsed in convertKeysToPathTypeVariants, so both sides must use this same value.
	 */
	private static final String CACHE_DELIMETER = "_x0002_";
	private static final String TABLE_PREFIX = "Table" + CACHE_DELIMETER;
	private static final String PROCEDURE_PREFIX = "Procedure" + CACHE_DELIMETER;
	private static final String POLICY_PREFIX = "Policy" + CACHE_DELIMETER;

	/**
	 * Guarded by the synchronized init, so repeated init calls create and register at most one
	 * instance through that path.
	 */
	private static boolean initialized = false;
	/**
	 * Per-locale metadata built by getMetaData; it is read and written only inside that
	 * synchronized method.
	 */
	private HashMap<Locale,RecordDataType> i18nMetadata = new HashMap<Locale,RecordDataType>();

	/**
	 * These action types and names are assigned each time getMetaData builds metadata for a locale
	 * not yet cached, so they hold the values of the last locale built.
	 */
	private ConsoleDataType cacheScheduleActionType;
	private ConsoleDataType enableType;
	private ConsoleDataType refreshType;
	private ConsoleDataType clearType;
	private String enableActionName;
	private String refreshActionName;
	private String clearActionName;

	/**
	 * Set while building table 1 and reused as the message column type of table 2 in the same
	 * build.
	 */
	private ConsoleDataType messageType;

	/**
	 * Constructing the console is enough to publish it, because the constructor registers itself
	 * with ConsoleManager.
	 */
	public static synchronized void init() {
		if (!initialized) {
			new CacheConsole();
			initialized = true;
		}
	}

	/**
	 * Registration happens inside the constructor, so every instance created, through init or
	 * directly, is handed to ConsoleManager.
	 */
	public CacheConsole() {
		super(3, ConsoleConstants.NAMES[3], true, false);
		ConsoleManager.getInstance().register(this);
	}

	@Override
	public AggregateStatus getAggregateStatus() {
		CacheConsoleData ccd = null;
		RepositoryConnection repoConn = null;
		try {
			repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
			ccd = getCacheConsoleData(repoConn);
		} finally {
			if (repoConn != null && !repoConn.isClosed()) {
				repoConn.close(true);
			}
		}

		return ccd.getStatus();
	}

	/**
	 * Builds a fresh CacheConsoleData on each call from the repository-wide status map; rows are
	 * added in map iteration order, and totals count each resource once no matter how many
	 * variants it has.
	 */
	public CacheConsoleData getCacheConsoleData(RepositoryConnection repoConn) {
		CacheConsoleData ccd = new CacheConsoleData();

		Map statusMap = DefaultCacheManager.getInstance().getCompleteCacheStatusMap(repoConn);
		Iterator ii = statusMap.values().iterator();
		while (ii.hasNext()) {
			CacheStatus cs = (CacheStatus)ii.next();
			Path p = new Path(cs.getResourcePath());
			String name = p.getName();
			String path = p.getParentPath().toString();
			String type = null;
			// Only resource type codes 2, 3 and 20 are accepted, mapped to the same prefixes
			// convertKeysToPathTypeVariants parses; any other code aborts the whole build with a
			// CacheException, so a new type must be added in both places.
			switch (cs.getResourceType()) {
			case 2:  type = "Table"; break;
			case 3:  type = "Procedure"; break;
			case 20: type = "Policy"; break;
			default: throw new CacheException(1900005, cs.getResourceType(), cs.getResourcePath());
			}
			// For example, a table at "/shared/t1" gets the key "Table" + delimiter +
			// "/shared/t1"; variant rows extend this key.
			String baseTableKey = type + CACHE_DELIMETER + cs.getResourcePath();

			List<CacheVariantStatus> variants = cs.getVariantsList();
			// A resource with no variants gets one summary row; its durations are -1 and its
			// success and access counts 0, since only resource-level status values are used here.
			if (variants.isEmpty()) {
				String message = cs.getMessage();

				CacheConsoleRow row = new CacheConsoleRow();
				row.setTableKey(baseTableKey);
				row.setName(name);
				row.setPath(path);
				row.setParamKey("");
				row.setStatus(cs.getStatus());
				row.setType(type);
				row.setLastRefresh(new Date(cs.getLastSuccessLoadTime()));
				row.setLastRefreshDuration(-1);
				row.setNumSuccessLoads(0);
				row.setLastFailedRefresh(new Date(cs.getLastFailedLoadTime()));
				row.setLastFailedRefreshDuration(-1);
				row.setNumFailedLoads(cs.getNumFailedLoad());
				row.setLastAccess(new Date(cs.getLastAccessTime()));
				row.setNumAccess(0);
				row.setStorageUsed(cs.getStorageUsed());
				row.setMessage((message == null ? "" : message));
				ccd.rows.add(row);

				// We also have to track the total refresh failures, total storage
				ccd.totRefFail += cs.getNumFailedLoad();

				long storageUsed = cs.getStorageUsed();
				// Policy storage (type 20) and non-positive storage values are left out of the
				// total storage figure.
				if (cs.getResourceType() != 20 && storageUsed > 0) {
					ccd.storUsed  += storageUsed;
				}
			} else {
				Iterator vi = variants.iterator();
				while (vi.hasNext()) {
					CacheVariantStatus variant = (CacheVariantStatus)vi.next();
					String paramKey = variant.getParameterKey();
					// A null parameter key leaves the base key unchanged, so such a variant row
					// shares its key with the resource and parses back with no variant.
					String tableKey = baseTableKey + (paramKey == null ? "" : CACHE_DELIMETER + variant.getParameterKey());
					String message  = variant.getMessage();

					CacheConsoleRow row = new CacheConsoleRow();
					row.setTableKey(tableKey);
					row.setName(name);
					row.setPath(path);
					row.setParamKey(paramKey == null ? "" : paramKey);
					// The resource's global status overrides each variant's own status unless it
					// is "UNKNOWN".
					String cStatus = cs.getGlobalStatus();
					if ("UNKNOWN".equals(cStatus)) {
						row.setStatus(variant.getStatus());
					} else {
						row.setStatus(cStatus);
					}
					row.setType(type);
					row.setLastRefresh(new Date(variant.getLastSuccessLoadTime()));
					row.setLastRefreshDuration(variant.getLastSuccessLoadDuration());
					row.setNumSuccessLoads(variant.getNumSuccessLoad());
					row.setLastFailedRefresh(new Date(variant.getLastFailedLoadTime()));
					row.setLastFailedRefreshDuration(variant.getLastFailedLoadDuration());
					row.setNumFailedLoads(variant.getNumFailedLoad());
					row.setLastAccess(new Date(variant.getLastAccessTime()));
					row.setNumAccess(variant.getNumAccess());
					row.setStorageUsed(variant.getStorageUsed());
					row.setMessage((message == null ? "" : message));
					ccd.rows.add(row);

					// Now we do the refresh table stuff
					if (variant.isOrWasRecentlyRefreshing()) {
						CacheConsoleRefreshRow refreshRow = new CacheConsoleRefreshRow();
						String reason   = variant.getLastRefreshReason();
						long   duration = variant.getRefreshDuration();
						// A negative refresh duration falls back to the last load duration; for
						// example, a refresh duration of -1 with a last load duration of 4000
						// gives an end time of start + 4000 ms.
						if (duration < 0) {
							duration = variant.getLastLoadDuration();
						}
						refreshRow.setTableKey(tableKey);
						refreshRow.setName(name);
						refreshRow.setPath(path);
						refreshRow.setParamKey(paramKey == null ? "" : paramKey);
						refreshRow.setStatus(variant.getRefreshStatus());
						refreshRow.setType(type);
						refreshRow.setRefreshReason(reason == null ? "" : reason);
						refreshRow.setInProgressStart(new Date(variant.getLastLoadStartTime()));
						refreshRow.setInProgressDuration(duration);
						refreshRow.setInProgressBytes(variant.getRefreshBytes());
						refreshRow.setInProgressEnd(new Date(variant.getLastLoadStartTime()+duration));
						refreshRow.setMessage((message == null ? "" : message));
						ccd.refreshRows.add(refreshRow);
					}
				}

				// We also have to track the total refresh failures, total storage, once per resource
				ccd.totRefFail += cs.getNumFailedLoad();

				long storageUsed = cs.getStorageUsed();
				if (cs.getResourceType() != 20 && storageUsed > 0) {
					ccd.storUsed  += storageUsed;
				}
			}
		}

		return ccd;
	}

	@Override
	public void doAction(TransactionContext tcontext, String systemName, List<String> keys) {
		// Called for its side effect: it loads the default locale's resources, from which the
		// action names compared below come.
		getMetaData(Locale.getDefault());

		RepositoryConnection repoConn = null;

		// Parsing runs outside the try block, so a key with an unknown prefix surfaces as the
		// CacheException thrown by the parser itself rather than a wrapped one.
		List<PathTypeVariant> pathTypeVariants = convertKeysToPathTypeVariants( keys );

		// Each variant is rebuilt with a null variant so the set, through PathTypeVariant's equals
		// and hashCode, keeps one entry per path and type; selecting two variants of the same
		// procedure therefore toggles or refreshes it once.
		Set<PathTypeVariant> uniquePathTypes = new HashSet<PathTypeVariant>();
		for ( PathTypeVariant pathTypeVariant : pathTypeVariants)
		{
			// A HashSet gives no order, so resources are processed in no particular sequence.
			uniquePathTypes.add( new PathTypeVariant( pathTypeVariant.getPath(), pathTypeVariant.getType(), null ) );
		}

		try {
			// All changes go through the transaction's writable connection.
			repoConn = tcontext.getWritableRepositoryConnection();

			// The action name from the client is matched case-insensitively against the default
			// locale's name, not the client's; a name matching neither branch does nothing.
			if (getName(Locale.getDefault(), ".row.name.enable").equalsIgnoreCase(systemName)) {  // ENABLE action
				for (PathTypeVariant pathType : uniquePathTypes)
				{
					// Resources not found are skipped without error.
					Resource resource = repoConn.getResource(pathType.getPath(), pathType.getType(), 2);
					if (resource != null) {
						// Each resource's flag is flipped independently, so a selection with mixed
						// states ends with each state reversed rather than all alike.
						boolean currentlyEnabled = CacheApi.isCacheEnabled(resource);
						CacheApi.setCacheEnabled(resource, !currentlyEnabled);

						// When changing an attribute like this, must check for impact.
						ImpactApi.testImpact(repoConn, resource);
						ImpactApi.checkDependents(repoConn, resource);
					}
				}

			} else if (getName(Locale.getDefault(), ".row.name.refresh").equalsIgnoreCase(systemName)) {  // REFRESH action
				for (PathTypeVariant pathType : uniquePathTypes)
				{
					Path path = pathType.getPath();
					short type = pathType.getType();
					// Refreshes each unique path and type once through CacheApi, within the
					// current transaction context.
					CacheApi.refreshResourceCache(tcontext, path, type);
				}
			}

		} catch (Exception e) {
			// Any exception raised while acting, including ones from CacheApi or ImpactApi,
			// reaches the caller as a CacheException.
			throw new CacheException(e);
		}
	}

	@Override
	public synchronized RecordDataType getMetaData(Locale clientLocale) {
		RecordDataType metadata = i18nMetadata.get(clientLocale);
		if (metadata != null) {
			return metadata;
		}

		DataType dt = null;
		RecordDataType rdt = null;
		String s = null;

		metadata = DataTypeFactory.createTreeDataType(getDisplayName(clientLocale));
		i18nMetadata.put(clientLocale, metadata);

		// TOP ROW First Element
		s = getName(clientLocale,".row.name.status");
		dt = ConsoleDataType.DATA_TYPE_STATUS;
		metadata.addElement(s, dt, (byte) 2).setConsoleDisplayHint(257);

		// TOP ROW Second Element
		s = getName(clientLocale,".row.name.totalCacheRefreshFailures");
		dt = DataTypeFactory.createIntegerDataType(s);
		metadata.addElement(s, dt, (byte) 2);

		// TOP ROW Third Element
		s = getName(clientLocale,".row.name.storageUsed");
		dt = ConsoleDataType.DATA_TYPE_BYTE_SIZE;
		metadata.addElement(s, dt, (byte) 2);


		// Table displayname
		s = getName(clientLocale,".table.displayname");
		rdt = DataTypeFactory.createTableDataType(s);
		// The table display name is passed to each action type, tying the actions to the first
		// table by that name.
		String tableName = s;

		// Top row Fourth Element
		s = getName(clientLocale,".row.name.enable");
		enableActionName = s;
		enableType = ConsoleDataType.createActionDataType(
				s,
				s,
				true,
				null,
				null,
				tableName,
				TableActionEnableValidator.class.getName());
		metadata.addElement(s, enableType, (byte) 2).setConsoleDisplayHint(2048);

		// Top row Fifth Element
		s = getName(clientLocale,".row.name.cacheScheduleAction");
		// doAction matches only the enable and refresh names, so this action's name takes neither
		// of its branches.
		cacheScheduleActionType = ConsoleDataType.createActionDataType(
				s,
				s,
				false,
				null,
				"cacheSchedule",
				tableName,
				TableActionEnableValidator.class.getName());
		metadata.addElement(s, cacheScheduleActionType, (byte) 2).setConsoleDisplayHint(2048);

		// Top Row Sixth Element
		s = getName(clientLocale,".row.name.refresh");
		refreshActionName = s;
		refreshType = ConsoleDataType.createActionDataType(
				s,
				s,
				true,
				null,
				null,
				tableName,
				TableActionEnableValidator.class.getName());
		metadata.addElement(s, refreshType, (byte) 2).setConsoleDisplayHint(2048);


		// TABLE 1
		rdt.addElement("table.key", DATA_TYPE_HIDDEN_TABLE_COLUMN, (byte) 2);

		s = getName(clientLocale,".table.column.name.name");
		dt = DataTypeFactory.createStringDataType(s);
		rdt.addElement(s, dt, (byte) 2);

		s = getName(clientLocale,".table.column.name.path");
		dt = DataTypeFactory.createStringDataType(s);
		rdt.addElement(s, dt, (byte) 2).setConsoleDisplayHint(65536);

		s = getName(clientLocale,".table.column.name.status");
		dt = ConsoleDataType.createStatusDataType(s, false);
		rdt.addElement(s, dt, (byte) 2);

		s = getName(clientLocale,".table.column.name.type");
		dt = DataTypeFactory.createStringDataType(s);
		rdt.addElement(s, dt, (byte) 2);

		s = getName(clientLocale,".table.column.name.variant");
		dt = DataTypeFactory.createStringDataType(s);
		rdt.addElement(s, dt, (byte) 2);

		s = getName(clientLocale,".table.column.name.lastRefresh");
		dt = DataTypeFactory.createDateTimeDataType(s);
		rdt.addElement(s, dt, (byte) 2);

		s = getName(clientLocale,".table.column.name.lastSuccessDuration");
		dt = ConsoleDataType.createDurationDataType(s);
		rdt.addElement(s, dt, (byte) 2).setConsoleDisplayHint(65536);

		s = getName(clientLocale,".table.column.name.numSuccess");
		dt = DataTypeFactory.createIntegerDataType(s);
		rdt.addElement(s, dt, (byte) 2).setConsoleDisplayHint(65536);

		s = getName(clientLocale,".table.column.name.lastFailedRefresh");
		dt = DataTypeFactory.createDateTimeDataType(s);
		rdt.addElement(s, dt, (byte) 2);

		s = getName(clientLocale,".table.column.name.lastFailedDuration");
		dt = ConsoleDataType.createDurationDataType(s);
		rdt.addElement(s, dt, (byte) 2).setConsoleDisplayHint(65536);

		s = getName(clientLocale,".table.column.name.numFailed");
		dt = DataTypeFactory.createIntegerDataType(s);
		rdt.addElement(s, dt, (byte) 2).setConsoleDisplayHint(65536);


		s = getName(clientLocale,".table.column.name.lastAccess");
		dt = DataTypeFactory.createDateTimeDataType(s);
		rdt.addElement(s, dt, (byte) 2);

		s = getName(clientLocale,".table.column.name.numAccess");
		dt = DataTypeFactory.createIntegerDataType(s);
		rdt.addElement(s, dt, (byte) 2).setConsoleDisplayHint(65536);

		s = getName(clientLocale,".table.column.name.storageUsed");
		dt = ConsoleDataType.DATA_TYPE_BYTE_SIZE;
		rdt.addElement(s, dt, (byte) 2);

		s = getName(clientLocale,".table.column.name.message");
		dt = ConsoleDataType.createTextAreaDataType(s, 7);
		// Kept for reuse as the second table's message column.
		messageType = (ConsoleDataType)dt;
		rdt.addElement(s, dt, (byte) 2).setConsoleDisplayHint(65536);

		s = getName(clientLocale,".table.displayname");
		// The table is attached to the tree under its display name, which getUpdates uses to look
		// it up again.
		metadata.addElement(s, rdt, (byte) 2);

		// TABLE 2
		s = getName(clientLocale,".table2.displayname");
		rdt = DataTypeFactory.createTableDataType(s);
		// The second table also starts with the hidden key column, so its rows carry the same keys
		// as the main table's rows.
		rdt.addElement("table.key", DATA_TYPE_HIDDEN_TABLE_COLUMN, (byte) 2);

		s = getName(clientLocale,".table2.column.name.name");
		dt = DataTypeFactory.createStringDataType(s);
		rdt.addElement(s, dt, (byte) 2);

		s = getName(clientLocale,".table2.column.name.path");
		dt = DataTypeFactory.createStringDataType(s);
		rdt.addElement(s, dt, (byte) 2).setConsoleDisplayHint(65536);

		s = getName(clientLocale,".table2.column.name.status");
		dt = ConsoleDataType.createStatusDataType(s, false);
		rdt.addElement(s, dt, (byte) 2);

		s = getName(clientLocale,".table2.column.name.type");
		dt = DataTypeFactory.createStringDataType(s);
		rdt.addElement(s, dt, (byte) 2);

		s = getName(clientLocale,".table2.column.name.variant");
		dt = DataTypeFactory.createStringDataType(s);
		rdt.addElement(s, dt, (byte) 2);

		s = getName(clientLocale,".table2.column.name.reason");
		dt = DataTypeFactory.createStringDataType(s);
		rdt.addElement(s, dt, (byte) 2);

		s = getName(clientLocale,".table2.column.name.inProgressStart");
		dt = DataTypeFactory.createDateTimeDataType(s);
		rdt.addElement(s, dt, (byte) 2);

		s = getName(clientLocale,".table2.column.name.inProgressDuration");
		dt = ConsoleDataType.createDurationDataType(s);
		rdt.addElement(s, dt, (byte) 2);

		s = getName(clientLocale,".table2.column.name.inProgressBytes");
		dt = ConsoleDataType.DATA_TYPE_BYTE_SIZE;
		rdt.addElement(s, dt, (byte) 2);

		s = getName(clientLocale,".table2.column.name.inProgressEnd");
		dt = DataTypeFactory.createDateTimeDataType(s);
		rdt.addElement(s, dt, (byte) 1).setConsoleDisplayHint(65536);

		// Uses the first table's message column name and the stored message type, so both tables
		// show the message column alike.
		s = getName(clientLocale,".table.column.name.message");
		dt = messageType;
		rdt.addElement(s, dt, (byte) 2).setConsoleDisplayHint(65536);

		s = getName(clientLocale,".table2.displayname");
		metadata.addElement(s, rdt, (byte) 2);

		return metadata;
	}

	@Override
	public UpdateResult getUpdates(RepositoryConnection repoConn, int maxHistory, long lastUpdate, boolean wantKeys, Locale clientLocale) {
		List<String> keys = null;
		if (wantKeys) {
			keys = new ArrayList<String>();
		}

		RecordDataType metadata = getMetaData(clientLocale);
		// These names must equal the ones getMetaData used when adding the tables, or the element
		// lookups below find nothing.
		String tableDisplayName = getName(clientLocale,".table.displayname");
		String table2DisplayName = getName(clientLocale,".table2.displayname");

		RecordData data = new RecordData(metadata);
		String s = null;
		Value v = null;

		CacheConsoleData ccd = getCacheConsoleData(repoConn);

		s = getName(clientLocale,".row.name.status");
		data.add(s, s, getStatus(clientLocale,ccd.getStatus()));

		s = getName(clientLocale,".row.name.totalCacheRefreshFailures");
		v = JdbcDataTypes.INTEGER.createValue();
		v.setInteger(ccd.totalCacheRefreshFailures(), false);
		data.add(s, s, v);

		s = getName(clientLocale,".row.name.storageUsed");
		data.add(s, s, ConsoleDataType.createByteSizeValue(ccd.storageUsed(), false));

		// Top Row Fourth Element
		s = getName(clientLocale,".row.name.enable");
		// Action values are created from the action types stored in this locale's metadata, not
		// from the instance fields.
		data.add(s, s, ((ConsoleDataType)metadata.getElement(s).getDataType()).createActionValue());

		// Top Row Fifth Element
		s = getName(clientLocale,".row.name.cacheScheduleAction");
		data.add(s, s, ((ConsoleDataType)metadata.getElement(s).getDataType()).createActionValue());

		// Top Row Sixth Element
		s = getName(clientLocale,".row.name.refresh");
		data.add(s, s, ((ConsoleDataType)metadata.getElement(s).getDataType()).createActionValue());

		// Table 1 first (main table)
		RecordElement tableElement =  metadata.getElement(tableDisplayName);
		TableData tableData = new TableData((RecordDataType)tableElement.getDataType());
		// Rows come through the getRows filter with maxHistory, lastUpdate and keys; this filtered
		// list is also searched below when filling the second table.
		List<CacheConsoleRow> list = ccd.getRows(maxHistory, lastUpdate, keys);
		Iterator li = list.iterator();
		while (li.hasNext()) {
			CacheConsoleRow cr = (CacheConsoleRow)li.next();
			int ndx = 0;
			// The value array follows the table type's element order, so each ndx++ below must
			// match the column order built in getMetaData.
			Value[] row = ((RecordDataType)tableElement.getDataType()).createValueArray();

			ConsoleStatusValue status = ccd.getStatusValue(cr.getStatus());
			// Records each row's severity under its key; purgeStatusCache runs at the end with the
			// collected keys.
			updateStatusCache(cr.getTableKey(), STATUS_SEVERITY[status.getSeverity()]);

			row[ndx++].setString(cr.getTableKey());  //key
			row[ndx++].setString(cr.getName());      //name
			row[ndx++].setString(cr.getPath());      //path
			// Status is a ready-made value, so it replaces the array slot instead of being set
			// into it.
			row[ndx++] = status;                     //status
			row[ndx++].setString(cr.getType());      //type
			row[ndx++].setString(cr.getParamKey());  //variant
			row[ndx++].setDate(cr.getLastRefresh());                              //lastRefresh
			row[ndx++] = ConsoleDataType.createDurationValue(                     //lastRefreshDuration
					cr.getLastRefreshDuration());
			row[ndx++].setInteger(cr.getNumSuccessLoads(), true);                 //numSuccess
			row[ndx++].setDate(cr.getLastFailedRefresh());                        //lastFailedRefresh
			row[ndx++] = ConsoleDataType.createDurationValue(                     //lastFailedDuration
					cr.getLastFailedRefreshDuration());
			row[ndx++].setInteger(cr.getNumFailedLoads(), true);                  //numFailed
			row[ndx++].setDate(cr.getLastAccess());                               //lastAccess
			row[ndx++].setInteger(cr.getNumAccess(), true);                       //numAccess
			long storageUsed = cr.getStorageUsed();
			if (storageUsed < 0)
				storageUsed = -3;
			row[ndx++] = ConsoleDataType.createByteSizeValue(storageUsed, false);  //storageUsed
			row[ndx++].setString(cr.getMessage());                                 //message

			tableData.addRow(row);
		}

		Value tableValue = tableData.getDataType().createValue();
		tableValue.setTableCursorFactory(tableData);
		data.add(tableDisplayName, tableDisplayName, tableValue);

		// Table 2: in-progress and recently finished refreshes
		RecordElement table2Element = metadata.getElement(table2DisplayName);
		TableData table2Data = new TableData((RecordDataType)table2Element.getDataType());
		List<CacheConsoleRefreshRow> refreshList = ccd.getRefreshRows(maxHistory, lastUpdate, keys);
		Iterator rli = refreshList.iterator();
		while (rli.hasNext()) {
			CacheConsoleRefreshRow cr = (CacheConsoleRefreshRow)rli.next();
			int ndx = 0;
			Value[] row = ((RecordDataType)table2Element.getDataType()).createValueArray();

			ConsoleStatusValue status = ccd.getRefreshStatusValue(cr.getStatus());

			row[ndx++].setString(cr.getTableKey());  //key
			row[ndx++].setString(cr.getName());      //name
			row[ndx++].setString(cr.getPath());      //path
			row[ndx++] = status;                     //status
			row[ndx++].setString(cr.getType());      //type
			row[ndx++].setString(cr.getParamKey());  //variant
			row[ndx++].setString(cr.getRefreshReason());                         //reason
			row[ndx++].setDate(cr.getInProgressStart());                         //inProgressStart
			long duration = cr.getInProgressDuration();
			long refreshBytes = cr.getInProgressBytes();
			// For a successful refresh, take duration and size from the matching main table row
			if ("SUCCESS".equalsIgnoreCase(cr.getStatus())) {
				Iterator lri = list.iterator();
				while (lri.hasNext()) {
					CacheConsoleRow lcr = (CacheConsoleRow)lri.next();
					if (lcr.getTableKey().equals(cr.getTableKey())) {
						duration = lcr.getLastRefreshDuration();
						refreshBytes = lcr.getStorageUsed();
						break;
					}
				}
			}
			// Normalization runs after the lookup, so it also covers values taken from a main row.
			if (duration < 0)
				duration = -1;
			row[ndx++] = ConsoleDataType.createDurationValue(duration);  //inProgressDuration
			if (refreshBytes < 0)
				refreshBytes = -2;
			row[ndx++] = ConsoleDataType.createByteSizeValue(refreshBytes, false); //inProgressBytes
			// The end time is shown only for successful refreshes, computed as start plus the
			// normalized duration; for example, a start at 10:00:00 with a duration of 2500 ms
			// ends at 10:00:02.5.
			if ("SUCCESS".equalsIgnoreCase(cr.getStatus())) {
				row[ndx++].setDate(new Date(cr.getInProgressStart().getTime()+duration)); //inProgressEnd
			} else {
				row[ndx++].setDate(null);  //inProgressEnd
			}
			row[ndx++].setString(cr.getMessage());                                   //message

			table2Data.addRow(row);
		}

		Value table2Value = table2Data.getDataType().createValue();
		table2Value.setTableCursorFactory(table2Data);
		data.add(table2DisplayName, table2DisplayName, table2Value);


		// Called after both tables are filled, so keys holds every key gathered from both row
		// lists.
		purgeStatusCache(keys);
		Value value = metadata.createValue();
		value.setTreeCursorFactory(data);

		return new UpdateResult(value, keys);
	}

	/**
	 * Maps console row keys back to a path, resource type and, for procedures, a variant; any key
	 * without one of the three known prefixes throws CacheException and stops the whole
	 * conversion.
	 */
	private List<PathTypeVariant> convertKeysToPathTypeVariants( List<String> keys )
	{
		List<PathTypeVariant> resourceVariants = new ArrayList<PathTypeVariant>();

		for (String key : keys)
		{
			String variant = null;

			String procPath = null;

			Path path = null;
			short type;

			if (key.startsWith(TABLE_PREFIX))
			{
				// Table keys take everything after the prefix as the path.
				path = new Path(key.substring(TABLE_PREFIX.length()));
				type = 2;
			}
			else if (key.startsWith(PROCEDURE_PREFIX))
			{
				String tmpPath = key.substring(PROCEDURE_PREFIX.length());
				procPath = tmpPath;

				// Only the first delimiter after the prefix splits path from variant; for example,
				// "Procedure" + delimiter + "/p/q" + delimiter + "k1" gives path "/p/q", variant
				// "k1" and type 3.
				int index = tmpPath.indexOf(CACHE_DELIMETER);

				if (index >= 0)
				{
					procPath = tmpPath.substring(0, index);
					variant = tmpPath.substring(index + CACHE_DELIMETER.length());
				}
				path = new Path(procPath);
				type = 3;
			}
			else if (key.startsWith(POLICY_PREFIX))
			{
				path = new Path(key.substring(POLICY_PREFIX.length()));
				type = 20;
			}
			else
			{
				throw new CacheException(1900028);
			}

			if (path != null)
			{
				PathTypeVariant ptv = new PathTypeVariant( path, type, variant);
				resourceVariants.add( ptv );
			}
		}

		return resourceVariants;
	}

	/**
	 * Holds a path, type and variant, with equals and hashCode over all three, so doAction's
	 * HashSet can merge entries that share them.
	 */
	private class PathTypeVariant
	{
		Path path;
		short type;
		String variant;

		public PathTypeVariant(Path path, short type, String variant)
		{
			this.path = path;
			this.type = type;
			this.variant = variant;

			// The null check runs after the fields are set, but an exception still prevents the
			// object from being used; equals and hashCode depend on a non-null path.
			if ( path == null) throw new NullPointerException();
		}

		public Path getPath()
		{
			return path;
		}

		public short getType()
		{
			return type;
		}

		public String getVariant()
		{
			return variant;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (!( obj instanceof PathTypeVariant)) return false;
			PathTypeVariant other = (PathTypeVariant) obj;

			// Compares type first, then path, then the variant, where two null variants are equal
			// and one null variant is unequal to any string.
			if ( type != other.type ) return false;
			if ( !path.equals(other.path) ) return false;
			if ( variant == other.variant) return true;
			if ((variant != null && other.variant == null) ||
					(variant == null && other.variant != null)) return false;

			return variant.equals(other.variant);
		}

		@Override
		public int hashCode()
		{
			int pathHash = path.hashCode();
			int variantHash = (variant == null ? 0 : variant.hashCode());
			// Combines the same three fields equals compares, so equal objects always yield the
			// same hash; a null variant adds 0.
			return pathHash ^ type ^ variantHash;
		}
	}
}
