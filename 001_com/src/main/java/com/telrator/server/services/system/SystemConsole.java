/*
 * Serves the server-wide system console in the client's locale. getMetaData builds a tree type
 * once per locale and caches it: a status sub-folder, server and cache figures, a clear-cache
 * action and a table of other consoles. getUpdates fills a RecordData against that type from
 * SystemConsoleData, configuration, the repository and the console manager. The elements are named
 * by localized labels from getName, so both methods must ask for the same label suffixes. doAction
 * flushes the repository cache when it receives the clear-cache action name. init creates the one
 * registered instance.
 */
package com.telrator.server.services.system;

import com.telrator.common.config.NewConfig;
import com.telrator.common.console.ActionEnableValidator;
import com.telrator.common.console.ConsoleConstants;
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
import com.telrator.server.license.LicenseManager;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class SystemConsole extends Console {

    /**
     * Set only by init after it builds the console, so later init calls create and register no
     * further instance.
     */
    private static boolean initialized =  false;

    /**
     * Maps each client Locale to its built RecordDataType. Entries are added in getMetaData and
     * never removed here, and the lock on that method guards access.
     */
    private HashMap i18nMetadata = new HashMap();

    /**
     * Both are overwritten on every metadata build, so they hold the labels of the most recently
     * built locale.
     */
    private ConsoleDataType clearRepositoryCacheType;
    private String clearRepositoryCacheActionName;

    /**
     * Looked up once when the class loads and used by doAction for its rights check.
     */
    private static final AuthorizationManager azm =
            AuthorizationManager.Provider.getInstance();

    // Aggregate status doesn't apply to this console
    /**
     * {@inheritDoc}
     */
    @Override
    protected AggregateStatus getAggregateStatus() {
        // Every call throws, so callers must not ask this console for an aggregate status.
        throw new UnsupportedOperationException();
    }

    /**
     * Create console and register it with the console manager.
     * */
    public SystemConsole() {
        // Registers as console id 0 under the first entry of ConsoleConstants.NAMES. The fourth
        // argument is false, where DebugConsole passes true.
        super(0,
              ConsoleConstants.NAMES[0],
              false,
              false);

        // The status table in getUpdates skips any console whose hasStatus() reports false, and
        // this setting leaves this console out of such tables.
        this.hasStatus = false;
        // Each constructed instance registers itself, which is why init can discard the reference
        // it creates.
        ConsoleManager.getInstance().register(this);
    }


    /**
     * Static synchronization means two threads calling init together still build only one console.
     */
    public synchronized static void init(){
        if ( !initialized ) {
            new SystemConsole();
            initialized = true;
        }
    }

    /**
     * Builds the type for a locale at most once and returns the cached object afterwards. Being
     * synchronized keeps two callers from building the same locale twice.
     */
    @Override
    public synchronized RecordDataType getMetaData(final Locale clientLocale) {
        // Return the cached metadata for this locale, if any
        RecordDataType metadata = (RecordDataType)i18nMetadata.get(clientLocale);
        if ( metadata != null )
            return metadata;

        DataType dt = null;
        RecordDataType rdt = null;
        String s = null;

        // Create backbone of metadata
        metadata = DataTypeFactory.createTreeDataType(this.getDisplayName(clientLocale));
        // The type is cached before it is filled. The method lock keeps other callers from reading
        // it half-built.
        i18nMetadata.put(clientLocale, metadata);

        // Handle Status sub-folder
        RecordDataType myRdt = DataTypeFactory.createTreeDataType("ManagerStatusStructDefinition");
        s = this.getName(clientLocale, ".row.name.status");
        dt = ConsoleDataType.DATA_TYPE_MONITOR_STATUS;
        myRdt.addElement(s, dt, (byte) 2);
        s = this.getName(clientLocale, ".row.name.status.serverStart");
        dt = ConsoleDataType.createMonitorActionDataType(ConsoleConstants.REQUEST_SERVER_START, s, false);
        myRdt.addElement(s, dt, (byte) 2);
        s = this.getName(clientLocale, ".row.name.status.serverRestart");
        dt = ConsoleDataType.createMonitorActionDataType(ConsoleConstants.REQUEST_SERVER_RESTART, s, false);
        myRdt.addElement(s, dt, (byte) 2);
        // end status
        s = this.getName(clientLocale, ".row.name.status");
        // The outer folder reuses the status label, so the label names both the inner element and
        // its enclosing structure.
        dt = ConsoleDataType.createStructureDataType(s, myRdt);
        metadata.addElement(s, dt, (byte) 2);
        // End sub-folder

        s = this.getName(clientLocale, ".row.name.serverName");
        dt = DataTypeFactory.createStringDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        // Memory Utilization - % (num MB/total MB)
        s = this.getName(clientLocale, ".row.name.jvmCurrentUse");
        dt = DataTypeFactory.createStringDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        s = this.getName(clientLocale, ".row.name.totalSessions");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        s = this.getName(clientLocale, ".row.name.activeSessions");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        s = this.getName(clientLocale, ".row.name.totalServerRequests");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        s = this.getName(clientLocale, ".row.name.activeServerRequests");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        s = this.getName(clientLocale, ".row.name.totalDataSourceRequests");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        s = this.getName(clientLocale, ".row.name.activeDataSourceRequests");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        s = this.getName(clientLocale, ".row.name.maximumViewableEvents");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        s = this.getName(clientLocale, ".row.name.maximumStorableEvents");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);



        // The six cache rows are strings because the repository reports them as status text.
        s = this.getName(clientLocale, ".row.name.privilegeCacheAccess");
        dt = DataTypeFactory.createStringDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        s = this.getName(clientLocale, ".row.name.privilegeCacheCapacity");
        dt = DataTypeFactory.createStringDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        s = this.getName(clientLocale, ".row.name.userCacheAccess");
        dt = DataTypeFactory.createStringDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        s = this.getName(clientLocale, ".row.name.userCacheCapacity");
        dt = DataTypeFactory.createStringDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        s = this.getName(clientLocale, ".row.name.repositoryCacheAccess");
        dt = DataTypeFactory.createStringDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        s = this.getName(clientLocale, ".row.name.repositoryCacheCapacity");
        dt = DataTypeFactory.createStringDataType(s);
        metadata.addElement(s, dt, (byte) 2);

        // Action
        s = this.getName(clientLocale, ".row.name.clearRepositoryCache");
        // Kept as the most recently built localized name of this action.
        clearRepositoryCacheActionName = s;
        // The validator is passed by class name as a string. The same label serves as both of the
        // first two arguments.
        clearRepositoryCacheType = ConsoleDataType.createActionDataType(s, s, true, null, null, null,
                ActionEnableValidator.class.getName());
        RecordElement element = metadata.addElement(s, clearRepositoryCacheType, (byte) 2);
        // The display hint goes on the element returned by addElement, not on the action type
        // itself.
        element.setConsoleDisplayHint(131072);


        // Cursor metadata
        // Create new table object
        s = this.getName(clientLocale, ".table.displayname");
        // The table has three columns in this order: the hidden key, the console display name and
        // the status. getUpdates fills row[0], row[1] and row[2] to match.
        rdt = DataTypeFactory.createTableDataType(s);

        // *** Key is always first and should be marked as hidden ***
        rdt.addElement("table.key", Console.DATA_TYPE_HIDDEN_TABLE_COLUMN, (byte) 2);

        // Add data fields
        s = this.getName(clientLocale, ".table.column.name.console");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2);
        s = this.getName(clientLocale, ".table.column.name.status");
        dt = ConsoleDataType.createStatusDataType(s, false);
        rdt.addElement(s, dt, (byte) 2);

        // Add updatable table
        s = this.getName(clientLocale, ".table.displayname");
        // The table is added under the same display name that getUpdates later uses to look it up.
        metadata.addElement(s, rdt, (byte) 2);

        // Return the meta data
        return metadata;
    }

    /**
     * Returns a tree value with the current server figures and a table of the status of the other consoles.
     * */
    @Override
    public UpdateResult getUpdates(
            final RepositoryConnection repoConn,
           int maxHistory,
           long lastUpdate,
           boolean wantKeys,
           Locale clientLocale) {

        // Without wantKeys the list stays null, and UpdateResult receives null keys.
        List keys = null;
        if ( wantKeys )
            keys = new ArrayList();

        // The resource bundle supplies the console display names in the client's language
        ResourceBundle rb = getResourceBundle(clientLocale);

        // Getting (or building) this locale's type first means every value below is added under a
        // label that exists in the metadata.
        RecordDataType metadata = this.getMetaData(clientLocale);

        // Name of the console status table
        String tableDisplayName = this.getName(clientLocale, ".table.displayname");

        // Create data container for metadata
        RecordData data = new RecordData(metadata);

        String s = null;

        // Data values for the metadata
        Value v = null;

        // A fresh helper is made on each call. It holds only the module manager and reads each
        // figure live when asked.
        SystemConsoleData scd = new SystemConsoleData(repoConn.getModuleManager());

        s = this.getName(clientLocale, ".row.name.serverName");
        v = DataTypeFactory.DATA_TYPE_STRING.createValue();
        v.setString(scd.getServerName());
        data.add(s, s, v);

        // Memory Utilization - % (num MB/total MB)
        s = this.getName(clientLocale, ".row.name.jvmCurrentUse");
        v = DataTypeFactory.DATA_TYPE_STRING.createValue();
        v.setString(scd.memoryUtilization());
        data.add(s, s, v);

        s = this.getName(clientLocale, ".row.name.totalSessions");
        v = DataTypeFactory.DATA_TYPE_INTEGER.createValue();
        v.setInteger(scd.totalSessions(), false);
        data.add(s, s, v);

        s = this.getName(clientLocale, ".row.name.activeSessions");
        v = DataTypeFactory.DATA_TYPE_INTEGER.createValue();
        v.setInteger(scd.activeSessions(), false);
        data.add(s, s, v);

        s = this.getName(clientLocale, ".row.name.totalServerRequests");
        v = DataTypeFactory.DATA_TYPE_INTEGER.createValue();
        v.setInteger(scd.totalServerRequests(), false);
        data.add(s, s, v);

        s = this.getName(clientLocale, ".row.name.activeServerRequests");
        v = DataTypeFactory.DATA_TYPE_INTEGER.createValue();
        v.setInteger(scd.activeServerRequests(), false);
        data.add(s, s, v);

        s = this.getName(clientLocale, ".row.name.totalDataSourceRequests");
        v = DataTypeFactory.DATA_TYPE_INTEGER.createValue();
        // The data source counts arrive as -1 when the data source manager fails, and they are
        // shown unchanged.
        v.setInteger(scd.totalDataSourceRequests(), false);
        data.add(s, s, v);

        s = this.getName(clientLocale, ".row.name.activeDataSourceRequests");
        v = DataTypeFactory.DATA_TYPE_INTEGER.createValue();
        v.setInteger(scd.activeDataSourceRequests(), false);
        data.add(s, s, v);

        s = this.getName(clientLocale, ".row.name.maximumViewableEvents");
        v = DataTypeFactory.DATA_TYPE_INTEGER.createValue();
        // The two event limits come from server configuration rather than from live counters.
        v.setInteger(
                NewConfig.getInteger("/server/event/logging/memory/maxViewableEntries"),
                false);
        data.add(s, s, v);

        s = this.getName(clientLocale, ".row.name.maximumStorableEvents");
        v = DataTypeFactory.DATA_TYPE_INTEGER.createValue();
        v.setInteger(
                NewConfig.getInteger( "/server/event/logging/database/maxLogEntries" ),
                false);
        data.add(s, s, v);







        s = this.getName(clientLocale, ".row.name.privilegeCacheAccess");
        v = DataTypeFactory.DATA_TYPE_STRING.createValue();
        // The repository is fetched from the manager anew for each cache figure.
        v.setString(
                RepositoryManager.Provider.getInstance()
                        .getRepository().getPrivilegeCacheAccessStatus()
                );
        data.add(s, s, v);

        s = this.getName(clientLocale, ".row.name.privilegeCacheCapacity");
        v = DataTypeFactory.DATA_TYPE_STRING.createValue();
        v.setString(
                RepositoryManager.Provider.getInstance()
                        .getRepository().getPrivilegeCacheCapacityStatus()
                );
        data.add(s, s, v);

        s = this.getName(clientLocale, ".row.name.userCacheAccess");
        v = DataTypeFactory.DATA_TYPE_STRING.createValue();
        v.setString(
                RepositoryManager.Provider.getInstance()
                        .getRepository().getMemberCacheAccessStatus()
                );
        data.add(s, s, v);

        s = this.getName(clientLocale, ".row.name.userCacheCapacity");
        v = DataTypeFactory.DATA_TYPE_STRING.createValue();
        v.setString(
                RepositoryManager.Provider.getInstance()
                        .getRepository().getMemberCacheCapacityStatus()
                );
        data.add(s, s, v);

        s = this.getName(clientLocale, ".row.name.repositoryCacheAccess");
        v = DataTypeFactory.DATA_TYPE_STRING.createValue();
        v.setString(
                RepositoryManager.Provider.getInstance()
                        .getRepository().getCacheAccessStatus()
                );
        data.add(s, s, v);

        s = this.getName(clientLocale, ".row.name.repositoryCacheCapacity");
        v = DataTypeFactory.DATA_TYPE_STRING.createValue();
        v.setString(
                RepositoryManager.Provider.getInstance()
                        .getRepository().getCacheCapacityStatus()
                );
        data.add(s, s, v);

        s = this.getName(clientLocale, ".row.name.clearRepositoryCache");
        // The action value comes from the type in this locale's metadata.
        data.add(s, s, ((ConsoleDataType)metadata.getElement(s).getDataType()).createActionValue());




        // Get metadata
        RecordElement tableElement = metadata.getElement(tableDisplayName);

        // Create table with data to be returned (initially empty)
        TableData tableData = new TableData((RecordDataType)tableElement.getDataType());

        // Retrieve status of all other consoles
        boolean showConsole = true;
        // The sorted list may include this console, but its cleared hasStatus drops it in the
        // check below.
        Console [] consoles = ConsoleManager.getInstance().getSortedConsoles(clientLocale);
        for(int i = 0; i < consoles.length; i++) {
            // Skip if status is not to be reported or if it is a debug console
            if( !consoles[i].hasStatus() || consoles[i].isDebugConsole() )
               continue;

            // Reset for each console. Otherwise one hidden console 12 would also hide every
            // console after it.
            showConsole = true;
            // Console 12 is only shown with a valid discovery server license
            if (consoles[i].getId() == 12) {
                // The license is checked on every update, so the row follows the license state at
                // the time of each call.
                if ( !((LicenseManager)LicenseManager.Provider.getInstance()).isDiscoveryServerValid() ) {
                    showConsole = false;
                }
            }

            if ( showConsole ) {
                String name = consoles[i].getName();
                // Create row for cursor
                Value[] row = ((RecordDataType)tableElement.getDataType()).createValueArray();
                // The hidden key is the console's unlocalized name, and that is also what the keys
                // list receives.
                row[0].setString(name);
                // The display name comes from the bundle key formed by the console's index plus
                // ".displayname". ResourceBundle.getString throws MissingResourceException if that
                // key is absent.
                row[1].setString(rb.getString(ConsoleConstants.getIndex(name) + ".displayname"));
                // Replaces the created status value with the console's own status Value for this
                // locale.
                row[2] = consoles[i].getStatus(clientLocale);
                // Add row
                tableData.addRow(row);

                // save keys returned, if request
                if ( keys != null  )
                    keys.add(row[0].toString());
            }
        }

        // The table value serves rows through the TableData as its cursor factory.
        Value tableValue = tableData.getDataType().createValue();
        tableValue.setTableCursorFactory(tableData);
        // Added under tableDisplayName so it matches the table element in the metadata.
        data.add(tableDisplayName, tableDisplayName, tableValue);

        // Wrap the record data in a value acting as a tree cursor factory
        Value value = metadata.createValue();
        // The caller reads the whole record through this tree value, with the RecordData acting as
        // its cursor factory.
        value.setTreeCursorFactory(data);

        // Create result with cursor and data keys, if requested
        return new UpdateResult(value, keys);
    }

    /**
     * Only a systemName equal to the clear-cache label in the default locale triggers the flush.
     * Any other name, including that label in another locale, does nothing.
     */
    @Override
    public void doAction(
            final TransactionContext tcontext,
            String systemName,
            java.util.List<String> keys)
    {
        // Make sure the resource bundle is loaded; the action name comes from the default locale
        getMetaData(Locale.getDefault());
        if ( getName(Locale.getDefault(), ".row.name.clearRepositoryCache").equals(systemName) ) {
            // The rights check runs on the caller's repository connection, before the flush.
            azm.verifyEffectiveRight(tcontext.getRepositoryConnection(),
                    512);

            RepositoryManager manager = RepositoryManager.Provider.getInstance();
            // Flushes the cache of whatever repository the manager currently returns.
            manager.getRepository().flushCache();
        }
    }

    /**
     * A simple timer that records the wall-clock time at construction or reset. showTime prints
     * the milliseconds since then to standard output, labeled with the description.
     */
    static public class StopWatch {
        long start;
        String description;

        public StopWatch ( String description ) {
            reset(description);
        }

        public void reset ( String description ) {
            this.start = System.currentTimeMillis();
            // A null description keeps the previous label. On construction with null, the label
            // stays null and prints as "null".
            if ( description != null )
                this.description = description;
        }

        public void showTime () {
            // Uses wall-clock time, so a clock change can skew the result. For example, a start of
            // 1000 and a current time of 1250 print "Time mark (x): 250 ms".
            long diff = java.lang.System.currentTimeMillis() - this.start;
            java.lang.System.out.println("Time mark (" + this.description + "): " + diff + " ms");
        }
    }

}
