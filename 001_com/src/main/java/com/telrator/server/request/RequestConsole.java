/*
 * Serves the server console's page about requests: it describes the page's layout, fills it with
 * live figures and runs its actions. init creates one instance, whose constructor registers it
 * with ConsoleManager. getMetaData builds, per locale, a tree type: counter rows, action rows and
 * a table of request columns, cached in i18nMetadata. getUpdates takes a fresh RequestConsoleData
 * snapshot and fills a RecordData in the same element names and column order as that metadata.
 * doAction compares the selected action against localized names to cancel requests, flush the
 * engine caches or purge dead requests, each behind an AuthorizationManager right check.
 */
package com.telrator.server.request;

import com.telrator.common.console.ActionEnableValidator;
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
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.console.Console;
import com.telrator.server.console.ConsoleManager;
import com.telrator.server.qe.QueryEngine;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.script.ScriptEngine;
import com.telrator.server.security.AuthorizationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RequestConsole extends Console
{
    /**
     * Guarded by the class monitor through the synchronized init, so at most one instance is
     * created through init.
     */
    private static boolean initialized = false;
    /**
     * Maps each Locale to its built RecordDataType; getMetaData adds entries and the shown code
     * never removes them, so each distinct locale costs one cached tree.
     */
    private HashMap i18nMetadata = new HashMap();
    /**
     * These type and name fields are overwritten each time getMetaData builds a new locale, so
     * they describe whichever locale was built last, not a particular client.
     */
    private ConsoleDataType cancelType;
    private String cancelActionName;
    private ConsoleDataType clearPlanCachesType;
    private String clearPlanCachesActionName;
    private ConsoleDataType purgeRequestsNowType;
    private String purgeRequestsNowActionName;
    private ConsoleDataType showQueryPlanType;
    private ConsoleDataType sqlSourceType;
    private ConsoleDataType messageType;

    private static final AuthorizationManager authorizationManager =
            AuthorizationManager.Provider.getInstance();


    /**
     * Passes index 1 and the matching entry of ConsoleConstants.NAMES to the base class, then
     * registers itself, so every construction adds another registration with the manager.
     */
    public RequestConsole()
    {
        super(1,
              ConsoleConstants.NAMES[1],
              true, true);
        ConsoleManager.getInstance().register(this);
    }

    /**
     * Synchronized with the flag check, so two threads calling init at once still construct and
     * register only one console; later calls do nothing.
     */
    public static synchronized void init()
    {
        if (! initialized) {
            new RequestConsole();
            initialized = true;
        }
    }

    /**
     * Builds a new RequestConsoleData on every call and returns its status, so nothing is cached
     * between calls.
     */
    public Console.AggregateStatus getAggregateStatus()
    {
        RequestConsoleData rcd = new RequestConsoleData();
        return rcd.getStatus();
    }

    @SuppressWarnings("unchecked")
    public void
    doAction(TransactionContext tcontext, String systemName, List<String> keys)
    {
        // The server's default locale is used no matter which client sent the action.
        Locale                       clientLocale = Locale.getDefault();
        getMetaData(clientLocale);

        // Building the metadata loads the resource bundle, so it must run before the action names
        // are looked up. The names come from the server's default locale.
        if (getName(clientLocale, ".row.name.cancel").equals(systemName)) {
            // Active requests are indexed by their id as a decimal string, because the selected
            // keys arrive as strings; a key with no active request, for example one that has
            // already finished, is ignored by both loops below.
            List list = RequestManager.Provider.getInstance().getActiveRequests();
            Map<String, Request> reqIds = new HashMap<String, Request>();
            for (int i = 0; i < list.size(); i++) {
                Request request = (Request)list.get(i);
                reqIds.put(Long.toString(request.getRequestId()), request);
            }
            // The caller's user id; requests owned by this user need no extra right to cancel.
            int user = (IdentityService.Provider.getInstance().getUserIdInContext());
            // First be sure the user would be allowed to cancel ALL
            // requests that he or she has selected.
            for (String reqId : keys)
            {
                Request request = reqIds.get(reqId);
                if ((request != null) &&
                    (request.getSession().getUserId() != user)) {
                    authorizationManager.verifyEffectiveRight(tcontext.getRepositoryConnection(),
                            512);
                }
            }
            // Now cancel the selected requests.
            int result = 8;
            for (String reqId : keys)
            {
                Request request = reqIds.get(reqId);
                if (request != null) {
                    request.close(result);
                }
            }
        } else if (getName(clientLocale, ".row.name.clearPlanCaches").equals(systemName)) {
            authorizationManager.verifyEffectiveRight(tcontext.getRepositoryConnection(),
                    512);
            QueryEngine.getInstance().flushQueryPlanCache();
            QueryEngine.getInstance().flushPreparedStatementCache();
            ScriptEngine.getInstance().flushScriptCache();
        } else if (getName(clientLocale, ".row.name.purgeRequestsNow").equals(systemName)) {
            authorizationManager.verifyEffectiveRight(tcontext.getRepositoryConnection(),
                    512);
            RequestManager.Provider.getInstance().purgeAllDeadRequests();
        }
    }

    /**
     * Get the metadata for all requests.
     *
     * @param  clientLocale The locale used in the client session.
     * @return              Record data type for requests.
     */
    @SuppressWarnings("unchecked")
    public synchronized RecordDataType getMetaData(Locale clientLocale)
    {
        // Loads the locale's bundle first, because every getName call below reads from it.
        getResourceBundle(clientLocale);
        RecordDataType                 metadata = (RecordDataType)i18nMetadata.get(clientLocale);
        // A cache hit returns the same instance every time, so callers share one tree per locale
        // and must not change it.
        if (metadata != null) {
            return metadata;
        }

        DataType                       dt       = null;
        RecordDataType                 rdt      = null;
        String                         s        = null;

        metadata = DataTypeFactory.createTreeDataType(getDisplayName(clientLocale));
        // Cached before its elements are added; because the method is synchronized, any other
        // caller waits on the monitor until the tree is complete.
        i18nMetadata.put(clientLocale, metadata);

        // Start building the Values.
        // Top-level rows.
        s = getName(clientLocale, ".row.name.status");
        dt = ConsoleDataType.DATA_TYPE_STATUS;
        // Each top-level row is keyed by its localized name, and getUpdates later adds values
        // under the same names, so both methods must use the same keys.
        metadata.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".row.name.totalServerRequests");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".row.name.activeServerRequests");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".row.name.totalDataSourceRequests");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".row.name.activeDataSourceRequests");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".row.name.totalInternalRequests");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".row.name.activeInternalRequests");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".row.name.totalBytesIn");
        dt = ConsoleDataType.DATA_TYPE_EST_BYTE_SIZE;
        metadata.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".row.name.totalBytesOut");
        dt = ConsoleDataType.DATA_TYPE_EST_BYTE_SIZE;
        metadata.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".row.name.waitingRequests");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".row.name.waitingRequestsThreshold");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".row.name.memoryUtilization");
        dt = ConsoleDataType.DATA_TYPE_BYTE_SIZE;
        metadata.addElement(s, dt, (byte) 2);

        // Action row
        boolean enabled = true;
        // Action names are kept in fields as the most recently built localized names.
        s = getName(clientLocale, ".row.name.clearPlanCaches");
        // The clear and purge actions pass no table name and use ActionEnableValidator, so they
        // stand alone rather than acting on selected table rows.
        clearPlanCachesActionName = s;
        clearPlanCachesType =
                ConsoleDataType.createActionDataType(s, s, enabled, null, null, null,
                                                     ActionEnableValidator.class.getName());
        metadata.addElement(s, clearPlanCachesType, (byte) 2).setConsoleDisplayHint(131072);
        s = getName(clientLocale, ".row.name.purgeRequestsNow");
        purgeRequestsNowActionName = s;
        purgeRequestsNowType =
                ConsoleDataType.createActionDataType(s, s, enabled, null, null, null,
                                                     ActionEnableValidator.class.getName());
        metadata.addElement(s, purgeRequestsNowType, (byte) 2).setConsoleDisplayHint(131072);

        // Data rows.
        String                         tableName;
        s = getName(clientLocale, ".table.displayname");
        // The table's record type is only created here; it is added to the tree at the end, after
        // all its columns exist.
        rdt = DataTypeFactory.createTableDataType(s);
        tableName = s;

        // Action links.
        s = getName(clientLocale, ".row.name.cancel");
        cancelActionName = s;
        // Cancel is bound to the request table and validated with TableActionEnableValidator,
        // which ties it to the rows the user selects; doAction later gets those rows' keys.
        cancelType =
                ConsoleDataType.createActionDataType(s, s, enabled, null, null, tableName,
                                                     TableActionEnableValidator.class.getName());
        metadata.addElement(s, cancelType, (byte) 2).setConsoleDisplayHint(131072);
        s = getName(clientLocale, ".row.name.showQueryPlan");
        // Show query plan starts disabled and passes queryPlan where the other actions pass null.
        showQueryPlanType =
                ConsoleDataType.createActionDataType(s, s, false, null, "queryPlan", tableName,
                                                     TableActionEnableValidator.class.getName());
        metadata.addElement(s, showQueryPlanType, (byte) 2).setConsoleDisplayHint(65536);

        // Hidden column.
        rdt.addElement("table.key", DATA_TYPE_HIDDEN_TABLE_COLUMN, (byte) 2);
        s = getName(clientLocale, ".table.column.name.name");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".table.column.name.path");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2).setConsoleDisplayHint(65536);
        s = getName(clientLocale, ".table.column.name.status");
        dt = ConsoleDataType.createStatusDataType(s, false);
        rdt.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".table.column.name.error");
        // The text-area types of the error and SQL source columns, as most recently built.
        messageType = ConsoleDataType.createTextAreaDataType(s, 4);
        dt = messageType;
        rdt.addElement(s, dt, (byte) 2).setConsoleDisplayHint(65536);
        s = getName(clientLocale, ".table.column.name.startTime");
        dt = DataTypeFactory.createDateTimeDataType(s);
        rdt.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".table.column.name.endTime");
        dt = DataTypeFactory.createDateTimeDataType(s);
        rdt.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".table.column.name.duration");
        dt = ConsoleDataType.createDurationDataType(s);
        rdt.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".table.column.name.serverTime");
        dt = ConsoleDataType.createDurationDataType(s);
        rdt.addElement(s, dt, (byte) 2).setConsoleDisplayHint(65536);
        s = getName(clientLocale, ".table.column.name.serverTimePct");
        dt = DataTypeFactory.createIntegerDataType(s);
        rdt.addElement(s, dt, (byte) 2).setConsoleDisplayHint(65536);
        s = getName(clientLocale, ".table.column.name.rowsLinesReturned");
        dt = DataTypeFactory.createIntegerDataType(s);
        rdt.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".table.column.name.bytesIn");
        dt = ConsoleDataType.DATA_TYPE_EST_BYTE_SIZE;
        rdt.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".table.column.name.bytesOut");
        dt = ConsoleDataType.DATA_TYPE_EST_BYTE_SIZE;
        rdt.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".table.column.name.user");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".table.column.name.domain");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2).setConsoleDisplayHint(65536);
        s = getName(clientLocale, ".table.column.name.memory");
        dt = ConsoleDataType.DATA_TYPE_BYTE_SIZE;
        rdt.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".table.column.name.maxMemory");
        dt = ConsoleDataType.DATA_TYPE_BYTE_SIZE;
        rdt.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".table.column.name.cache");
        dt = DataTypeFactory.createBooleanDataType(s);
        rdt.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".table.column.name.requestID");
        dt = DataTypeFactory.createIntegerDataType(s);
        rdt.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".table.column.name.parentID");
        dt = DataTypeFactory.createIntegerDataType(s);
        rdt.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".table.column.name.origin");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".table.column.name.sessionID");
        dt = DataTypeFactory.createIntegerDataType(s);
        rdt.addElement(s, dt, (byte) 2);
        s = getName(clientLocale, ".table.column.name.sqlSource");
        // The SQL source gets a text area built with 10 where the error column uses 4.
        sqlSourceType = ConsoleDataType.createTextAreaDataType(s, 10);
        dt = sqlSourceType;
        rdt.addElement(s, dt, (byte) 2).setConsoleDisplayHint(65536);

        // Looks up the same display name as tableName and adds the finished table as the tree's
        // last element, the name getUpdates uses to find it again.
        s = getName(clientLocale, ".table.displayname");
        metadata.addElement(s, rdt, (byte) 2);

        return metadata;
    } // getMetaData()

    public Console.UpdateResult
    getUpdates(RepositoryConnection repoConn,
               int                  maxHistory,
               long                 lastUpdate,
               boolean              wantKeys,
               Locale               clientLocale)
    {
        // Stays null when the caller wants no keys; the same list is passed to getRows and
        // returned in the UpdateResult.
        List<String>                   keys     = null;
        if (wantKeys) {
            keys = new ArrayList<String>();
        }
        getResourceBundle(clientLocale);
        // This also makes sure this locale's metadata, from which the action values below are
        // made, exists.
        RecordDataType                 metadata = getMetaData(clientLocale);
        // Read once so the table element can be found in the metadata and added to the data under
        // the same name.
        String                         tableDisplayName = getName(clientLocale, ".table.displayname");

        RecordData                     data = new RecordData(metadata);
        String                         s    = null;
        Value                          v    = null;

        // A new snapshot per call, so every figure below comes from the same RequestConsoleData.
        RequestConsoleData    rcd = new RequestConsoleData();
        // Only rows selected by maxHistory and lastUpdate come back; each element is cast to
        // RequestConsoleRow below.
        List                           list = rcd.getRows(maxHistory, lastUpdate, keys);


        // Build the top-level data.
        s = getName(clientLocale, ".row.name.status");
        // The status row takes its value from getStatus for this locale rather than from a plain
        // Value.
        data.add(s, s, getStatus(clientLocale, rcd.getStatus()));
        s = getName(clientLocale, ".row.name.totalServerRequests");
        v = JdbcDataTypes.INTEGER.createValue();
        // Each counter gets a new INTEGER value, so no Value instance is shared between rows.
        v.setInteger(rcd.totalServerRequests(), false);
        data.add(s, s, v);
        s = getName(clientLocale, ".row.name.activeServerRequests");
        v = JdbcDataTypes.INTEGER.createValue();
        v.setInteger(rcd.activeServerRequests(), false);
        data.add(s, s, v);
        s = getName(clientLocale, ".row.name.totalDataSourceRequests");
        v = JdbcDataTypes.INTEGER.createValue();
        v.setInteger(rcd.totalDataSourceRequests(), false);
        data.add(s, s, v);
        s = getName(clientLocale, ".row.name.activeDataSourceRequests");
        v = JdbcDataTypes.INTEGER.createValue();
        v.setInteger(rcd.activeDataSourceRequests(), false);
        data.add(s, s, v);
        s = getName(clientLocale, ".row.name.totalInternalRequests");
        v = JdbcDataTypes.INTEGER.createValue();
        v.setInteger(rcd.totalInternalRequests(), false);
        data.add(s, s, v);
        s = getName(clientLocale, ".row.name.activeInternalRequests");
        v = JdbcDataTypes.INTEGER.createValue();
        v.setInteger(rcd.activeInternalRequests(), false);
        data.add(s, s, v);
        s = getName(clientLocale, ".row.name.totalBytesIn");
        // The byte totals are made with true and memory utilization with false, the same flags
        // used for the per-request byte and memory columns below.
        data.add(s, s, ConsoleDataType.createByteSizeValue(rcd.totalBytesIn(), true));
        s = getName(clientLocale, ".row.name.totalBytesOut");
        data.add(s, s, ConsoleDataType.createByteSizeValue(rcd.totalBytesOut(), true));
        s = getName(clientLocale, ".row.name.waitingRequests");
        v = JdbcDataTypes.INTEGER.createValue();
        v.setInteger(rcd.waitingRequests(), false);
        data.add(s, s, v);
        s = getName(clientLocale, ".row.name.waitingRequestsThreshold");
        v = JdbcDataTypes.INTEGER.createValue();
        v.setInteger(rcd.waitingRequestsThreshold(), false);
        data.add(s, s, v);
        s = getName(clientLocale, ".row.name.memoryUtilization");
        data.add(s, s, ConsoleDataType.createByteSizeValue(rcd.memoryUtilization(), false));

        // Build the action set.

        s = getName(clientLocale, ".row.name.clearPlanCaches");
        // Action values come from the types stored in this locale's metadata, not from the fields,
        // so each client gets the actions built for its own locale even when the fields hold
        // another locale's types.
        data.add(s, s, ((ConsoleDataType)metadata.getElement(s).getDataType()).createActionValue());
        s = getName(clientLocale, ".row.name.purgeRequestsNow");
        data.add(s, s, ((ConsoleDataType)metadata.getElement(s).getDataType()).createActionValue());

        s = getName(clientLocale, ".row.name.cancel");
        data.add(s, s, ((ConsoleDataType)metadata.getElement(s).getDataType()).createActionValue());
        s = getName(clientLocale, ".row.name.showQueryPlan");
        data.add(s, s, ((ConsoleDataType)metadata.getElement(s).getDataType()).createActionValue());

        // Build the table.
        RecordElement                  tableElement = metadata.getElement(tableDisplayName);
        TableData                      tableData    = new TableData((RecordDataType)tableElement.getDataType());
        // An empty list still yields an empty table value, so the page always has its table
        // element.
        for (int i = 0; i < list.size(); i++) {
            int ndx = 0;
            // createValueArray supplies one prepared Value per column; most slots are filled in
            // place, while status, durations and byte sizes replace the slot with a freshly made
            // Value.
            Value[] row = ((RecordDataType)tableElement.getDataType()).createValueArray();
            RequestConsoleRow cr = (RequestConsoleRow)list.get(i);
            row[ndx++].setString(cr.getTableKey());
            row[ndx++].setString(cr.getName());
            row[ndx++].setString(cr.getPath());
            row[ndx++] = cr.getStatus();
            row[ndx++].setString(cr.getMessage());
            row[ndx++].setDate(cr.getStartTime());
            row[ndx++].setDate(cr.getEndTime());
            row[ndx++] = ConsoleDataType.createDurationValue(cr.getDuration());
            row[ndx++] = ConsoleDataType.createDurationValue(cr.getServerTime());
            row[ndx++].setInteger(cr.getServerTimePct(), false);
            // Rows returned is set with true where server time percent uses false.
            row[ndx++].setInteger(cr.getRowsReturned(), true);
            row[ndx++] = ConsoleDataType.createByteSizeValue(cr.getBytesIn(), true);
            row[ndx++] = ConsoleDataType.createByteSizeValue(cr.getBytesOut(), true);
            row[ndx++].setString(cr.getUserName());
            row[ndx++].setString(cr.getDomainName());
            row[ndx++] = ConsoleDataType.createByteSizeValue(cr.getMemory(), false);
            row[ndx++] = ConsoleDataType.createByteSizeValue(cr.getMaxMemory(), false);
            row[ndx++].setBoolean(cr.isCached());
            // Request, parent and session ids are stored with setLong in columns declared by
            // getMetaData as integer types.
            row[ndx++].setLong(cr.getRequestId());
            row[ndx++].setLong(cr.getParentId());
            row[ndx++].setString(cr.getOrigin());
            row[ndx++].setLong(cr.getSessionId());
            row[ndx++].setString(cr.getSqlSource());
            tableData.addRow(row);
        } // End for i < list.size()

        // Add the table to the data.
        Value tableValue = tableData.getDataType().createValue();
        tableValue.setTableCursorFactory(tableData);
        data.add(tableDisplayName, tableDisplayName, tableValue);

        // Return the UpdateResult
        Value                          value = metadata.createValue();
        // The whole tree is likewise exposed through a tree cursor factory over data, and the keys
        // list is returned alongside it unchanged.
        value.setTreeCursorFactory(data);
        return new UpdateResult(value, keys);
    } // getUpdates()
}
