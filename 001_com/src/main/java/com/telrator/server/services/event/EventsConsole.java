/*
 * Serves console id 6, which shows event log entries as a tree: a status row, two configured
 * limits and a table with one row per event. getMetaData builds that tree layout once per locale
 * and caches it. getUpdates fills the layout with entries from EventsConsoleData, looking up user
 * and domain names through the repository connection. Both getUpdates and getAggregateStatus feed
 * each entry's severity into the inherited status cache under the event id as key, then pass the
 * fetched keys to purgeStatusCache. Instances register themselves on construction, and init makes
 * sure only one is built.
 */
package com.telrator.server.services.event;

import com.telrator.common.console.ConsoleConstants;
import com.telrator.common.event.EventConstants;
import com.telrator.common.logging.Logger;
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
import com.telrator.server.console.Console;
import com.telrator.server.console.ConsoleManager;
import com.telrator.server.event.EventEntry;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class EventsConsole extends Console {
    @SuppressWarnings("unused")
    private static Logger logger = Logger.getLogger(EventsConsole.class.getName());
 
    /**
     * Set by init after the single instance is built, so that later init calls do nothing.
     */
    private static boolean initialized = false;

    /**
     * Maps each Locale to its finished RecordDataType; it is read and written only inside the
     * synchronized getMetaData.
     */
    private HashMap i18nMetadata;
    
    public EventsConsole() {
        super(6, ConsoleConstants.NAMES[6], false, true);
        i18nMetadata = new HashMap();
        // Each construction registers another console, so new instances should be made only
        // through init.
        ConsoleManager.getInstance().register(this);
    }
    
    /**
     * Synchronized on the class, so init calls that race each other still build and register at
     * most one console.
     */
    public static synchronized void init() {
        if (!initialized) {
            new EventsConsole();
            initialized = true;
        }
    }

    /**
     * Rebuilds the status cache from up to 1000 entries. The keys list is non-null, so
     * EventsConsoleData resets lastUpdate from -1 to 0 and returns the full history rather than an
     * increment. It also fills keys with every fetched event id.
     */
    protected Console.AggregateStatus getAggregateStatus() {
        EventsConsoleData ecd = new EventsConsoleData();
        List keys = new ArrayList();
        List list = ecd.getRows(1000, -1, getId(), keys);
        for (int i = 0; i < list.size(); ++i) {
            EventEntry ee = (EventEntry) list.get(i);
            // The same decimal event id form is used in getUpdates and in EventsConsoleData's
            // keys, so cache entries, purge keys and table keys all match.
            String key = "" + ee.getEventId();

            // Only the severity of this value is used here; the message is built in the same form
            // as in getUpdates.
            ConsoleStatusValue status = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(
                EventConstants.getSeverityId(ee.getSeverity()), ee.getStatus() + ": " +  ee.getDescription());

            // The status severity is used as an index into STATUS_SEVERITY, so it must fall within
            // that array.
            updateStatusCache(key, STATUS_SEVERITY[status.getSeverity()]);
        }

        purgeStatusCache(keys);

	return getAggregateStatusFromStatusCache();
    }

    public synchronized RecordDataType getMetaData(Locale clientLocale) {
	ResourceBundle rb = getResourceBundle(clientLocale);

        RecordDataType metadata = (RecordDataType) i18nMetadata.get(clientLocale);
        if (metadata != null) {
            return metadata;
        }

        String s = null;
        RecordDataType rdt = null;
        DataType dt = null;

        metadata = DataTypeFactory.createTreeDataType(getDisplayName(clientLocale));
        // The tree is cached before its elements are added. Because the method is synchronized, no
        // caller can reach the half-built tree through this method.
        i18nMetadata.put(clientLocale, metadata);

        // row display instrumentation

        s = getName(clientLocale, ".row.name.status");
        dt = ConsoleDataType.DATA_TYPE_STATUS;
        metadata.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".row.name.maximumViewableEvents");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".row.name.maximumStorableEvents");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        // event table display instrumentation

        s = getName(clientLocale, ".table.displayname");
        rdt = DataTypeFactory.createTableDataType(s);
        // This hidden key column comes first. The column order set here fixes the row indices 0 to
        // 9 that getUpdates writes, so adding or reordering columns means changing those indices
        // too.
        rdt.addElement("table.key", DATA_TYPE_HIDDEN_TABLE_COLUMN, (byte) 2);

        s = getName(clientLocale, ".table.column.name.time");
        dt = DataTypeFactory.createDateTimeDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.description");
        dt = ConsoleDataType.createStatusDataType(s, false);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.type");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.user");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.domain");
        dt = DataTypeFactory.createStringDataType(s);
        // The domain, attributes and SNMP id columns all get the same display hint.
        rdt.addElement(s, dt, (byte) 2).setConsoleDisplayHint(65536);

        s = getName(clientLocale, ".table.column.name.attributes");
        dt = ConsoleDataType.createTextAreaDataType(s, 5);
        rdt.addElement(s, dt, (byte) 2).setConsoleDisplayHint(65536);

        s = getName(clientLocale, ".table.column.name.snmpID");
        dt = DataTypeFactory.createIntegerDataType(s);
        rdt.addElement(s, dt, (byte) 2).setConsoleDisplayHint(65536);

        s = getName(clientLocale, ".table.column.name.id");
        dt = DataTypeFactory.createIntegerDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.parentID");
        dt = DataTypeFactory.createIntegerDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        // add table display instrumentation

        s = getName(clientLocale, ".table.displayname");
        // The table is stored under its localized display name, and getUpdates looks it up by that
        // same name.
        metadata.addElement(s, rdt, (byte) 2);

        return metadata;
    }

    /**
     * When wantKeys is false, keys stays null, so EventsConsoleData honours lastUpdate and returns
     * only newer entries. When wantKeys is true, the full history is fetched and every event id is
     * collected and returned.
     */
    public Console.UpdateResult getUpdates(RepositoryConnection repoConn, int maxHistory, long lastUpdate, boolean wantKeys,
				    Locale clientLocale) {
        List keys = null;
	if (wantKeys) {
	    keys = new ArrayList();
	}

	ResourceBundle rb = getResourceBundle(clientLocale);

	String tableDisplayName = getName(clientLocale, ".table.displayname");
	RecordDataType metadata = getMetaData(clientLocale);
        RecordData data = new RecordData(metadata);

        String s = null;
        Value v = null;

	EventsConsoleData ecd = new EventsConsoleData();

        // rows for counts

        s = getName(clientLocale, ".row.name.status");
	// A placeholder with severity 0 and an empty message is added first so that the status row
	// comes before the others. It is changed in place at the end, once the cache reflects this
	// fetch.
	ConsoleStatusValue consoleStatus = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(
		0, "");
        data.add(s, s, consoleStatus);

        s = getName(clientLocale, ".row.name.maximumViewableEvents");
        v = JdbcDataTypes.INTEGER.createValue();
        v.setInteger(ecd.viewableEntries(), true);
        data.add(s, s, v);

        s = getName(clientLocale, ".row.name.maximumStorableEvents");
        v = JdbcDataTypes.INTEGER.createValue();
        v.setInteger(ecd.storableEntries(), true);
        data.add(s, s, v);

        // rows for events

        RecordElement tableElement = metadata.getElement(tableDisplayName);
        TableData tableData = new TableData((RecordDataType)tableElement.getDataType());

	List list = ecd.getRows(maxHistory, lastUpdate, getId(), keys);

	for (int i = 0; i < list.size(); ++i) {
	    EventEntry ee = (EventEntry) list.get(i);

            // These defaults stay when the entry's user id is -1 or when getUser returns null.
            String userString = "system";
	    String domainString = "composite";
            User user = null;
            if (ee.getUserId() != -1) {
	        user = repoConn.getUser(ee.getUserId());
            }
	    if (user != null) {
		userString = user.getName();
		domainString = user.getDomain().getName();
	    }

            // The type label is read from the bundle key "<typeId>.displayname".
            // ResourceBundle.getString throws MissingResourceException if that key is absent.
            String typeName = rb.getString(ee.getTypeId() + ".displayname");

	    String key = "" + ee.getEventId();

	    // The message joins status and description, for example "OPEN: disk full" for status OPEN.
	    ConsoleStatusValue status = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(
		EventConstants.getSeverityId(ee.getSeverity()), ee.getStatus() + ": " +  ee.getDescription());

	    updateStatusCache(key, STATUS_SEVERITY[status.getSeverity()]);
	    
	    // A fresh value array is made for each row, laid out in the column order that getMetaData
	    // set.
	    Value[] row = 
		((RecordDataType)tableElement.getDataType()).createValueArray();

	    row[0].setString(key);
	    row[1].setDate(new Date(ee.getTime()));
	    // The status value replaces the slot instead of being copied into it, because it is
	    // already a complete value.
	    row[2] = status;
	    row[3].setString(typeName);
	    row[4].setString(userString);
	    row[5].setString(domainString);
	    // Attributes are joined with newlines to suit the five-line text area column.
	    row[6].setString(ee.getAttributesString("\n"));
	    row[7].setInteger(ee.getSnmpId(), false);
            row[8].setLong(ee.getEventId());
            row[9].setLong(ee.getParentId());

	    tableData.addRow(row);
	}

	Value tableValue = tableData.getDataType().createValue();
	tableValue.setTableCursorFactory(tableData);
	data.add(tableDisplayName, tableDisplayName, tableValue);

	// When keys were not requested, null is passed here.
	purgeStatusCache(keys);

	// The aggregate is taken after the cache updates and the purge, so the status row matches this
	// fetch.
	ConsoleStatusValue realStatus = getStatus(clientLocale, getAggregateStatusFromStatusCache());

	consoleStatus.setSeverity(realStatus.getSeverity());
	consoleStatus.setMessage(realStatus.getMessage());

	Value value = metadata.createValue();
	value.setTreeCursorFactory(data);

	// The keys are null unless wantKeys was true.
	return new Console.UpdateResult(value, keys);
    }
}
