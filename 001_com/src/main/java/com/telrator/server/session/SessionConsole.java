/*
 * Publishes the server's sessions on a management console and lets an operator end them.
 * getMetaData builds a tree type once per locale and caches it. The tree holds summary rows
 * (status, session counts, default timeout), an end-session action and a table type with one
 * column per session attribute. getUpdates reuses that type, takes a snapshot through
 * SessionConsoleData, and fills the summary values plus one table row per session in column order.
 * doAction recognises the action by its default-locale name and closes the sessions whose table
 * keys it receives, after checking rights for every key.
 */
package com.telrator.server.session;

import com.telrator.common.console.ConsoleConstants;
import com.telrator.common.console.TableActionEnableValidator;
import com.telrator.common.services.security.IdentityService;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordData;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.TableData;
import com.telrator.data.Value;
import com.telrator.data.console.ConsoleDataType;
import com.telrator.server.console.Console;
import com.telrator.server.console.ConsoleManager;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SessionConsole
extends Console
{
	/**
	 * Set by init once the single instance exists and is registered; read and written only under
	 * init's class lock.
	 */
	private static boolean initialized = false;

	/**
	 * Maps a Locale to its built RecordDataType. It is touched only inside the synchronized
	 * getMetaData, so each locale's tree is built at most once per instance.
	 */
	private HashMap           i18nMetadata = new HashMap();
	/**
	 * Action type from the most recent getMetaData build, whatever its locale; getUpdates looks
	 * the action up in the requested locale's metadata instead.
	 */
	private ConsoleDataType   endSessionType;
	private String            endSessionActionName;
	/**
	 * Per-severity counts, four slots, from which getAggregateStatus derives the status row.
	 */
	private int               [] severityCounts = new int[4];

    private static final AuthorizationManager authorizationManager =
            AuthorizationManager.Provider.getInstance();


	/**
	 * The constructor registers the console with ConsoleManager itself, so every construction adds
	 * a console; init guards against a second one.
	 */
	public SessionConsole()
	{
		super(7, ConsoleConstants.NAMES[7], false, true);
		ConsoleManager.getInstance().register(this);
	}


	/**
	 * Class-level synchronization stops two concurrent callers from both seeing initialized as
	 * false and registering two consoles.
	 */
	public static synchronized void init()
	{
		if ( !initialized )
		{
			new SessionConsole();
			initialized = true;
		}
	}


	/**
	* Get the aggregated status of this console.
	*/
	@Override
	protected AggregateStatus getAggregateStatus()
	{
		// The status comes only from severityCounts, combined by Console.calculateAggregateStatus.
		return Console.calculateAggregateStatus(severityCounts);
	}

	

	/**
	 * Only the end-session action is handled; any other systemName returns without effect. Keys
	 * are the decimal session-id strings that SessionConsoleData.getRows puts in the hidden key
	 * column. A non-numeric key makes Long.valueOf throw in the first loop, before any session has
	 * been closed.
	 */
	@Override
	public void doAction(TransactionContext tcontext, String systemName, List<String> keys)
	{
		// makes sure the resource bundle is loaded; the action name comes from the default locale
		getMetaData(Locale.getDefault());

		// session end
		if ( getName(Locale.getDefault(), ".row.name.endSession").equalsIgnoreCase(systemName) )
		{
			// The caller's user id is compared with each session's owner to decide whether the
			// extra right must be verified.
			IdentityService idMgr = IdentityService.Provider.getInstance();
			int myUserId = idMgr.getUserIdInContext();

			// The rights check runs over all keys before anything is closed, so an exception from
			// it for any key leaves every listed session open.
			for ( String key: keys )
			{
                // An id no longer known to SessionManager yields null; it is skipped here and
                // again in the close loop.
                final Long sessionId = Long.valueOf(key);
                final Session session = SessionManager.Provider.getInstance()
                        .getSession(sessionId);

                // ending another user's session requires an additional right
				if ((session != null) && (session.getUserId() != myUserId))
					authorizationManager.verifyEffectiveRight(
							tcontext.getRepositoryConnection(), 512);
			}


			// now tear them down
			for ( String key: keys )
			{
                // Each session is looked up again by id; one that disappeared after the check loop
                // yields null and is skipped.
                final Long sessionId = Long.valueOf(key);
                final Session session = SessionManager.Provider.getInstance()
                        .getSession(sessionId);
				if ( session != null )
					session.close(Session.REASON_TERMINATED);
			}
		}

	} // doAction


	/**
	 * Synchronized so two threads asking for the same new locale cannot build and cache two trees.
	 * The tree is cached before its elements are added, which is only invisible to others because
	 * the lock is held. The column order built below must match the slot order in which getUpdates
	 * fills each row array.
	 */
	@Override
	public synchronized RecordDataType getMetaData(Locale clientLocale)
	{
		RecordElement element;
		DataType      dataType = null;
		RecordDataType tableDataType = null;

		// Loads the bundle that getName reads, before the cache check, so the bundle is present
		// even when the metadata is already cached.
		getResourceBundle(clientLocale);

		RecordDataType metadata = (RecordDataType)i18nMetadata.get(clientLocale);
		if (metadata != null)
			return (metadata);

		String name = null;
		// The root tree type is named by the console's localized display name and becomes the
		// cache entry for this locale.
		metadata = DataTypeFactory.createTreeDataType(getDisplayName(clientLocale));
        i18nMetadata.put(clientLocale, metadata); // save the meta-data

		name = getName(clientLocale, ".row.name.status");
		dataType = ConsoleDataType.DATA_TYPE_STATUS;
		metadata.addElement(name, dataType, (byte) 2);

		name = getName(clientLocale, ".row.name.totalSessions");
		dataType = DataTypeFactory.createIntegerDataType(name);
		metadata.addElement(name, dataType, (byte) 2);

		name = getName(clientLocale, ".row.name.activeSessions");
		dataType = DataTypeFactory.createIntegerDataType(name);
		metadata.addElement(name, dataType, (byte) 2);

		name = getName(clientLocale, ".row.name.sessionTimeout");
		dataType = ConsoleDataType.createDurationDataType(name);
		metadata.addElement(name, dataType, (byte) 2);

		name = getName(clientLocale, ".table.displayname");
		tableDataType = DataTypeFactory.createTableDataType(name);
		// The table's display name is kept so it can be passed to the action type as its table
		// argument.
		String tableName = name;

		name = getName(clientLocale, ".row.name.endSession");
		// The most recently built localized name of this action.
		endSessionActionName = name;
		endSessionType = ConsoleDataType.createActionDataType(name, name, true, null, null, tableName,
			TableActionEnableValidator.class.getName());
		// The action is added to the tree as an element, so getUpdates can find its type by the
		// same localized name.
		element = metadata.addElement(name, endSessionType, (byte) 2);
		element.setConsoleDisplayHint(131072);

		// add columns
		tableDataType.addElement("table.key", DATA_TYPE_HIDDEN_TABLE_COLUMN, (byte) 2);

		// The hidden table.key column just added is slot 0 of every row; it carries the session-id
		// string that doAction later receives as a key.
		name = getName(clientLocale, ".table.column.name.id");
		dataType = DataTypeFactory.createIntegerDataType(name);
		tableDataType.addElement(name, dataType, (byte) 2);

		name = getName(clientLocale, ".table.column.name.type");
		dataType = DataTypeFactory.createStringDataType(name);
		tableDataType.addElement(name, dataType, (byte) 2);

		name = getName(clientLocale, ".table.column.name.user");
		dataType = DataTypeFactory.createStringDataType(name);
		tableDataType.addElement(name, dataType, (byte) 2);

		name = getName(clientLocale, ".table.column.name.domain");
		dataType = DataTypeFactory.createStringDataType(name);
		tableDataType.addElement(name, dataType, (byte) 2);

		name = getName(clientLocale, ".table.column.name.hostname");
		dataType = DataTypeFactory.createStringDataType(name);
		tableDataType.addElement(name, dataType, (byte) 2);

		name = getName(clientLocale, ".table.column.name.totalRequests");
		dataType = DataTypeFactory.createIntegerDataType(name);
		tableDataType.addElement(name, dataType, (byte) 2);

		name = getName(clientLocale, ".table.column.name.activeRequests");
		dataType = DataTypeFactory.createIntegerDataType(name);
		tableDataType.addElement(name, dataType, (byte) 2);

		// Both byte columns share the single DATA_TYPE_EST_BYTE_SIZE type instead of a named type
		// per column.
		name = getName(clientLocale, ".table.column.name.bytesIn");
		dataType = ConsoleDataType.DATA_TYPE_EST_BYTE_SIZE;
		tableDataType.addElement(name, dataType, (byte) 2);

		name = getName(clientLocale, ".table.column.name.bytesOut");
		dataType = ConsoleDataType.DATA_TYPE_EST_BYTE_SIZE;
		tableDataType.addElement(name, dataType, (byte) 2);

		name = getName(clientLocale, ".table.column.name.idleTime");
		dataType = ConsoleDataType.createDurationDataType(name);
		tableDataType.addElement(name, dataType, (byte) 2);

		name = getName(clientLocale, ".table.column.name.loginTime");
		dataType = DataTypeFactory.createDateTimeDataType(name);
		tableDataType.addElement(name, dataType, (byte) 2);

		name = getName(clientLocale, ".table.column.name.duration");
		dataType = ConsoleDataType.createDurationDataType(name);
		tableDataType.addElement(name, dataType, (byte) 2);

		name = getName(clientLocale, ".table.column.name.timeout");
		dataType = ConsoleDataType.createDurationDataType(name);
		element = tableDataType.addElement(name, dataType, (byte) 2);
		element.setConsoleDisplayHint(65536);

		// add table
		name = getName(clientLocale, ".table.displayname");
		// The table is added last, under the same display name that getUpdates uses to look it up
		// again.
		metadata.addElement(name, tableDataType, (byte) 2);

		return (metadata);
	}


	/**
	* Get updates for the repository or just the keys of known items.
	* @param repoConn repository connection to use
	* @param maxHistory maximum number of history entries to return
	* @param lastUpdate return items with a timestamp greater than this value (ms since 1970).
	* @param wantKeys return keys in result parameter.
	* @param clientLocale Contains all information related to a client's locale.
	*/
	@Override
	public UpdateResult getUpdates(RepositoryConnection repoConn, int maxHistory, long lastUpdate, boolean wantKeys,
		Locale clientLocale)
	{
		// keys stays null unless the caller asks for it; getRows fills it only when it is
		// non-null, and UpdateResult then carries null.
		List keys = null;
		if (wantKeys)
			keys = new ArrayList();

		getResourceBundle(clientLocale);
		// Ensures the metadata, and with it the end-session action type, exists for this locale
		// before it is used below.
		RecordDataType metaData = getMetaData(clientLocale);
		// This name locates the table element in the metadata and labels the table value added at
		// the end.
		String tableDisplayName = getName(clientLocale, ".table.displayname");

		RecordData data = new RecordData(metaData);
		RecordElement element;

		Value itemValue;
		String name = null;

		// A new snapshot source is made on each call; its getters read live values from the
		// SessionManager instance.
		SessionConsoleData scd = new SessionConsoleData(
			SessionManager.Provider.getInstance());

		// status
		name = getName(clientLocale, ".row.name.status");
		// The status value is derived from the aggregate status for this locale.
		data.add(name, name, getStatus(clientLocale, getAggregateStatus()));

		name = getName(clientLocale, ".row.name.totalSessions");
		itemValue = DataTypeFactory.DATA_TYPE_INTEGER.createValue();
		itemValue.setInteger(scd.getTotalSessions(), true);
		data.add(name, name, itemValue);

		name = getName(clientLocale, ".row.name.activeSessions");
		itemValue = DataTypeFactory.DATA_TYPE_INTEGER.createValue();
		itemValue.setInteger(scd.getActiveSessions(), true);
		data.add(name, name, itemValue);

		name = getName(clientLocale, ".row.name.sessionTimeout");
		// The value starts at zero and is then set to the default timeout in milliseconds; for
		// example, a 1800-second default becomes 1800000.
		itemValue = ConsoleDataType.createDurationValue(0L);
		itemValue.setLong(scd.getSessionTimeout());
		data.add(name, name, itemValue);

		// add the end session action
		name = getName(clientLocale, ".row.name.endSession");
		// The action value comes from this locale's action type, found by name, not from
		// endSessionType, which holds whichever locale was built last.
		data.add(name, name, ((ConsoleDataType)metaData.getElement(name).getDataType()).createActionValue());

		// add values to table data
		element = metaData.getElement(tableDisplayName);
		TableData tableData = new TableData((RecordDataType)element.getDataType());

		// maxHistory and lastUpdate are passed through, but getRows only logs them and returns a
		// row for each current session.
		List list = scd.getRows(maxHistory, lastUpdate, keys);
		for(int i = 0; i < list.size(); i++)
		{
			int ndx = 0;
			// createValueArray yields one Value per column, in the order getMetaData added them.
			Value[] row = ((RecordDataType)element.getDataType()).createValueArray();
			SessionConsoleRow cr = (SessionConsoleRow)list.get(i);

			// Slots must follow getMetaData's column order: key, id, type, user, domain, host,
			// total requests, active requests, bytes in, bytes out, idle time, login time,
			// duration, timeout.
			row[ndx++].setString(cr.getTableKey());
			row[ndx++].setLong(cr.getId());
			row[ndx++].setString(Session.getClientTypeName(cr.getClientType()));
			row[ndx++].setString(cr.getUserName());
			row[ndx++].setString(cr.getDomainName());
			row[ndx++].setString(cr.getHostname());
			row[ndx++].setInteger(cr.getNumRequests(), true);
			row[ndx++].setInteger(cr.getNumActiveRequests(), true);
			// The byte-size and duration slots are replaced with newly created values rather than
			// set in place.
			row[ndx++] = ConsoleDataType.createByteSizeValue(cr.getNumBytesIn(), true);
			row[ndx++] = ConsoleDataType.createByteSizeValue(cr.getNumBytesOut(), true);
			row[ndx++] = ConsoleDataType.createDurationValue(cr.getIdleTime());
			row[ndx++].setDate(cr.getStartTime());
			row[ndx++] = ConsoleDataType.createDurationValue(cr.getDuration());
			row[ndx++] = ConsoleDataType.createDurationValue(cr.getTimeout());

			tableData.addRow(row);
		}

		// Now add the table to the data object
		Value tableValue = tableData.getDataType().createValue();
		// The table value reads its rows through tableData acting as the cursor factory.
		tableValue.setTableCursorFactory(tableData);
		data.add(tableDisplayName, tableDisplayName, tableValue);

		// Now add this data to the console enclosing data object.
		Value value = metaData.createValue();
		// The enclosing tree value reads the summary rows, the action and the table from data.
		value.setTreeCursorFactory(data); // add all console data

		return new UpdateResult(value, keys);
	}


}
