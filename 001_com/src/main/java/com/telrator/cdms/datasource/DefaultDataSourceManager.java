/*
 * Implements the data source manager as a single instance built in the static initializer. It
 * turns property maps and repository containers into DataSource objects, and it creates,
 * introspects, edits, lists and tests those data sources. Property maps pass through
 * upgradeProperties and fixDataSourceProperties, then an adapter lookup, conversion by
 * Map2CswDataSource and a license check before use. The inner DataSourceFactory does the building
 * and caches results on each repository connection. The instance also keeps per-id console rows
 * with a cached aggregate, registered table display models and creation listeners. The static
 * initializer must run before getInstance or register is useful, and initialize registers the
 * introspection task types separately.
 */
package com.telrator.cdms.datasource;

import com.telrator.cdms.datasource.introspect.task.GetIntrospectableResourceFieldsTask;
import com.telrator.cdms.datasource.introspect.task.GetIntrospectableResourceIdsTask;
import com.telrator.cdms.datasource.introspect.task.GetIntrospectedResourceIdsTask;
import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesTask;
import com.telrator.cdms.datasource.util.CryptoUtil;
import com.telrator.cdms.datasource.util.CswDataSource2Map;
import com.telrator.cdms.datasource.util.Map2CswDataSource;
import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.cdms.datasource.util.driver.AdapterDefinitionImpl;
import com.telrator.cdms.datasource.util.driver.AdapterImpl;
import com.telrator.cdms.datasource.util.driver.AdapterManager;
import com.telrator.cdms.datasource.util.mgmtconsole.DataSourceRequestManager;
import com.telrator.cdms.datasource.util.mgmtconsole.DataSourceRequestSummary;
import com.telrator.cdms.ds.filecache.FileCacheDataSource;
import com.telrator.cdms.ds.system.SystemDataSource;
import com.telrator.cdms.ds.virtual.CompositeWebServiceDataSource;
import com.telrator.cdms.ds.virtual.CompositeWebServiceIntrospector;
import com.telrator.cdms.ds.virtual.VirtualRelationalDataSource;
import com.telrator.cdms.ds.virtual.VirtualRelationalIntrospector;
import com.telrator.cdms.ds.virtual.VirtualWsdlDataSource;
import com.telrator.cdms.ds.virtual.VirtualWsdlIntrospector;
import com.telrator.common.CompositeException;
import com.telrator.common.StringUtil;
import com.telrator.common.TempFileUtil;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.api.AttributeList;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolManager;
import com.telrator.common.pool.PoolStat;
import com.telrator.common.pool.PoolableFactory;
import com.telrator.common.repository.Path;
import com.telrator.common.task.TaskCategory;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.MetadataAttributeCoder;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.internal.RepositoryConnectionImpl;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.task.TaskManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultDataSourceManager
implements DataSourceManager
{
    /**
     * Assigned in the static initializer before the instance is created, so the constructor and
     * every later method can log.
     */
    private static Logger logger;
    /**
     * Set once in the static initializer; getInstance and register hand out this object.
     */
    private static DefaultDataSourceManager INSTANCE;
    /**
     * Static, but assigned by the constructor, which only the static initializer calls.
     * DataSourceFactory is an inner class, so this factory is bound to INSTANCE and uses its
     * adapter lookup and console rows.
     */
    private static DataSourceFactory dsf;
    /**
     * Stamped in the static initializer just after clearRequests, and passed to loadRequestSummary
     * whenever request summaries are read.
     */
    private long SERVER_START_UP_TIME;
    /**
     * A HashSet, so adding the same listener twice has no effect and notification order is
     * unspecified.
     */
    private Set<DataSourceManagerListenerHack> listeners = new HashSet<DataSourceManagerListenerHack>();

    @Override
    public List<Adapter> getInternalAdapters()
    {
         List<Adapter> adapters = new ArrayList<Adapter>();

         // Each call builds new, hidden adapter objects for the three virtual types, the system
         // data source and the file cache. They are bound to their data source and introspector classes.
         Adapter virtualRelationalAdapter = new AdapterImpl(new AdapterDefinitionImpl( -1974, "COMPOSITE_DATABASE", "VirtualRelational" ),
                                                            VirtualRelationalDataSource.class, VirtualRelationalIntrospector.class);
         virtualRelationalAdapter.setVisible(false); //not listed to the user
         adapters.add(virtualRelationalAdapter);

         Adapter virtualWsdlAdapter = new AdapterImpl(new AdapterDefinitionImpl( -1974, "COMPOSITE_SERVICE", "VirtualWsdl" ),
                                                      VirtualWsdlDataSource.class, VirtualWsdlIntrospector.class);
         virtualWsdlAdapter.setVisible(false); //not listed to the user
         adapters.add(virtualWsdlAdapter);

         Adapter compositeWebService = new AdapterImpl(new AdapterDefinitionImpl( -1974, "COMPOSITE_WEB_SERVICE", "CompositeWebService" ),
                                                       CompositeWebServiceDataSource.class, CompositeWebServiceIntrospector.class);
         compositeWebService.setVisible(false); //not listed to the user
         adapters.add(compositeWebService);

         // The system and file cache adapters reuse VirtualRelationalIntrospector instead of
         // having their own introspector class.
         Adapter systemAdapter = new AdapterImpl(new AdapterDefinitionImpl( -1974, "System", "System" ),
                                                 SystemDataSource.class, VirtualRelationalIntrospector.class);
         systemAdapter.setVisible(false); //not listed to the user
         adapters.add(systemAdapter);

         Adapter fileCacheAdapter = new AdapterImpl(new AdapterDefinitionImpl( -1974, "File-Cache", "FileCache" ),
                                                    FileCacheDataSource.class, VirtualRelationalIntrospector.class);
         fileCacheAdapter.setVisible(false); //not listed to the user
         adapters.add(fileCacheAdapter);

         return adapters;
    }

    /**
     * Calling this static method triggers class initialization, so INSTANCE is already built when
     * it is passed to the provider.
     */
    public static void register()
    {
        DataSourceManager.Provider.register(getInstance());
    }


    // prevent unwanted call to the default contructor with a private access
    private DefaultDataSourceManager()
    {
        // Fills the static factory field; a second instance would replace the factory used by
        // every caller.
        dsf = new DataSourceFactory();
    }


    /**
     * Package-private accessor; the repository change listener uses it to reach the factory.
     */
    static DefaultDataSourceManager getInstance()
    {
        return INSTANCE;
    }


    @Override
    public void addDataSourceManagerListenerHack(DataSourceManagerListenerHack listener)
    {
        listeners.add(listener);
    }


    @Override
    public void removeDataSourceManagerListenerHack(DataSourceManagerListenerHack listener)
    {
        listeners.remove(listener);
    }


    /**
     * Calls every registered listener in turn. An exception from a listener propagates to the
     * caller after the data source has already been created.
     */
    protected void fireDataSourceCreatedHack(int dataSourceId)
    {
        for (DataSourceManagerListenerHack listener : listeners)
        {
            listener.hackDataSourceCreatedHack(dataSourceId);
        }
    }


    @Override
    public DataSource createDataSource(RepositoryConnection repoConn, Container parent, Map props) throws DataSourceException
    {
        // Listeners are notified only after the factory returns, so a failed creation fires no
        // event.
        DataSource dataSource = dsf.createDataSource(repoConn, parent, props);

        fireDataSourceCreatedHack(dataSource.getId());

        return dataSource;
    }


    @Override
    public DataSource introspectDataSource(int uid, Map dsMap, RepositoryConnection repoConn, Container parent)
    throws DataSourceException
    {
        // Name and type come straight from the map; the factory rejects a blank name later.
        String name = (String)dsMap.get("name");
        String type = (String)dsMap.get("type");

        if (logger.isDebug())
            logger.debug("Receiving a request to introspect data source '" + name + "' with type '" + type + "'");

        // Refuses to introspect when the parent already holds a resource with this name and type
        // code 8, before anything is created.
        if (parent.getMetadata(name, (short) 8) != null)
            throw new DataSourceException(3910010, new Object[] {name});

        AbstractDataSource ds = null;
        try
        {
            ds = (AbstractDataSource) createDataSource(repoConn, parent, dsMap);

            // is system datasource? Let resource manager know (getResource available yet)
            Path dsPath = ds.getMetadata().getPath();
            // The system flag is set before addResources so that resource discovery already sees
            // it.
            if (dsPath.equals(NamespaceConstants.PATH_REPOSITORY_DATASOURCE))
                ds.setSystemDataSource(true);

            ds.addResources();
            ds.initIntrospectEvent();
            return ds;
        }
        catch (DataSourceException e)
        {
            // ds is still null if createDataSource itself failed, and then there is nothing to
            // clean up. A failure inside cleanResources is swallowed so that the original
            // exception reaches the caller.
            if (ds != null)
            {
                try
                {
                    ds.cleanResources();
                }
                catch (Throwable ignore) {}
            }

            throw e;
        }
        catch (Throwable e)
        {
            if (ds != null)
            {
                try
                {
                    ds.cleanResources();
                }
                catch (Throwable ignore) {}
            }
            if (logger.isDebug())
                logger.debug("Unable to introspect datasource");

            // Any other throwable is wrapped with the data source name, and the cause is kept.
            throw new DataSourceException(3910000, new Object[] {name}, e);
        }
    }



    @Override
    @Deprecated
    public @NotNull DataSource editDataSource(int id, @Nullable Map newProps, @NotNull RepositoryConnection repoConn) throws DataSourceException
    {
        // Upgrading first means that a map still naming the old driver is seen with its new type.
        upgradeProperties(newProps);
        AbstractDataSource ds = (AbstractDataSource)getDataSource(id, repoConn);
        try
        {
            // do not save the password that was not persisted before
            if (!ds.isPersistPassword() && newProps != null)
            {
                Map props = CryptoUtil.encryptMapPwd(newProps);
                ds.setPassword((String)props.get("password"));
            }
            ds.checkResources();
            ds.initEditEvent();
            return ds;
        }
        catch (DataSourceException e)
        {
            if (ds != null)
            {
                try
                {
                    ds.cleanResources();
                }
                catch (Throwable ignore) {}
            }

            throw e;
        }
        catch (Throwable e)
        {
            if (ds != null)
            {
                try
                {
                    ds.cleanResources();
                }
                catch (Throwable ignore) {}
            }
            if (logger.isDebug())
                logger.debug("Unable to edit datasource");

            // The message uses the data source path, which ds can give because getDataSource
            // either returned it or threw before this try block.
            throw new DataSourceException(3910002, new Object[] {ds.getPathStr()}, e);
        }
    }



    @Override
    public DataSource getDataSource(int id, RepositoryConnection repoConn) throws DataSourceException
    {
        // The factory returns the connection's cached object when there is one, so repeated calls
        // on one connection usually share an instance.
        return dsf.getDataSource(id, repoConn);
    }


    @Override
    public void testConnectivity(Map props, String pathname, RepositoryConnection repoConn) throws DataSourceException
    {
        // The container at pathname must already exist; this test checks new settings against an
        // existing data source.
        Container dsMetadata = (Container)repoConn.getResource(new Path(pathname), (short) 8);
        if (dsMetadata == null)
            throw new DataSourceException(2940005, new Object[] {pathname});

        upgradeProperties(props);

        Map dsProps = props;
        // A null password skips both branches. A value equal to the one the stored data source
        // reports is passed on as it is, so an already stored value is not encrypted a second
        // time. Any other value is sent through encryptMapPwd, and the returned map replaces
        // dsProps for the rest of the test.
        if (dsProps.containsKey("password"))
        {
            if (dsProps.get("password") != null)
            {
                int id = dsMetadata.getId();
                String currPwd = (String)props.get("password");
                DataSource oldDs = getDataSource(id, repoConn);
                Map oldProps = CswDataSource2Map.convertDataSource(oldDs);
                String oldPwd = (String)oldProps.get("password");
                if (!currPwd.equals(oldPwd))
                    dsProps = CryptoUtil.encryptMapPwd(props);
            }
        }

        // The adapter is chosen by driverName, falling back to type; with no adapter the test runs
        // against an UnknownDataSource.
        Adapter adapter = getAdapterFromMap(dsProps);
        DataSource ds = convertMap2Ds(dsProps, adapter);

        // Copy passed-in props into Container so validateConnection is up to date
        Iterator it = dsProps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            dsMetadata.setAttribute((String)entry.getKey(), entry.getValue());
        }
        // Takes the id and metadata of the existing container, so the event log and console status
        // are recorded against the existing data source.
        ds.setId(dsMetadata.getId());
        ds.setMetadata(dsMetadata);

        testConn(ds, repoConn);
    }


    @Override
    public void testConnectivity(int dsId, RepositoryConnection repoConn) throws DataSourceException
    {
        DataSource ds = getDataSource(dsId, repoConn);
        testConn(ds, repoConn);
    }


    /**
     * Logs a test-start event and keeps its id so the result event can be paired with it. Only
     * DataSourceException leads to the fail and down events and a DOWN console row; other
     * exceptions propagate with the row unchanged.
     */
    private void testConn(DataSource ds, RepositoryConnection repoConn) throws DataSourceException
    {
        AbstractDataSource abds = (AbstractDataSource)ds;
        long evtId = DataSourceEventLogger.logDataSourceTestStart(ds);
        try
        {
            // The repository connection is set before validation because validateConnection may
            // need it to read the data source's metadata.
            abds.setRepositoryConnection(repoConn);
            abds.validateConnection();
            DataSourceEventLogger.logDataSourceTestSuccess(ds, evtId);
            DataSourceEventLogger.logDataSourceUpEvent(ds);
            setConsoleRowUpStatus(abds.getId());
        }
        catch (DataSourceException e)
        {
            DataSourceEventLogger.logDataSourceTestFail(ds, evtId);
            DataSourceEventLogger.logDataSourceDownEvent(ds);
            setConsoleRowDownStatus(abds.getId());
            throw e;
        }
    }


    @Override
    public boolean isDatasourceConnected(int dsId, RepositoryConnection repoConn)
    {
        // first: verify it is a valid datasource
        try
        {
            // Goes through the registered provider rather than this object, so the test runs in
            // whichever manager is registered. When that is this class, the test also updates the
            // console row to UP or DOWN.
            DataSourceManager datasourceMgr = (DataSourceManager) DataSourceManager.Provider.getInstance();
            datasourceMgr.testConnectivity(dsId, repoConn);
            return true;
        }
        catch (DataSourceException dse)
        {
            // Any DataSourceException, whether from lookup or from validation, is reported as not
            // connected.
            return false;
        }
    }


    @Override
    public boolean isPhysical(int id, RepositoryConnection repoConn)
    {
        try
        {
            DataSource ds = getDataSource(id, repoConn);
            return ds.isPhysical();
        }
        catch (DataSourceException e)
        {
            // A data source that cannot be loaded, for example one that fails the license check,
            // counts as not physical.
            return false;
        }
    }


    @Override
    public Map<String,String> testAllDataSources(RepositoryConnection repoConn) throws DataSourceException
    {
        return dsf.testAllDataSources(repoConn);
    }


    /**
     * Synchronized on this instance, and it returns the same shared CONSOLE_DATA object every
     * time. A result younger than 5000 ms is reused without reloading. Example: calls at 0 ms and
     * 3000 ms share one computation, and a call at 6000 ms rebuilds it. The first call always
     * rebuilds, because the timestamp starts at 0.
     */
    @Override
    public synchronized DataSourceConsoleData getDataSourceConsoleData(RepositoryConnection repoConn) throws DataSourceException
    {
        if (CONSOLE_DATA != null) {
            if ((System.currentTimeMillis() - previousConsoleDataTimeStamp) < 5000) {
                return CONSOLE_DATA;
            }
        }

        List datasources = getAllDataSources(repoConn);
        Iterator itr = datasources.iterator();
        List requests = getAllDataSourceRequestSummary();
        int totBytesIn = 0;
        int totBytesOut = 0;
        int totActiveReq = 0;
        int totReq = 0;

        while (itr.hasNext())
        {
            Metadata md = (Metadata)itr.next();
            DataSource ds = getDataSource(md.getId(), repoConn);

            // Uses the same filter as getAllPhysicalDataSources and testAllDataSources: physical
            // data sources only, leaving out the System type, system data sources, CustomProc and
            // the services system database path.
            if (
                ds.isPhysical() &&
                !"System".equals(ds.getType()) &&  //don't include the system connection DS
                !ds.isSystemDataSource() &&        //don't include system DS
                !"CustomProc".equals(ds.getType()) &&
                !md.getPath().equals(ApiConstants.PATH_SERVICES_DATABASES_SYSTEM)
                )
            {
                // Rows are kept across refreshes and keyed by id, so the status set by earlier
                // tests stays on the row.
                DataSourceConsoleRow dscr = getConsoleRow(ds.getId());

                setConsoleRowDsAttributes(dscr, ds);
                setConsoleRowPoolStat(dscr, ds.getPoolStatistics());

                DataSourceRequestSummary dsSum = getDataSourceRequestSummary(requests, ds.getId());
                setConsoleRowRequestSummary(dscr, dsSum);

                // The contains check keeps a reused row from being added to the list a second time
                // on each refresh.
                synchronized (CONSOLE_DATA) {
                    if (!CONSOLE_DATA.consoleRows.contains(dscr)) {
                        CONSOLE_DATA.consoleRows.add(dscr);
                    }
                }

                // Totals are summed fresh on each rebuild from the rows just updated.
                totActiveReq += dscr.getActiveRequests();
                totReq += dscr.getTotalRequests();
                totBytesIn += dscr.getBytesIn();
                totBytesOut += dscr.getBytesOut();
            }
        }

        // Remove datasources that were deleted (part 1)
        List deletedDs = new ArrayList();
        // Ids whose data source no longer exists are collected first and removed afterwards.
        // Removing from CONSOLE_ROWS while iterating its key set would break the iterator.
        itr = CONSOLE_ROWS.keySet().iterator();
        while (itr.hasNext())
        {
            Integer dsId = (Integer)itr.next();


            boolean found=false;
            Iterator dsItr = datasources.iterator();
            while (dsItr.hasNext())
            {
                Metadata md = (Metadata)dsItr.next();
                // Every data source is looked up again for each row id. The per-connection cache
                // keeps this from rebuilding the objects each time.
                DataSource ds = getDataSource(md.getId(), repoConn);
                if (ds.getId() == dsId)
                {
                    found=true;
                    break;
                }
            }
            if (!found)
            {
                deletedDs.add(dsId);
            }
        }

        // Remove datasources that were deleted (part2)
        itr=deletedDs.iterator();
        while (itr.hasNext())
        {
            // The row removed from the map is the same object held in consoleRows, so removing it
            // from the list by equality drops that display row.
            DataSourceConsoleRow dsRow = (DataSourceConsoleRow)CONSOLE_ROWS.remove(itr.next());
            CONSOLE_DATA.consoleRows.remove(dsRow);
        }

        // The totals overwrite the old values; they are never added to earlier ones.
        CONSOLE_DATA.totActiveReq = totActiveReq;
        CONSOLE_DATA.totReq = totReq;
        CONSOLE_DATA.totBytesIn = totBytesIn;
        CONSOLE_DATA.totBytesOut = totBytesOut;

        previousConsoleDataTimeStamp = System.currentTimeMillis();

        return CONSOLE_DATA;
    }


    /**
     * One shared object returned to every caller of getDataSourceConsoleData, and also locked
     * around list updates.
     */
    private DataSourceConsoleData CONSOLE_DATA = new DataSourceConsoleData();
    /**
     * Maps Integer ids to console rows. Besides the display refresh, getConsoleRow creates rows on
     * demand for status updates, including ids that the console filter leaves out.
     */
    private Map CONSOLE_ROWS = new HashMap();
    private long previousConsoleDataTimeStamp;
    /**
     * Every read and write of this map is done while holding its own monitor.
     */
    private Map<String,TableDisplayModel> mapOfTableModels = new HashMap<String, TableDisplayModel>();

    /**
     * Turns a utilization fraction into a truncated percentage string. Example: 0.456 becomes 45
     * and then "45%"; 0.999 gives "99%", because the cast drops the fraction rather than rounding.
     */
    private String convertPoolUtilValue(double value)
    {
        int result = (int)(value*100);
        return result+"%";
    }


    @Override
    public String getDataSourceStatus(DataSource ds)
    {
        // The checks run in order: disabled wins over everything, then the types that are always
        // up, then an unpersisted password. Only the remaining data sources report the last status
        // stored in their console row.
        if (!ds.isEnabled()) return "DISABLED";

        // File, XML file, custom procedure and system data sources are always UP
        if ("File".equals(ds.getType()) || "XmlFile".equals(ds.getType()) || "CustomProc".equals(ds.getType()) || ds.isSystemDataSource())
            return "UP";

        // From here on, it's a physical datasource
        if(!ds.isPersistPassword())
            return "NOT TESTED";

        // Creates the row if it is missing, so asking for a status adds a row for that id.
        DataSourceConsoleRow row = getConsoleRow(ds.getId());
        return row.getStatus();
    }


    @Override
    public List<Metadata> getAllDataSources(RepositoryConnection repoConn)
    {
        // All resources with type code 8 visible through this connection, as metadata rather than
        // loaded data sources.
        return repoConn.getResourcesByType((short) 8);
    }


    @Override
    public List<DataSource> getAllPhysicalDataSources(RepositoryConnection repoConn) throws DataSourceException
    {
        List<DataSource> physicalDSs = new ArrayList<DataSource>();
        List<Metadata> dsMetadata = getAllDataSources(repoConn);
        for (Metadata md: dsMetadata)
        {
            DataSource ds;
            try {
                ds = getDataSource(md.getId(), repoConn);
            }
            catch (DataSourceException e) {
                // 3910003 is the code validateLicense throws, so data sources without a valid
                // license are skipped. Every other lookup error aborts the whole list.
                if (e.getErrorCode() == 3910003)
                    continue;
                throw e;
            }

            if (
                ds.isPhysical() &&
                !"System".equals(ds.getType()) &&  //don't include the system connection DS
                !ds.isSystemDataSource() &&        //don't include system DS
                !"CustomProc".equals(ds.getType()) &&
                !md.getPath().equals(ApiConstants.PATH_SERVICES_DATABASES_SYSTEM)
                )
            {
                physicalDSs.add(ds);
            }
        }

        return physicalDSs;
    }


    @Override
    public List<DataSource> getAllVirtualDataSources(RepositoryConnection repoConn) throws DataSourceException
    {
        List<DataSource> virtualDSs = new ArrayList<DataSource>();
        List<Metadata> dsMetadata = getAllDataSources(repoConn);
        for (Metadata md: dsMetadata)
        {
            try {
                DataSource ds = getDataSource(md.getId(), repoConn);
                // Non-physical data sources are kept with no further filtering, so system-type
                // entries that are not physical appear here too.
                if (!ds.isPhysical())
                {
                    virtualDSs.add(ds);
                }
            }
            catch (DataSourceException e) {
                // Same license skip as in the physical list.
                if (e.getErrorCode() == 3910003)
                    continue;
                throw e;
            }
        }

        return virtualDSs;
    }
    /**
     * Synchronized on this instance, the same lock getDataSourceConsoleData holds, which already
     * owns it when it calls here. A missing row is created empty and stored before being returned.
     */
    private synchronized DataSourceConsoleRow getConsoleRow(int dsId)
    {
        Integer key = new Integer(dsId);
        if (!CONSOLE_ROWS.containsKey(key))
        {
            CONSOLE_ROWS.put(key, new DataSourceConsoleRow());
        }
        return (DataSourceConsoleRow)CONSOLE_ROWS.get(key);
    }


    private void setConsoleRowDsAttributes(DataSourceConsoleRow row, DataSource ds)
    {
        // If it's a new row, add the attributes
        if (row.getName() == null)
        {
            row.setName(ds.getName());
            row.setPath(ds.getPath().getParent().toString());
            row.setTableKey(ds.getPath().toString());
            row.setCategory(ds.getCatagory());
            row.setType(ds.getType());
            row.setEnabled(ds.isEnabled());
            // These types have no connection to test, so their new row is marked UP right away.
            if ("File".equals(ds.getType()) || "XmlFile".equals(ds.getType()) || "CustomProc".equals(ds.getType()))
            {
                setConsoleRowUpStatus(ds.getId());
            }
        }
        // Check for name/path/status changes
        else if (!ds.getName().equals(row.getName()))
        {
            row.setName(ds.getName());
            row.setTableKey(ds.getPath().toString());
        }
        else if (!row.getPath().equals(ds.getPath().getParent().toString()))
        {
            row.setPath(ds.getPath().getParent().toString());
            row.setTableKey(ds.getPath().toString());
        }
        else if (row.isEnabled() != ds.isEnabled())
        {
            row.setEnabled(ds.isEnabled());

            // If we're enabling it, but don't know the UP/DOWN status, set it to NOT TESTED
            if (ds.isEnabled())
                setConsoleRowNotTestedStatus(row);
        }

        // If disabled, the status is DISABLED
        if (!ds.isEnabled())
            setConsoleRowDisabledStatus(row);
        else if (!ds.isPersistPassword())
            setConsoleRowNotTestedStatus(row);
    }


    /**
     * Copies the pool snapshot field by field; utilization is turned into a percentage string.
     */
    private void setConsoleRowPoolStat(DataSourceConsoleRow row, PoolStat stat)
    {
        row.setMaxPoolSize(stat.getMaxSize());
        row.setInUsePoolSize(stat.getCheckedOutSize());
        row.setAllocatedPoolSize(stat.getTotalSize());
        row.setPoolUtilization(convertPoolUtilValue(stat.getPercentUtilized()));
        row.setPoolObjCreationCnt(stat.getTotCreation());
        row.setPoolObjDestroyedCnt(stat.getTotDestroyed());
    }

    private void setConsoleRowRequestSummary(DataSourceConsoleRow row, DataSourceRequestSummary dsSum)
    {
        // With no request summary for this id, the row keeps the counters it already had.
        if (dsSum != null)
        {
            row.setActiveRequests(dsSum.getTotalActiveRequest());
            row.setTotalRequests(dsSum.getTotalRequest());
            row.setBytesIn(dsSum.getTotalBytesIn());
            row.setBytesOut(dsSum.getTotalBytesOut());
        }
    }

    private void setConsoleRowDisabledStatus(DataSourceConsoleRow row)
    {
        row.setStatus("DISABLED");
    }

    private void setConsoleRowNotTestedStatus(DataSourceConsoleRow row)
    {
        row.setStatus("NOT TESTED");
    }

    /**
     * Public so that connection tests elsewhere can record results; a missing row is created
     * first.
     */
    @Override
    public void setConsoleRowDownStatus(int dsId)
    {
        getConsoleRow(dsId).setStatus("DOWN");
    }


    @Override
    public void setConsoleRowUpStatus(int dsId)
    {
        getConsoleRow(dsId).setStatus("UP");
    }


    static
    {
        // The order matters. The logger must exist before the constructor runs, and the instance
        // must exist before clearRequests and the start time. The change listener is registered
        // last, because it calls back into getInstance.
        logger = Logger.getLogger("com.telrator.cdms.datasource.DataSourceManager");
        TempFileUtil.clearTempDirectory("dataship");
        INSTANCE = new DefaultDataSourceManager();

        // clean up datasource requests of a previous run, should there be some
        INSTANCE.clearRequests();

        INSTANCE.SERVER_START_UP_TIME = System.currentTimeMillis();

        // keep existing connection pools in line with data source attribute changes
        RepositoryManager repoMgr = (RepositoryManager) RepositoryManager.Provider.getInstance();
        // Keeps live connection pools in step with edited data source attributes. For each changed
        // id with event code 2 whose earlier resource has type code 8, it loads the new data
        // source from the after connection and updates an existing pool in place.
        repoMgr.getRepository().registerChangeListener(new RepositoryChangeListener()
        {
            @Override
            public void changeEvent(short[] events, int[] ids, RepositoryConnection before, RepositoryConnection after, AttributeList configAttributes)
            {
                // events and ids are parallel arrays; the entry at index i describes the change to
                // ids[i].
                for (int i = 0; i < ids.length; i++) {
                    if (events[i] != 2) continue;

                    Metadata beforeMeta = before.getResource(ids[i]);
                    // The type is read from the earlier snapshot.
                    if (beforeMeta.getType() != 8) continue;

                    // Only code 2 reaches this switch, because of the filter above.
                    switch(events[i]) {
                        case 2:
                            try {
                                DataSource afterDs = DefaultDataSourceManager.getInstance().getDataSource(ids[i], after);
                                PhysicalConnectionPoolManager pMgr = PhysicalConnectionPoolManager.getInstance();
                                // Only pooled data sources that already have a pool are touched;
                                // no pool is created here.
                                if (afterDs instanceof PhysicalConnectionPooledDataSource && pMgr.poolExists(afterDs)) {
                                    PhysicalConnectionPooledDataSource afterPooledDs = (PhysicalConnectionPooledDataSource) afterDs;
                                    Pool pool = pMgr.getPool(afterDs, null);

                                    // The factory is compared with equals and swapped only when it
                                    // differs, so the existing pool object is kept.
                                    PoolableFactory afterFactory = afterPooledDs.getPoolFactoryWithoutValidation(null);
                                    if (!pool.getPoolableFactory().equals(afterFactory))
                                        pool.replaceFactory(afterFactory);

                                    // Pool sizes and idle timeout are reset only when one of the
                                    // three values differs from the pool's current setting.
                                    if (afterPooledDs.connPoolMinSize != pool.getMinSize() ||
                                        afterPooledDs.connPoolMaxSize != pool.getMaxSize() ||
                                        afterPooledDs.connPoolTimeout != pool.getMaxIdleTime())
                                    {
                                        pool.setPoolConfig(afterPooledDs.connPoolMinSize, afterPooledDs.connPoolMaxSize, afterPooledDs.connPoolTimeout);
                                    }

                                    //clean up the Pool if password is not persisted
                                    if (! afterPooledDs.isPersistPassword())
                                        pool.reset();

                                    //reset the enble flag in the pool
                                    if (! afterPooledDs.isSystemDataSource())
                                        pool.enable(afterPooledDs.isEnabled);
                                }
                            }
                            catch (Exception e) {
                                // On any failure the whole pool for this id is destroyed, so a
                                // later request starts with a new pool.
                                logger.info(e);
                                if (logger.isDebug()) logger.debug("Unable to replace jdbc connection factory: " + e);
                                PoolManager.getInstance().destroyPool(new Integer(ids[i]));
                            }
                            break;
                    }
                }
            }
        }, (short) 8, (short) 32100, 2, "DataSource");

    }

    public static void initialize()
    {
        // Not called by the static initializer; it has to be called on its own before these task
        // types can be used. Each type is registered under its simple class name, one on the
        // introspection manager and three on the transient manager.
        TaskManager introspectTaskManager = TaskManager.getIntrospectionInstance();
        introspectTaskManager.registerTaskType(IntrospectResourcesTask.class.getSimpleName(), IntrospectResourcesTask.class, TaskCategory.INTROSPECT, 0);


        TaskManager transientTaskManager = TaskManager.getTransientInstance();
        transientTaskManager.registerTaskType(GetIntrospectableResourceIdsTask.class.getSimpleName(), GetIntrospectableResourceIdsTask.class, TaskCategory.INTROSPECT, 0);
        transientTaskManager.registerTaskType(GetIntrospectableResourceFieldsTask.class.getSimpleName(), GetIntrospectableResourceFieldsTask.class, TaskCategory.INTROSPECT, 0);
        transientTaskManager.registerTaskType(GetIntrospectedResourceIdsTask.class.getSimpleName(), GetIntrospectedResourceIdsTask.class, TaskCategory.INTROSPECT, 0);
    }

    @Override
    public String getDataSourceModule(String type) throws DataSourceException
    {
        AdapterManager adapterMgr = (AdapterManager) AdapterManager.Provider.getInstance();
        // The adapter found by type is dereferenced directly, with no null check on this path.
        return adapterMgr.getAdapterByType(type).getModuleName();
    }


    @Override
    public int getCacheDataSourceId()
    {
         // Integer.MIN_VALUE is the id getDataSourceInternal treats specially, building a
         // VirtualRelationalDataSource without looking in the repository.
         return Integer.MIN_VALUE;
    }


    private Adapter getAdapterFromMap(Map dsMap)
    {
        // A non-blank driverName takes precedence. If its lookup fails, the result is null and
        // type is not tried. Only a blank or missing driverName leads to lookup by type.
        String adapterName = (String)dsMap.get("driverName");
        Adapter adapter = null;
        AdapterManager adapterMgr;

        if (!StringUtil.isBlank(adapterName))
        {
            try {
                adapterMgr = (AdapterManager) AdapterManager.Provider.getInstance();
                adapter = adapterMgr.getAdapter(adapterName);
            }
            // If there's a problem trying to load the adapter, ignore it.
            catch (DataSourceException de)
            {
            }
        }

        // If the adapter is blank or null, then lookup the adapter using the type
        else
        {
            String dsType = (String)dsMap.get("type");
            try {
                adapterMgr = (AdapterManager) AdapterManager.Provider.getInstance();
                adapter = adapterMgr.getAdapterByType(dsType);
            }
            // If there's a problem trying to load the adapter, ignore it.
            catch (Exception e)
            {
            }
        }

        return adapter;
    }


    private DataSource convertMap2Ds(Map dsMap, Adapter adapter) throws DataSourceException
    {
        // The adapter provides the instance and Map2CswDataSource fills it from the map. Without
        // an adapter or a data source class, the map is converted into an UnknownDataSource.
        if (adapter != null && adapter.getDataSourceClass() != null)
        {
            DataSource ds = adapter.getDataSourceObject();
            Map2CswDataSource.convertMap(ds, dsMap);
            return ds;
        }
        // If there's no adapter or the adapter doesn't have a datasource class,
        // fall back to an unknown data source
        else
        {
            DataSource ds = Map2CswDataSource.convertMap(UnknownDataSource.class, dsMap);
            return ds;
        }
    }


    private List getAllDataSourceRequestSummary() throws DataSourceException {
        // Reads the summaries through the request manager, using the start time stamped in the
        // static initializer.
        return DataSourceRequestManager.getInstance().loadRequestSummary(SERVER_START_UP_TIME);
    }


    @Override
    public DataSourceRequestSummary getDataSourceRequestSummary(int dsId) throws DataSourceException
    {
        List requests = getAllDataSourceRequestSummary();
        return getDataSourceRequestSummary(requests, dsId);
    }


    @Override
    public DataSourceRequestSummary getDataSourceRequestSummary(List requests, int dsId)
    {
        // A null list or no match gives null, and the first summary with the matching id wins.
        if (requests == null)
            return null;
        Iterator itr = requests.iterator();
        while (itr.hasNext())
        {
            DataSourceRequestSummary dsSum = (DataSourceRequestSummary)itr.next();
            if (dsSum.getDsId() == dsId)
            {
                return dsSum;
            }
        }
        return null;
    }


    @Override
    public long getTotalBytesIn() {
        return DataSourceRequestManager.getInstance().getTotalBytesIn();
    }


    @Override
    public long getTotalBytesOut() {
        return DataSourceRequestManager.getInstance().getTotalBytesOut();
    }


    @Override
    public long getTotalDataSourceRequests() throws DataSourceException
    {
        // A null summary list counts as zero; otherwise the per-data-source totals are summed into
        // a long.
        List requests = getAllDataSourceRequestSummary();
        if (requests == null)
            return 0;
        else
        {
            long total = 0;
            Iterator iter = requests.iterator();
            while (iter.hasNext())
            {
                DataSourceRequestSummary dsSum = (DataSourceRequestSummary)iter.next();
                total = total + dsSum.getTotalRequest();
            }

            return total;
        }
    }


    @Override
    public long getActiveDataSourceRequests() throws DataSourceException
    {
        // Same summing as getTotalDataSourceRequests, using the active count from each summary.
        List requests = getAllDataSourceRequestSummary();
        if (requests == null)
            return 0;
        else
        {
            long total = 0;
            Iterator iter = requests.iterator();
            while (iter.hasNext())
            {
                DataSourceRequestSummary dsSum = (DataSourceRequestSummary)iter.next();
                total = total + dsSum.getTotalActiveRequest();
            }

            return total;
        }
    }


    /**
     * Synchronized on this instance; the static initializer calls it once at startup.
     */
    private synchronized void clearRequests() {
        DataSourceRequestManager.getInstance().deleteAllRequests();
        return;
    }


    @Override
    public void fixDataSourceProperties(Map props) throws DataSourceException
    {
        // First, if there's an old property, then update it to a new one
        upgradeProperties(props);

        // Unlike getAdapterFromMap, a failed driverName lookup here still falls back to lookup by
        // type.
        String type = (String)props.get("type");
        String adapterName = (String)props.get("driverName");
        Adapter adapter = null;

        try
        {
            if (adapterName != null) {
                adapter = ((AdapterManager) AdapterManager.Provider.getInstance()).getAdapter(adapterName);
            }
        }
        catch (DataSourceException de)
        {
            // ignore this error since we can get the default
        }

        try
        {
            // The type lookup runs when driverName is missing or when its lookup found nothing.
            if (adapterName == null || adapter == null) {
                adapter = ((AdapterManager) AdapterManager.Provider.getInstance()).getAdapterByType(type);
            }
        }
        catch (DataSourceException de)
        {
            // ignore this error since we can get the default
        }

        // Unable to fetch known adapter, we'll skip any datatype coercion.
        // TODO: At this point, we might want to unset persistPassword, isPassThrough, etc.
        if (adapter == null) {
            return;
        }

        List propDefs = adapter.getPropertyDefs();
        // If the adapter's property definitions at any nesting level have no isPassThrough entry,
        // both isPassThrough and persistPassword are removed from the map. Example: an adapter
        // whose definitions never name isPassThrough loses both keys, even when the caller set
        // them.
        if (!fixDataSourceProperties(props, propDefs)) {
            props.remove("isPassThrough");
            props.remove("persistPassword");
        }
    }


    /**
     * Holds the building and caching logic; as an inner class it uses the outer instance's adapter
     * lookup, license check and console rows.
     */
    private class DataSourceFactory
    {
        DataSource createDataSource(RepositoryConnection repoConn, Container parent, Map<String, Object> props)
                throws DataSourceException
        {
            // Builds a new data source and its repository container. The steps run in order: check
            // the name and type, check the license, encrypt the password, convert, create the
            // container, copy attributes, then attach the id and metadata.
            String dsPath = null;
            String name = (String) props.get("name");
            String type = (String) props.get("type");
            String adapterName = (String) props.get("driverName");

            // A null or whitespace-only name is rejected before anything is written.
            if (name == null || name.trim().equals(""))
                throw new DataSourceException(3910001);

            if (logger.isDebug())
                logger.debug("Create data source name='" + name + "' type='" + type + "'");

            // check for required props
            if (!(
                  "VirtualRelational".equals(type) ||
                  "VirtualWsdl".equals(type) ||
                  "CompositeWebService".equals(type) ||
                  "XmlHttp".equals(type) ||
                  "Wsdl".equals(type) ||
                  "File".equals(type) ||
                  "FileCache".equals(type) ||
                  adapterName != null
                 ))
            {
                throw new IllegalArgumentException("Driver name for data " +
                   "source '" + name + "' is missing");
            }

            // Make sure the user has a license for this type of data source
            // If not, report error, and log message.
            dsPath = parent.getPath().toString();
            dsPath = dsPath + "/" + name;
            Adapter adapter = getAdapterFromMap(props);
            validateLicense(dsPath, adapter);

            // From here props is the map returned by encryptMapPwd, so both the converted object
            // and the stored attributes get its password value.
            props = CryptoUtil.encryptMapPwd(props);
            DataSource ds = convertMap2Ds(props, adapter);
            ds.setRepositoryConnection(repoConn);
            // create the metadata that holds the datasource
            Container dsContainer = (Container) parent.createMetadata(name, (short) 8, ds.getMetadataSubType());

            // add all the attributes to the container
            for (Map.Entry<String, Object> e : props.entrySet())
            {
                dsContainer.setAttribute(e.getKey(), e.getValue());
            }

            // Containers created as CompositeWebService need an initial binding model before they
            // are used.
            if (dsContainer instanceof CompositeWebService) {
                CompositeWebService.initialBindingModel((CompositeWebService) dsContainer);
            }

            // update the data source object from the repository
            ds.setId(dsContainer.getId());
            ds.setMetadata(dsContainer);

            if (type.equals("VirtualWsdl"))
            {
                // A VirtualWsdl data source gets a child "Definitions" set, checked for impact
                // unless that is turned off.
                DefinitionSet defSet = (DefinitionSet)dsContainer.createMetadata("Definitions", (short) 10, (short) -124);
                if (!ImpactApi.IS_DISABLE)
                    ImpactApi.testWsdlDefinitionSetImpact(defSet.getConnection(), defSet);  //ensure the input and output types from the metadata are valid.
            }

            return ds;
        }


        @NotNull DataSource getDataSource(int id, @NotNull RepositoryConnection repoConn) throws DataSourceException
        {
            // Looks in the connection's cache without a lock first, then checks again while
            // holding the connection's monitor before building. Two threads missing together
            // therefore build only one object, and the second one gets the cached result.
            // Connections that are not RepositoryConnectionImpl have no cache, so they build a new
            // object each call under the lock.
            DataSource dataSource = null;

            if (repoConn instanceof RepositoryConnectionImpl)
                dataSource = ((RepositoryConnectionImpl)repoConn).getCachedDataSource(id);

            if (dataSource == null)
                synchronized (repoConn)
                {
                //this is intermittently a reentrant function, where some connections wait until the whole operation is
                //complete before retesting for a datasource, other will fall through to regenerate the datasource and
                //store it, but never actually use; potential cause of memory leak if object is somehow not GC'd
                    if (repoConn instanceof RepositoryConnectionImpl)
                        dataSource = ((RepositoryConnectionImpl)repoConn).getCachedDataSource(id);

                    if (dataSource == null)
                    {
                        dataSource = getDataSourceInternal(id, repoConn);
                        if (repoConn instanceof RepositoryConnectionImpl)
                            ((RepositoryConnectionImpl)repoConn).cacheDataSource(dataSource);
                    }
                }

            return dataSource;
        }


        @NotNull DataSource getDataSourceInternal(int id, @NotNull RepositoryConnection repoConn) throws DataSourceException
        {
            // Builds a data source without using the cache. The special cache id gives an unstored
            // VirtualRelationalDataSource with its adapter set by type. Any other id is read from
            // its container's attributes, fixed, converted, given connection, metadata and id, and
            // then license-checked.
            long start = ServerProfile.currentTimeMillis();
            DataSource ds;

            if (id == getCacheDataSourceId())
            {
                ds = new VirtualRelationalDataSource();
                {
                    AdapterManager adapterMgr = (AdapterManager) AdapterManager.Provider.getInstance();
                    ds.setAdapter(adapterMgr.getAdapterByType("VirtualRelational"));
                }
            }
            else
            {
                Container dsContainer = (Container) repoConn.getResource(id);
                // A missing container fails with the requested id in the message.
                if (dsContainer == null)
                    throw new DataSourceException(2940000, new Object[]{new Integer(id)}, null);

                Map dsMap = dsContainer.getAttributes();

                // Check for missing data source properties
                fixDataSourceProperties(dsMap);

                // Get the Adapter using the map. If it's still null here, then it must be a UnknownDataSource
                Adapter adapter = getAdapterFromMap(dsMap);
                ds = convertMap2Ds(dsMap, adapter);
                ds.setRepositoryConnection(repoConn);
                ds.setMetadata(dsContainer);
                String dsPath = ds.getPathStr();

                // update the data source object from the repository
                ds.setId(dsContainer.getId());

                // The license is checked after the object is fully built, so a refused license
                // throws 3910003 and nothing is returned or cached.
                validateLicense(dsPath, adapter);
            }

            // Profiling time is recorded only when the start value is non-zero.
            if (start != 0) {
                ServerProfile.setTime("ds.get", System.currentTimeMillis() - start);
            }

            return ds;
        }


        Map<String,String> testAllDataSources(RepositoryConnection repoConn) throws DataSourceException
        {
            // A TreeMap, so results come back sorted by path string.
            Map<String,String> results = new TreeMap(); //sort
            List datasources = getAllDataSources(repoConn);
            Iterator itr = datasources.iterator();

            while (itr.hasNext())
            {
                Metadata md = (Metadata)itr.next();
                DataSource ds = getDataSource(md.getId(), repoConn);

                // Same filter as the console and the physical list.
                if ( ds.isPhysical() &&
                     !"System".equals(ds.getType()) &&  //don't include the system connection DS
                     !ds.isSystemDataSource() &&        //don't include system DS
                     !"CustomProc".equals(ds.getType()) &&
                     !md.getPath().equals(ApiConstants.PATH_SERVICES_DATABASES_SYSTEM)
                    )
                {
                    // Unlike testConn, this status check writes no event log entries; it only
                    // updates the console row.
                    results.put(md.getPath().toString(), convertDataSourceStatus(ds));
                }
            }

            return results;
        }

        private String convertDataSourceStatus(DataSource ds)
        {
            String result;

            // A disabled data source returns before any connection attempt and leaves its console
            // row unchanged. An unpersisted password returns NOT TESTED the same way. Only the
            // remaining data sources are validated, and any exception, not just
            // DataSourceException, marks them DOWN.
            if (!ds.isEnabled()) return "DISABLED";
            try {
                if (!ds.isPersistPassword())
                    return "NOT TESTED";
                ((AbstractDataSource)ds).validateConnection();
                setConsoleRowUpStatus(ds.getId());
                result = "UP";
            }
            catch (Exception e) {
                setConsoleRowDownStatus(ds.getId());
                result = "DOWN";
            }
            return result;
        }
    }


    @Override
    public TableDisplayModel getTableDisplayModel(String key)
    {
        synchronized (mapOfTableModels)
        {
            // Returns null for an unregistered key; processEvent depends on that to report an
            // unknown key.
            return mapOfTableModels.get(key);
        }
    }

    @Override
    public void processEvent(String key, String eventId, Map<String,Object> arguments) throws DataSourceException
    {
        // Events go to the model registered under the key, and CompositeException is wrapped with
        // its cause kept. An unknown key fails with the event id in the message.
        TableDisplayModel tDisplayModel = getTableDisplayModel(key);
        if (tDisplayModel!=null)
        {
            try {
                tDisplayModel.processEvent(eventId, arguments);
            }
            catch (CompositeException e) {
                throw new DataSourceException(e);
            }
            return;
        }
        else
        {
            throw new DataSourceException(2970002,new Object[]{eventId});
        }
    }


    @Override
    public void registerTableDisplay(String key, TableDisplayModel tDisplayModel) throws DataSourceException
    {
        // The check and the put happen under one lock, so two registrations with the same key
        // cannot both succeed. A second registration fails instead of replacing the first.
        synchronized (mapOfTableModels)
        {
            if (null != mapOfTableModels.get(key))
            {
                    //this must not happen unless there is a collision of the key in which case
                    //there is a fix needed in the backend or middle tier.
                    //TODO: Add Nls error. This is an internal server error.
                throw new DataSourceException(3600000);
            }
            mapOfTableModels.put(key,tDisplayModel);
        }
    }


    @Override
    public void unRegisterTableDisplay(String key)
    {
        synchronized (mapOfTableModels)
        {
            // Removing a key that was never registered does nothing.
            mapOfTableModels.remove(key);
        }
    }


    @Override
    public void updateTableDisplay(String key, TableDisplayModel tDisplayModel) throws DataSourceException
    {
        // Update is the reverse of register: the key must already be present, and its model is
        // replaced.
        synchronized (mapOfTableModels)
        {
            if (null == mapOfTableModels.get(key))
            {
                throw new DataSourceException(2970001,new Object[]{key});
            }
            mapOfTableModels.put(key,tDisplayModel);
        }
    }

    /**
     * This function will correct a map of datasource properties such that it will match the DsPropertyDef list given.
     * Any incorrect property values will be "coerced" into something that can be persisted in the repository.
     * @param props
     */
    protected static boolean fixDataSourceProperties(Map props, List propDefs)
    {
        Iterator it;
        boolean hasIsPassThroughProp = false;

        // Walks each definition. A missing value with a default takes the default; otherwise the
        // value, null included, is coerced to the definition's type. Sub-properties are then
        // handled recursively on the same flat map. The return value reports whether a definition
        // named isPassThrough appeared at any level.
        it = propDefs.iterator();
        while (it.hasNext())
        {
            DsPropertyDef def = (DsPropertyDef) it.next();
            Object value = props.get(def.getName());
            if (value == null && def.getDefaultValue() != null) {
                props.put(def.getName(), def.getDefaultValue());
            }
            else
            {
                Object coercedValue = null;
                coercedValue = MetadataAttributeCoder.coerce(def.getValueType(), value);

                // The reference comparison writes back only when coerce returned a different
                // object, so values already of the right type stay as they are.
                if (value != coercedValue)
                    props.put(def.getName(), coercedValue);
            }

            if ("isPassThrough".equals(def.getName()))
                hasIsPassThroughProp = true;

            DsPropertyDef[] subProps = def.getSubProps();
            if (subProps != null)
                hasIsPassThroughProp = fixDataSourceProperties(props, Arrays.asList(subProps)) || hasIsPassThroughProp;
        }

        return hasIsPassThroughProp;
    }


    /**
     * Upgrades datasource properties where needed based on detected datasource parameters
     * @param props
     */
    protected static void upgradeProperties(@Nullable Map props)
    {
        // A null map is allowed and left alone; editDataSource may pass one.
        if (props == null) {
            return;
        }
        String type = (String) props.get("type");
        String driverName = (String) props.get("driverName");
        // If it's a JDBC using the 2005 driver, we need to upgrade it to the new SqlServer driver
        if ("Jdbc".equals(type) && "Microsoft SQL Server 2005".equals(driverName))
        {
            // general cleanup
            type = "SqlServer";
            props.put("type", type);
        }
    }


    private void validateLicense(String dsPath, Adapter adapter) throws DataSourceException
    {
        LicenseManager licMgr = null;
        String adapterType = null;

        try
        {
            // A null adapter passes without any check, so data sources converted as
            // UnknownDataSource are never refused here.
            if (adapter == null)
                return;

            adapterType = adapter.getAdapterType();

            // If the license is good for this type, we're done.
            if (
                adapterType != null &&
                ((LicenseManager) LicenseManager.Provider.getInstance()).isDataSourceValid(adapterType, dsPath)
               )
                return;

            // Unable to find any available licenses, report it
            throw new DataSourceException(3910003, new Object[] {adapter.getAdapterName()});
        }
        catch (Exception e)
        {
            // Every failure in the block, including the refusal thrown just above and any error
            // from the license manager, becomes a new 3910003 with the adapter name, and the
            // original cause is not kept.
            throw new DataSourceException(3910003, new Object[] {adapter.getAdapterName()});
        }

    }

}
