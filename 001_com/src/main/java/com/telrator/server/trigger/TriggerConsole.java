/*
 * Provides the console for triggers, which shows overall status, counts of run and failed
 * triggers, a table of triggers, and an action that switches triggers on or off. Constructing the
 * console registers it with ConsoleManager, and init makes sure this happens once. getMetaData
 * builds the tree type for a locale and caches it. getUpdates fills a value of that type from
 * TriggerConsoleData, and doAction flips the enabled flag of the triggers picked in the table.
 * Table cells are filled by position, so the column order in getMetaData and the row code in
 * getUpdates have to change together.
 */
package com.telrator.server.trigger;

import com.telrator.common.console.ConsoleConstants;
import com.telrator.common.console.TableActionEnableValidator;
import com.telrator.common.logging.Logger;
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
import com.telrator.server.repository.Trigger;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TriggerConsole extends Console {

    private static Logger logger = Logger.getLogger(TriggerConsole.class);

    /**
     * Guarded by the synchronized init, so at most one console gets created and registered through
     * it.
     */
    private static boolean initialized = false;
    /**
     * Cache of built tree types keyed by Locale; read and written only inside the synchronized
     * getMetaData.
     */
    private HashMap i18nMetadata = new HashMap();
    private ConsoleDataType enableType;
    private ConsoleDataType deleteType;
    /**
     * Resolved once with the default locale, so the action element, its lookup in getUpdates and
     * the match in doAction all use this one name whatever the client locale.
     */
    private String enableActionName;
    public TriggerConsole() {
        super(4, ConsoleConstants.NAMES[4], true, true);
        // Registration happens on every construction, so new consoles are created only through
        // init.
        ConsoleManager.getInstance().register(this);
        enableActionName = getName(Locale.getDefault(), ".row.name.enable");
    }

    public static synchronized void init() {
        if (!initialized)
        {
            new TriggerConsole();
            initialized = true;
        }
    }

    public Console.AggregateStatus getAggregateStatus() {
        TriggerConsoleData scd = new TriggerConsoleData();
        return scd.getStatus();
    }
    

    /**
     * Later calls for the same locale get the cached type; the first call builds it.
     */
    public synchronized RecordDataType getMetaData(Locale clientLocale) {
        getResourceBundle(clientLocale);
        RecordDataType metadata = (RecordDataType) i18nMetadata.get(clientLocale);
        if (metadata != null)
            return metadata;

        DataType dt = null;
        RecordDataType rdt = null;
        String s = null;

        // Cached before its elements are added; the method is synchronized, so other callers see
        // it only when complete.
        metadata = DataTypeFactory.createTreeDataType(getDisplayName(clientLocale));
        i18nMetadata.put(clientLocale, metadata);

        // status
        s = getName(clientLocale, ".row.name.status");
        dt = ConsoleDataType.DATA_TYPE_STATUS;
        metadata.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".row.name.totalTriggersExecuted");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".row.name.totalFailedExecutions");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.displayname");
        rdt = DataTypeFactory.createTableDataType(s);

        // The table's display name is given to the enable action together with its validator
        // class.
        String tableName = s;
        
        s = enableActionName;
        enableType = ConsoleDataType.createActionDataType(s, s, true, null, null,
                tableName, TableActionEnableValidator.class.getName());
        metadata.addElement(s, enableType, (byte) 2).setConsoleDisplayHint(2048);

        // table metadata
        // hidden key column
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

        s = getName(clientLocale, ".table.column.name.type");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.frequency");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.nextTime");
        dt = DataTypeFactory.createDateTimeDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.lastTime");
        dt = DataTypeFactory.createDateTimeDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.lastSuccess");
        dt = DataTypeFactory.createDateTimeDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.totalRuns");
        dt = DataTypeFactory.createIntegerDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        // The table type is added to the tree last, after all its columns are defined.
        s = getName(clientLocale, ".table.displayname");
        metadata.addElement(s, rdt, (byte) 2);
        
        return metadata;
    }

    /**
     * keys is only created when wantKeys is set; getRows fills it and it goes back in the
     * UpdateResult, which is otherwise given null.
     */
    public UpdateResult getUpdates(RepositoryConnection repoConn, int maxHistory, long lastUpdate, boolean wantKeys, Locale clientLocale) {
        List keys = null;
        if (wantKeys) keys = new ArrayList();

        getResourceBundle(clientLocale);
        RecordDataType metadata = getMetaData(clientLocale);

        String s = null;
        String tableDisplayName = getName(clientLocale, ".table.displayname");
        RecordData data = new RecordData(metadata);

        // status
        s= getName(clientLocale, ".row.name.status"); 
        // A new TriggerConsoleData supplies the status and both counters for this update.
        TriggerConsoleData scd = new TriggerConsoleData();
        data.add(s, s, getStatus(clientLocale, scd.getStatus()));

        s = getName(clientLocale, ".row.name.totalTriggersExecuted");
        Value v = DataTypeFactory.DATA_TYPE_INTEGER.createValue();
        v.setInteger(scd.totalTriggersExecuted(), true);
        data.add(s, s, v);

        s = getName(clientLocale, ".row.name.totalFailedExecutions");
        v = DataTypeFactory.DATA_TYPE_INTEGER.createValue();
        v.setInteger(scd.totalFailedExecutions(), true);
        data.add(s, s, v);

        s = enableActionName;
        // The action value comes from the element type built in getMetaData, found under the
        // default-locale action name.
        data.add(s, s, ((ConsoleDataType)metadata.getElement(s).getDataType()).createActionValue());

        RecordElement tableElement = metadata.getElement(tableDisplayName); 
        TableData tableData = new TableData (
                (RecordDataType)tableElement.getDataType());
        
        // maxHistory and lastUpdate are passed through to getRows, which picks the rows.
        List list = scd.getRows(maxHistory, lastUpdate, keys);
        for (int i = 0; i < list.size(); i++) {
            int ndx = 0;
            // ndx follows the column order: key, name, path, status, type, frequency, next time,
            // last time, last success, total runs.
            Value[] row = ((RecordDataType)tableElement.getDataType()).createValueArray();
            TriggerConsoleRow cr = (TriggerConsoleRow) list.get(i); 
            row[ndx++].setString(cr.getTableKey());
            row[ndx++].setString(cr.getName());
            row[ndx++].setString(cr.getPath());
            // The status cell is replaced by the row's own Value instead of being set in the
            // created one.
            row[ndx++] = cr.getStatus();
            row[ndx++].setString(cr.getType());
            row[ndx++].setString(cr.getFrequency());
            row[ndx++].setDate(cr.getNextTime());
            row[ndx++].setDate(cr.getLastTime());
            row[ndx++].setDate(cr.getLastSuccess());
            row[ndx++].setInteger(cr.getTotalRuns(), true);
            tableData.addRow (row);
        }

        // The filled table becomes a table value, which is then attached as the tree's table
        // element.
        Value tableValue = tableData.getDataType().createValue();
        tableValue.setTableCursorFactory(tableData);
        data.add(tableDisplayName, tableDisplayName, tableValue);
        
        Value value = metadata.createValue();
        value.setTreeCursorFactory(data);

        return new UpdateResult(value, keys);
    }
    
    /**
     * Only the enable action is handled, matched without regard to case; any other action name
     * does nothing.
     */
    public void doAction (TransactionContext tcontext, String systemName, List<String> keys) {
        Locale clientLocale = Locale.getDefault();
        // Makes sure the default-locale tree type is built before the action runs.
        getMetaData(clientLocale);

        if (enableActionName.equalsIgnoreCase(systemName))
        {
        	RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
            for (int ii=0; ii < keys.size(); ii++)
            {
                // A key that is not a number throws NumberFormatException, and the keys after it
                // are not processed.
                int id = Integer.parseInt (keys.get(ii));
                Trigger trigger = (Trigger)repoConn.getResource(id, 2);
                if (trigger != null)
                {
                    // Toggles the flag, so an enabled trigger gets disabled and a disabled one
                    // enabled; keys with no trigger are skipped.
                    trigger.setEnabled(!trigger.isEnabled()); 
                }
            }
        }
    }
}
