/*
 * Publishes the data sources' runtime status to the server console as a locale-specific tree: a
 * summary block of counters and action buttons, plus a table with one row per data source. It also
 * carries out console actions on the selected data sources. getMetaData builds and caches the tree
 * type for each locale, and getUpdates fills that type from DataSourceManager's console data.
 * doAction matches incoming action names against names captured while the default-locale metadata
 * is built. init creates and registers the console instance once, and the action-name and
 * action-type fields are state written by the synchronized getMetaData.
 */
package com.telrator.cdms.datasource;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.console.ActionEnableValidator;
import com.telrator.common.console.ConsoleConstants;
import com.telrator.common.console.DatabaseEnableValidator;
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
import com.telrator.server.console.Console;
import com.telrator.server.console.ConsoleManager;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DataSourceConsole extends Console
{
    /**
     * Shared authorization manager; doAction uses it to check the caller's effective rights before
     * acting on data sources.
     */
    private static final AuthorizationManager azm =
        AuthorizationManager.Provider.getInstance( );

    /**
     * Guards init so that repeated calls create and register no second console; it is read and
     * written only inside the synchronized init.
     */
    private static boolean initialized = false;

    /**
     * Synchronized so that two concurrent first calls cannot both see initialized as false. The
     * new instance is not kept here; the constructor hands it to ConsoleManager.register.
     */
    public synchronized static void init()
    {
        if (! initialized) {
            new DataSourceConsole();
            initialized = true;
        }
    }

    /**
     * Caches the built tree metadata, keyed by Locale. getMetaData fills it once per locale and
     * returns the cached object afterward, so every caller for one locale shares the same
     * RecordDataType.
     */
    private HashMap i18nMetadata = new HashMap();

    /**
     * These names are set only while getMetaData builds metadata for the default locale, so they
     * keep the default locale's names. doAction compares incoming action
     * names against them without regard to case.
     */
    private String testAllActionName;
    private String enableActionName;
    private String resetPoolActionName;
    private String testActionName;

    /**
     * Action types from the most recent getMetaData build. Each build for any locale overwrites
     * them, so they hold the last built locale's types; getUpdates therefore reads action types
     * from the locale's own metadata instead.
     */
    private ConsoleDataType infoActionType;
    private ConsoleDataType testAllType;
    private ConsoleDataType enableType;
    private ConsoleDataType resetPoolType;
    private ConsoleDataType testType;
    private ConsoleDataType scheduleTestsType;

	/**
	 * Because registration happens in the constructor, any instance, including the one made by
	 * init, is handed to ConsoleManager as soon as it is built.
	 */
	public DataSourceConsole()
    {
		super(5,
              ConsoleConstants.NAMES[5],
              true,
              false);

        ConsoleManager.getInstance().register( this );
	}



	/**
	 * Opens its own read-only repository connection, asks DataSourceManager for the console data
	 * and returns its overall status. A DataSourceException is rethrown as a
	 * CompositeRuntimeException, and the finally block closes the connection on both paths if it
	 * is still open.
	 */
	@Override
	public AggregateStatus getAggregateStatus() {
	    DataSourceConsoleData dscd = null;
	    RepositoryConnection repoConn = null;

	    try
        {
            repoConn = RepositoryManager.Provider.getInstance().
                getReadOnlyConnection();
            dscd =
                DataSourceManager.Provider.getInstance().
                    getDataSourceConsoleData(repoConn);
        }
        catch( final DataSourceException e )
        {
            throw new CompositeRuntimeException( e );
        }
        finally {
            if (repoConn!=null && ! repoConn.isClosed()) {
                repoConn.close(true);
            }
        }

        // dscd cannot be null here, because any failure to obtain it has already thrown out of the
        // try block.
        return dscd.getStatus();
	}



    /**
     * Runs one named console action on the selected data sources; each selection key is a
     * repository path string. An action name matching none of the branches does nothing.
     */
    @Override
    public void doAction(
            TransactionContext tcontext,
            String systemName,
            List<String> selectionKeys)
    {
        // builds the metadata so that the action names are set
        getMetaData(Locale.getDefault());
        RepositoryConnection repoConn = null;

        try {
            repoConn = tcontext.getRepositoryConnection();

            // Test-all is checked with verifyEffectiveRight for right 512 before every data source
            // is tested; any exception from either call goes to the catch below.
            if (testAllActionName.equalsIgnoreCase(systemName)) {
                azm.verifyEffectiveRight(repoConn, 512);
                DataSourceManager.Provider.getInstance().testAllDataSources(repoConn);
            }

            else if (resetPoolActionName.equalsIgnoreCase(systemName)) {
                // Callers holding right 512 ask for access level 0 on each resource, all others
                // for level 2. A path for which getResource returns null is skipped silently.
                int requiredAccess = azm.hasEffectiveRight(
                        repoConn, 512)? 0 : 2;
                for (int i=0; i< selectionKeys.size(); i++) {
                    Path path = new Path( selectionKeys.get(i));
                    Resource resource = repoConn.getResource(path, (short) 8, requiredAccess);
                    if (resource != null) {
                        DataSource cds = tcontext.getDataSource(resource.getId());
                        // Only pooled data sources have a pool to empty; other kinds of data
                        // source are passed over.
                        if (cds instanceof PhysicalConnectionPooledDataSource) {
                            PhysicalConnectionPoolManager.getInstance().
                            emptyPool((PhysicalConnectionPooledDataSource)cds);
                        }
                    }
                }
            }

            else if (testActionName.equalsIgnoreCase(systemName)) {
                // Uses the same access rule as reset-pool; each selected path is tested on its
                // own, in selection order.
                int requiredAccess = azm.hasEffectiveRight(
                        repoConn, 512)? 0 : 2;
                for (int i=0; i< selectionKeys.size(); i++) {
                    Path path = new Path( selectionKeys.get(i));
                    Resource resource = repoConn.getResource(path, (short) 8, requiredAccess);
                    if (resource != null) {
                        DataSourceManager.Provider.getInstance().
                            testConnectivity( resource.getId(), repoConn );
                    }
                }
            }

            else if (enableActionName.equalsIgnoreCase(systemName)) {
                // Enable always asks for access level 2, whether or not the caller holds right
                // 512.
                for (int i=0; i< selectionKeys.size(); i++) {
                    Path path = new Path( selectionKeys.get(i));
                    Resource resource = repoConn.getResource(path, (short) 8, 2);
                    if (resource != null) {
                        DataSource cds = tcontext.getDataSource(resource.getId());
                        // Toggles each selected data source independently, so a selection mixing
                        // enabled and disabled sources flips each one to its opposite state.
                        cds.enable(! cds.isEnabled());
                    }
                }
            }

        }
        catch (Exception e)
        {
            // The console shows an enable/disable action on all data sources,
            // but nothing in /lib may be disabled; that case is recognized
            // by the privilege error message.
            if (enableActionName.equalsIgnoreCase(systemName)
                && selectionKeys.size() > 0
                && e.getMessage() != null
                && e.getMessage().indexOf("insufficient privileges") > -1
                && selectionKeys.get(0).indexOf("/lib") == 0) // TODO: a better way to decide it is in /lib?
            {
                // Wraps a fixed message around the original cause so the console reports a
                // readable reason; the /lib test looks only at the first selection key.
                Throwable th = new Throwable("The resource may not be disabled", e.getCause());
                throw new CompositeRuntimeException(th);
            }

            // Every other failure, including privilege errors outside /lib, is rethrown wrapped
            // but otherwise unchanged.
            throw new CompositeRuntimeException(e);
        }
    }

    /**
     * Builds the whole console tree type for one locale on its first request: labelled summary
     * elements, then action elements, then the nested table type. The metadata goes into the cache
     * before it is filled, so the method is synchronized to keep other callers from getting a
     * half-built entry.
     */
    @Override
	public synchronized RecordDataType getMetaData(Locale clientLocale)
    {
		RecordDataType metadata = (RecordDataType) i18nMetadata.get(clientLocale);
		if (metadata != null) return metadata;

        DataType dt = null;
        RecordDataType rdt = null;
        String s = null;

		metadata = DataTypeFactory.createTreeDataType(getDisplayName(clientLocale));
        i18nMetadata.put(clientLocale,metadata);

		s = getName(clientLocale, ".row.name.status");
        dt = ConsoleDataType.DATA_TYPE_STATUS;
        metadata.addElement(s, dt, (byte) 2);

		s = getName(clientLocale, ".row.name.totalRequests");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);

		s = getName(clientLocale, ".row.name.activeRequests");
        dt = DataTypeFactory.createIntegerDataType(s);
        metadata.addElement(s, dt, (byte) 2);

		s = getName(clientLocale, ".row.name.bytesIn");
        dt = ConsoleDataType.DATA_TYPE_EST_BYTE_SIZE;
        metadata.addElement(s, dt, (byte) 2);

		s = getName(clientLocale, ".row.name.bytesOut");
        dt = ConsoleDataType.DATA_TYPE_EST_BYTE_SIZE;
        metadata.addElement(s, dt, (byte) 2);

		s = getName(clientLocale, ".row.name.testAll");
		// Only the default-locale build records the name that doAction compares against; builds
		// for other locales leave the field as it is.
		if (Locale.getDefault().equals(clientLocale)) testAllActionName = s;
        testAllType = ConsoleDataType.createActionDataType(
                s, s, true, null, null, null,
                ActionEnableValidator.class.getName() );
        metadata.addElement(s, testAllType,
            (byte) 2).setConsoleDisplayHint(
                131072);

		s = getName(clientLocale, ".row.name.scheduleTests");
		scheduleTestsType = ConsoleDataType.createActionDataType(
		                          s, s, true, null, "dsScheduleTests", null,
		        ActionEnableValidator.class.getName() );
        metadata.addElement(s, scheduleTestsType,
            (byte) 2).setConsoleDisplayHint(
                1024);

        s = getName(clientLocale, ".row.name.nextScheduleValue");
        dt = DataTypeFactory.createStringDataType(s);
        metadata.addElement(s, dt, (byte) 2);

		// The localized table display name also serves as the target table of the row actions
		// below. It is also the key under which the table type is added to the tree at the end.
		s = getName(clientLocale, ".table.displayname");
        rdt = DataTypeFactory.createTableDataType( s );
        String tableName = s;

		// Enable uses DatabaseEnableValidator, while the info, reset-pool and test actions use
		// TableActionEnableValidator; info is the only row action that also passes
		// "dataSourceInfo".
		s = getName(clientLocale, ".row.name.infoAction");
        infoActionType = ConsoleDataType.createActionDataType(
		    s, s, false, null, "dataSourceInfo",tableName,  TableActionEnableValidator.class.getName());
        metadata.addElement(s, infoActionType,
            (byte) 2).setConsoleDisplayHint(1024);

        s = getName(clientLocale, ".row.name.enable");
		if (Locale.getDefault().equals(clientLocale)) enableActionName = s;
        enableType = ConsoleDataType.createActionDataType(
		    s, s, true, null, null,tableName,  DatabaseEnableValidator.class.getName());
        metadata.addElement(s, enableType,
            (byte) 2).setConsoleDisplayHint(2048);

        s = getName(clientLocale, ".row.name.resetPool");
		if (Locale.getDefault().equals(clientLocale)) resetPoolActionName = s;
        resetPoolType = ConsoleDataType.createActionDataType(
		    s, s, true, null, null,tableName,  TableActionEnableValidator.class.getName());
        metadata.addElement(s, resetPoolType,
            (byte) 2).setConsoleDisplayHint(131072);

        s = getName(clientLocale, ".row.name.test");
		if (Locale.getDefault().equals(clientLocale)) testActionName = s;
        testType = ConsoleDataType.createActionDataType(
		    s, s, true, null, null,tableName,  TableActionEnableValidator.class.getName());
        metadata.addElement(s, testType,
            (byte) 2).setConsoleDisplayHint(131072);

        // The first column of a table metadata is hidden table metadata,
        // and the rest of the columns are regular data columns.
        // The hidden column is typically the unique
        // key or canonical name of the row; and it is not shown to
        // the user. In this case it is the path of the object.
        //
        rdt.addElement(
            "table.key",
            DATA_TYPE_HIDDEN_TABLE_COLUMN,
            (byte) 2 );

        // The data columns after the hidden key must keep this order, because getUpdates fills
        // each row by position: name, path, status, category, type, total and active requests,
        // bytes in and out, in-use, allocated and max pool sizes, pool utilization, total logins
        // and logouts. With the key, that is 16 values.
        s = getName(clientLocale, ".table.column.name.name");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.path");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2)
         .setConsoleDisplayHint(65536);

        s = getName(clientLocale, ".table.column.name.status");
        dt = ConsoleDataType.createStatusDataType(s,false);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.category");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.type");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.totalRequests");
        dt = DataTypeFactory.createIntegerDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.activeRequests");
        dt = DataTypeFactory.createIntegerDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.bytesIn");
        dt = ConsoleDataType.DATA_TYPE_EST_BYTE_SIZE;
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.bytesOut");
        dt = ConsoleDataType.DATA_TYPE_EST_BYTE_SIZE;
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.inUsePoolSize");
        dt = DataTypeFactory.createIntegerDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.allocatedPoolSize");
        dt = DataTypeFactory.createIntegerDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.maxPoolSize");
        dt = DataTypeFactory.createIntegerDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.poolUtilization");
        dt = DataTypeFactory.createStringDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.totalLogins");
        dt = DataTypeFactory.createIntegerDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        s = getName(clientLocale, ".table.column.name.totalLogouts");
        dt = DataTypeFactory.createIntegerDataType(s);
        rdt.addElement(s, dt, (byte) 2);

        // Added last, under the same display name that getUpdates uses to look up the table type
        // again.
        s = getName(clientLocale, ".table.displayname");
        metadata.addElement( s, rdt, (byte) 2 );

		return metadata;
	}

	/**
	 * Builds one snapshot: summary and action values keyed by the same localized names as the
	 * metadata, then one table row per data source from getRows. When wantKeys is true the row
	 * keys are collected, passed to purgeStatusCache and returned in the UpdateResult; otherwise
	 * keys stays null.
	 */
	@Override
	public UpdateResult getUpdates(
	        RepositoryConnection repoConn, // can be null
	        int maxHistory, long lastUpdate,
	        boolean wantKeys, Locale clientLocale)
    {
	    List keys = null;
        if (wantKeys) {
            keys=new ArrayList();
        }

		// Also makes sure this locale's metadata, from which the action values below are made,
		// exists.
		RecordDataType metadata = getMetaData(clientLocale);
        String tableDisplayName = getName(clientLocale, ".table.displayname");
		RecordData data=new RecordData(metadata);

        DataSourceConsoleData dscd = null;
        TableData tableData = null;
        // only the connection opened below is closed, never the caller's
        repoConn = null;

        // The outer try exists so that the finally closes the read-only connection opened here on
        // every path. Errors from that close are ignored, so they can hide neither the result nor
        // the original failure.
        try {

        try
        {
            repoConn = RepositoryManager.Provider.getInstance().
                                                 getReadOnlyConnection();
            dscd =
                DataSourceManager.Provider.getInstance().
                                                  getDataSourceConsoleData(repoConn);
        }
        catch( final DataSourceException e )
        {
            throw new CompositeRuntimeException( e );
        }

        String s = null;
        Value v = null;

		 // data for label values:
		s = getName(clientLocale, ".row.name.status");
		// getStatus turns the manager's overall status into a localized value for this label.
		data.add(s, s, getStatus(clientLocale,dscd.getStatus()));

		s = getName(clientLocale, ".row.name.totalRequests");
		v = com.telrator.data.DataTypeFactory.DATA_TYPE_INTEGER.createValue();
		v.setInteger(dscd.totalRequests(), false);
		data.add(s, s, v);

		s = getName(clientLocale, ".row.name.activeRequests");
		v = com.telrator.data.DataTypeFactory.DATA_TYPE_INTEGER.createValue();
		v.setInteger(dscd.activeRequests(), false);
		data.add(s, s, v);

		s = getName(clientLocale, ".row.name.bytesIn");
		data.add(s, s, ConsoleDataType.createByteSizeValue(dscd.bytesIn(), true));

		s = getName(clientLocale, ".row.name.bytesOut");
		data.add(s, s, ConsoleDataType.createByteSizeValue(dscd.bytesOut(), true));

		s = getName(clientLocale, ".row.name.testAll");
		// Action values come from this locale's own metadata element types, not from the shared
		// action-type fields, so they match the locale being served.
		data.add(s, s, ((ConsoleDataType)metadata.getElement(s).getDataType()).createActionValue());

		s = getName(clientLocale, ".row.name.scheduleTests");
		data.add(s, s, ((ConsoleDataType)metadata.getElement(s).getDataType()).createActionValue());

		s = getName(clientLocale, ".row.name.nextScheduleValue");
		Date nextSchedule = dscd.getNextSchedule(repoConn);
		// Defaults to the localized "never" text; when a next schedule exists, it is formatted
		// instead as a medium date and time in the client's locale.
		String nextScheduleString = getName(clientLocale, ".schedule.never");

		if (nextSchedule != null)
		{
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, clientLocale);
            nextScheduleString = format.format(nextSchedule);
		}
		v = DataTypeFactory.DATA_TYPE_STRING.createValue();
		v.setString(nextScheduleString);
		data.add(s, s, v);

		s = getName(clientLocale, ".row.name.enable");
	    data.add(s, s, ((ConsoleDataType)metadata.getElement(s).getDataType()).createActionValue());

		s = getName(clientLocale, ".row.name.resetPool");
	    data.add(s, s, ((ConsoleDataType)metadata.getElement(s).getDataType()).createActionValue());

		s = getName(clientLocale, ".row.name.test");
	    data.add(s, s, ((ConsoleDataType)metadata.getElement(s).getDataType()).createActionValue());

		RecordElement tableElement = metadata.getElement(tableDisplayName);
		tableData=new TableData((RecordDataType) tableElement.getDataType());
        List list = dscd.getRows(maxHistory, lastUpdate, keys);

		// Each row is created from the table type so that it has one Value per column, filled by
		// position. The status and byte-size slots are replaced by new Value objects; the others
		// are set in place.
		for (int i = 0; i < list.size(); i++) {
            int ndx=0;
			Value[] row=((RecordDataType) tableElement.getDataType()).createValueArray();
            DataSourceConsoleRow cr = (DataSourceConsoleRow) list.get(i);
            ConsoleStatusValue status = dscd.createStatusValue(cr.getStatus());
            // Records the row's severity in the status cache under its table key, looking up the
            // status severity in STATUS_SEVERITY by index.
            updateStatusCache(  cr.getTableKey(), STATUS_SEVERITY[status.getSeverity()]);

            // set values according to metadata
            row[ndx++].setString(cr.getTableKey());
            row[ndx++].setString(cr.getName());
            row[ndx++].setString(cr.getPath());
            row[ndx++]=status;
            row[ndx++].setString(cr.getCategory());
            row[ndx++].setString(cr.getType());
            row[ndx++].setInteger(cr.getTotalRequests(),false);
            row[ndx++].setInteger(cr.getActiveRequests(),false);
            row[ndx++] = ConsoleDataType.createByteSizeValue(cr.getBytesIn(), true);
            row[ndx++] = ConsoleDataType.createByteSizeValue(cr.getBytesOut(), true);
            row[ndx++].setInteger(cr.getInUsePoolSize(),false);
            row[ndx++].setInteger(cr.getAllocatedPoolSize(),false);
            row[ndx++].setInteger(cr.getMaxPoolSize(),true);
            row[ndx++].setString(cr.getPoolUtilization());
            // The pool object creation and destruction counts fill the totalLogins and
            // totalLogouts columns, respectively.
            row[ndx++].setInteger(cr.getPoolObjCreationCnt(),false);
            row[ndx++].setInteger(cr.getPoolObjDestroyedCnt(),false);

            tableData.addRow(row);
        }

        }
        finally {
        try {
            if (repoConn!=null && ! repoConn.isClosed()) {
                repoConn.close(false);
            }
        }
        catch (Exception ignored){}
        }

        // The table reaches the tree as a value whose cursor factory is the collected TableData,
        // added under the same display name used in the metadata.
        Value tableValue = tableData.getDataType().createValue();
        tableValue.setTableCursorFactory( tableData );
		data.add(tableDisplayName, tableDisplayName,tableValue);
        // Runs after every row has updated the status cache. keys holds the current row keys when
        // wantKeys is true and is null otherwise.
        purgeStatusCache(keys);

        // The whole tree is returned as a single value of the locale's metadata type, with data as
        // its tree cursor factory.
        Value value = metadata.createValue();
        value.setTreeCursorFactory( data );
        return new UpdateResult(value, keys);
    }
}
