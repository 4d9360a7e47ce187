/*
 * Publishes a console category for transactions: a tree of status, four transaction counters, a
 * cancel action and a table with one row per active transaction. init creates a single instance,
 * which registers itself with the ConsoleManager. getMetaData builds the tree layout once per
 * client locale and caches it; getUpdates fills that layout with live values from
 * TransactionConsoleData. doAction handles the cancel action by matching the selected row keys
 * against active transaction IDs and rolling those transactions back. The table key that getRows
 * produces is the decimal transaction ID, which is what doAction looks up.
 */
package com.telrator.server.request;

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
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.AuthorizationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TransactionConsole extends Console {

    private static boolean initialized = false;
    /**
     * Per-locale cache of the tree metadata, keyed by Locale; only read and written inside the
     * synchronized getMetaData.
     */
    private HashMap       i18nMetadata = new HashMap();
    /**
     * cancelType and actionName are overwritten each time metadata is built for a new locale, so
     * they hold the values of the most recently built locale.
     */
    private ConsoleDataType cancelType;
    private String actionName;
    /**
     * Four severity counters that getAggregateStatus passes to calculateAggregateStatus.
     */
    private int [] severityCounts = new int[4];
    
    private static final AuthorizationManager azm = AuthorizationManager.Provider.getInstance();

    public TransactionConsole() {
        super(2,
        		ConsoleConstants.NAMES[2],
              false,
              true);
        // The instance is kept alive only by this registration; init keeps no reference to it.
        ConsoleManager.getInstance().register(this);
    }

    /**
     * Synchronized with a static flag so repeated calls create and register exactly one console.
     */
    public synchronized static void init() {
        if (!initialized) {
            new TransactionConsole();
            initialized = true;
        }
    }

    @Override
	protected AggregateStatus getAggregateStatus() {
        return calculateAggregateStatus(severityCounts);
    }
    @Override
    public void doAction(TransactionContext unusedTContext,
                         String             systemName,
                         List<String>       keys) {
    	// Makes sure the default-locale resources are loaded before the comparison below. The
    	// action name comes from the default locale, not the client's locale. Any other action
    	// name is ignored.
    	getMetaData(java.util.Locale.getDefault());
        if (getName(java.util.Locale.getDefault(), ".row.name.cancel").equalsIgnoreCase(systemName)) {
            // Maps each active transaction's ID, as a decimal string, to its context; for example,
            // ID 17 becomes key "17", the same form getRows uses for table keys.
            List<TransactionContext> list = TransactionManager.getActiveTransactions();
            Map<String,TransactionContext> txnIds = new HashMap <String,TransactionContext>();
            for (TransactionContext tcontext : list) {
                txnIds.put(Long.toString(tcontext.getId()), tcontext);
            }
            // The caller's user ID is read once and compared against the owning session of each
            // transaction.
            int user = IdentityService.Provider.getInstance().getUserIdInContext();
            // Keys that match no active transaction, such as one that has already finished, are
            // skipped without error.
            for (String txnId : keys) {
                TransactionContext tcontext = txnIds.get(txnId);
                if (tcontext != null) {
                    // rolling back another user's transaction needs an extra right
                    if (tcontext.getSession().getUserId() != user) {
                        azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 512);
                    }
                    tcontext.rollback();
                }
            }
        }
    }

    @Override
    public synchronized RecordDataType getMetaData(Locale clientLocale) {
        // Loads the locale's bundle before any getName lookup, including on the cached path.
        getResourceBundle(clientLocale);
        RecordDataType metadata = (RecordDataType)i18nMetadata.get(clientLocale);
        if (metadata != null) {
            return metadata;
        }
        DataType dt = null;
        RecordDataType rdt  = null;
        String s = null;
        
        // The tree type is titled with the console's display name for this locale.
        metadata = DataTypeFactory.createTreeDataType(getDisplayName(clientLocale));
        
        // Cached before its elements are added; the method is synchronized, so no other caller can
        // read it half-built.
        i18nMetadata.put(clientLocale, metadata);
        s = getName(clientLocale, ".row.name.status");
        dt = ConsoleDataType.DATA_TYPE_STATUS;
        metadata.addElement(s, dt,
                (byte) 2);

        //Counters

        s = getName(clientLocale, ".row.name.totalTransactionsRun");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt,
                (byte) 2);
        s = getName(clientLocale, ".row.name.totalTransactionsRolledBack");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt,
                (byte) 2);
        s = getName(clientLocale, ".row.name.totalTransactionsFailed");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt,
                (byte) 2);
        s = getName(clientLocale, ".row.name.activeTransactions");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt,
                (byte) 2);

        s = getName(clientLocale, ".table.displayname");
        // The table type is created here, before the cancel action, because the action takes the
        // table's display name.
        rdt = DataTypeFactory.createTableDataType(s);

        String tableName = s;
            s = getName(clientLocale, ".row.name.cancel");
            actionName = s;
	        // The action receives its name twice, the table display name, and the class name of
	        // TableActionEnableValidator.
	        cancelType =
	            ConsoleDataType.createActionDataType(
	                        s,
	                        s,
	                        true,
	                        null,  
	                        null, 
	                        tableName, 
	                        TableActionEnableValidator.class.getName());
        metadata.addElement(s, cancelType,
                (byte) 2)
                .setConsoleDisplayHint(131072);

        //Table metadata
        // note: "table.key" is hidden, but it must be the first column
        rdt.addElement("table.key",
                DATA_TYPE_HIDDEN_TABLE_COLUMN, (byte) 2);

        s = getName(clientLocale, ".table.column.name.id");
        dt = DataTypeFactory.createIntegerDataType(s);
        rdt.addElement(s, dt, (byte) 2);
        
        s = getName(clientLocale, ".table.column.name.status");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.user");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.domain");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2)
           .setConsoleDisplayHint(65536);
        
        s = getName(clientLocale, ".table.column.name.session");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.startTime");
        dt = DataTypeFactory.createDateTimeDataType(s);
        rdt.addElement(s, dt, (byte) 2);
        
        s = getName(clientLocale, ".table.column.name.endTime");
        dt = DataTypeFactory.createDateTimeDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.duration");
        dt = ConsoleDataType.createDurationDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        //Build the table into the Tree
        s = getName(clientLocale, ".table.displayname");
        // The table is added last, under the same display name that getUpdates uses to find it.
        metadata.addElement(s, rdt, (byte) 2);

        return metadata;
    }

    @Override
    public UpdateResult getUpdates(RepositoryConnection repoConn,
                                   int                  maxHistory,
                                   long                 lastUpdate, 
                                   boolean              wantKeys,
                                   Locale               clientLocale) {
        // Left null when keys are not wanted, so getRows skips collecting them and the result
        // carries null.
        List keys = null;
        if (wantKeys) {
            keys = new ArrayList();
        }
        getResourceBundle(clientLocale);
        RecordDataType metadata = getMetaData(clientLocale);
        String tableDisplayName = getName(clientLocale, ".table.displayname");
        RecordData data = new RecordData(metadata);
        // A fresh instance per call; its counters and rows are read from TransactionManager at
        // this moment.
        TransactionConsoleData tcd = new TransactionConsoleData();
        String s = null;
        Value v = null;

        //Status Item
        s = getName(clientLocale, ".row.name.status");
        // The status row shows the aggregate computed from the severity counters.
        data.add(s, s, getStatus(clientLocale, getAggregateStatus()));

        //Counters
        s = getName(clientLocale, ".row.name.totalTransactionsRun");
        v = JdbcDataTypes.INTEGER.createValue();
        v.setInteger(tcd.totalTransactionsRun(), false);
        data.add(s, s, v);

        s = getName(clientLocale, ".row.name.totalTransactionsRolledBack");
        v = JdbcDataTypes.INTEGER.createValue();
        v.setInteger(tcd.totalTransactionsRolledBack(), false);
        data.add(s, s, v);
        
        s = getName(clientLocale, ".row.name.totalTransactionsFailed");
        v = JdbcDataTypes.INTEGER.createValue();
        v.setInteger(tcd.totalTransactionsFailed(), false);
        data.add(s, s, v);
        
        s = getName(clientLocale, ".row.name.activeTransactions");
        v = JdbcDataTypes.INTEGER.createValue();
        v.setInteger(tcd.activeTransactions(), false);
        data.add(s, s, v);

        s = getName(clientLocale, ".row.name.cancel");
        // The action value is created from this locale's metadata element, so it matches the
        // cancel type built there.
        data.add(s, s, ((ConsoleDataType)metadata.getElement(s).getDataType()).createActionValue());

        RecordElement tableElement = metadata.getElement(tableDisplayName);
        TableData tableData = new TableData(
        					  			(RecordDataType)tableElement.getDataType());
        List list = tcd.getRows(maxHistory, lastUpdate, keys);
        for (int i = 0; i < list.size(); i++) {
            int ndx=0;
            // Each row array comes from the table type, so it already holds one value per column
            // in metadata order.
            Value [] row = ((RecordDataType)tableElement.getDataType())
                                      						.createValueArray();
            TransactionConsoleRow cr = (TransactionConsoleRow)list.get(i);

            row[ndx++].setString(cr.getTableKey());
            row[ndx++].setLong(cr.getId());
            // The status column is filled with the transaction's mode string.
            row[ndx++].setString(cr.getMode());
            row[ndx++].setString(cr.getUserName());
        	row[ndx++].setString(cr.getDomainName()); 
        	// The long session ID is turned into a string for the string column; for example, 42
        	// becomes "42".
        	row[ndx++].setString("" + cr.getSessionId());
        	row[ndx++].setDate(cr.getStartTime());
        	row[ndx++].setDate(cr.getEndTime());
        	// Unlike the other columns, the duration cell is replaced with a new value rather than
        	// set in place.
        	row[ndx++] = ConsoleDataType.createDurationValue(cr.getDuration());
        	
            tableData.addRow(row);
        }
        Value tableValue = tableData.getDataType().createValue();
        // The table is exposed as a cursor-backed value and then added as an element of the tree.
        tableValue.setTableCursorFactory(tableData);
        data.add(tableDisplayName, tableDisplayName, tableValue);

        Value value = metadata.createValue();
        // The whole tree is wrapped in one value of the metadata type and returned with the
        // collected keys.
        value.setTreeCursorFactory(data);
        return new com.telrator.server.console.Console.UpdateResult(value, keys);
    }
}
