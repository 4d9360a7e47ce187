package com.telrator.cdms.datasource.util.driver;

import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.jdbc.JdbcDataSource;
import com.telrator.cdms.datasource.jdbc.JdbcIntrospector;
import com.telrator.common.CompositeException;
import com.telrator.common.api.AttributeList;
import com.telrator.common.logging.Logger;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.security.AuthorizationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>
 * DefaultAdapterManager.java - The default implementation of the AdapterManager
 * module.
 * </p>
 * <p>
 * The init() method of this class registers the instance as the provider
 * for the AdapterManager class.
 * </p>
 */
public class DefaultAdapterManager implements AdapterManager {

    /**
     * Created on the first getInstance call. The constructor replaces the static maps, so
     * instances must come only from getInstance.
     */
    private static DefaultAdapterManager mgr = null;
    private static Logger logger = Logger.getLogger(DefaultAdapterManager.class.getName());

    public static int ADAPTER_CATEGORY_JDBC  = 1000; // Regular JDBC Adapters
    public static int ADAPTER_CATEGORY_OTHER = 9000;

    private static boolean started = false;

    /**
     * adapterNames is keyed by adapter name and adapterTypes by adapter type. A later adapter with
     * the same type replaces the earlier one in adapterTypes only.
     */
    private static ConcurrentMap<String, Adapter> adapterNames;
    private static ConcurrentMap<String, Adapter> adapterTypes;

    /**
     * A set of desupported adapters.
     */
    private static final Set<String> desupportedAdapters = new HashSet<>(Arrays.asList("MySQL 3.x", "MySQL 4.0"));

    /**
     * Held by add, update, delete and the repository change listener, so the duplicate-name check
     * and the map updates happen as one step for those callers.
     */
    private static final ReentrantLock lock = new ReentrantLock ();

    static {
        // reset the 'userId' of adapters owned by the users reported in the change event
        Repository repo = RepositoryManager.Provider.getInstance().getRepository();
        // For each cached adapter whose owner id is among the reported ids, sets the owner to a
        // fixed id and persists the change. A persist failure is logged, and the remaining
        // adapters are still processed.
        RepositoryChangeListener listener = new RepositoryChangeListener() {
            @Override
            public void changeEvent(short[] events, int[] ids, RepositoryConnection before,
                    RepositoryConnection after, AttributeList configAttributes) {
                lock.lock();
                try {
                    for (Adapter adapter : adapterNames.values()) {
                        for (int j : ids) {
                            if (adapter.getUserId() == j) {
                                adapter.setUserId(-1975);
                                try {
                                    DbUtil.updateAdapter(adapter);
                                } catch (DataSourceException e) {
                                    logger.log(e);
                                }
                                // Each adapter is reset and persisted at most once, even if its
                                // owner id appears more than once in ids.
                                break;
                            }
                        }
                    }
                } finally {
                    lock.unlock();
                }
            }
        };
        // register objects for change events
        repo.registerChangeListener(listener, (short)15, (short)0,
                32, "DsDriverManager");
    }

    /**
     * Only allow construction through the getInstance() method.
     */
    private DefaultAdapterManager() {
        adapterNames = new ConcurrentHashMap<>();
        adapterTypes = new ConcurrentHashMap<>();
        started = false;
    }

    /**
     * Get the instance of this class.
     *
     * @return DefaultAdapterManager The instance.
     */
    public static DefaultAdapterManager getInstance() {
        // Later calls return the same instance.
        if (mgr == null) {
            mgr = new DefaultAdapterManager();
        }
        return mgr;
    }

    /**
     * Get the list of adapters
     *
     * @return List of valid adapters that are installed.
     * @throws DataSourceException
     */
    @Override
    public Adapter[] getAdapters() throws DataSourceException {

        // Get the known adapters as a collection and convert to an adapter array.
        Collection<Adapter> c = adapterNames.values();
        // The array is a snapshot in hash order, not sorted; adapters added later are not in it.
        return c.toArray(new Adapter[c.size()]);
    }

    /**
     * Get the list of non custom adapters
     *
     * @return List of valid adapters that are installed.
     * @throws DataSourceException
     */
    @Override
    public Adapter[] getNonCustomAdapters() throws DataSourceException {

        // Filter out the custom adapters.
        List<Adapter> result = new ArrayList<>();
        for (Adapter adapter : adapterNames.values()) {
            if (!(adapter instanceof CustomJdbcAdapter)) {
                result.add(adapter);
            }
        }
        return result.toArray(new Adapter[result.size()]);
    }


    @Override
    public AdapterDefinition[] getExtendableAdapters() throws DataSourceException{
        List<ExtendableAdapter> extendableAdapters = new ArrayList<>();

        for (Adapter adapter : adapterNames.values()) {
            // Only visible extendable adapters are returned, plus "Generic JDBC" whatever its
            // visibility. The cast at the next branch requires that adapter to implement
            // ExtendableAdapter.
            if (ExtendableAdapter.class.isInstance(adapter)
                && adapter.isVisible())
            {
                extendableAdapters.add((ExtendableAdapter) adapter);
            } else if ("Generic JDBC".equals(adapter.getAdapterName())) {
                extendableAdapters.add((ExtendableAdapter) adapter);
            }
        }

        return extendableAdapters.toArray(new Adapter[extendableAdapters.size()]);
    }

    /**
     * Get the Adapter implementation for the specified type.
     *
     * @param adapterType
     *
     * @return Adapter
     * @throws DataSourceException
     *             If no adapter of that type is known.
     */
    @Override
    public Adapter getAdapterByType(String adapterType) throws DataSourceException {
        // A null type returns null, while an unknown type throws.
        if (adapterType == null) {
            return null;
        }

        Adapter result = adapterTypes.get(adapterType);
        if (result == null) {
            throw new DataSourceException(CODE_DRIVER_MISSING_EXCEPTION, new Object[]{adapterType});
        }

        return result;
    }

    /**
     * Returns in case the provided adapter name corresponds to an adapter that is desupported.
     *
     * @param adapterName
     * @return true if the adapter is desupported
     */
    @Override
    public boolean isAdapterDesupported(String adapterName) {
        return desupportedAdapters.contains(adapterName);
    }

    @Override
    public Adapter getAdapter(String adapterName) throws DataSourceException {
        return getAdapter(adapterName, true);
    }

    /**
     * Get the adapter by name.
     *
     * @param adapterName
     * @param exceptionNoDriver
     *
     * @return Adapter
     * @throws DataSourceException
     */
    @Override
    public Adapter getAdapter(String adapterName, boolean exceptionNoDriver) throws DataSourceException {
        // A null name throws NullPointerException from ConcurrentHashMap. Null is returned for an
        // unknown name only when exceptionNoDriver is false.
        Adapter result = adapterNames.get(adapterName);
        if (exceptionNoDriver && result == null) {
            // Desupported names get their own error code, so the caller can tell them apart from
            // unknown names.
            if (isAdapterDesupported(adapterName)) {
                throw new DataSourceException(3954041, new Object[]{adapterName});
            }
            throw new DataSourceException(CODE_DRIVER_MISSING_EXCEPTION, new Object[]{adapterName});
        }

        return result;
    }

    /**
     * Get the list of the JDBC adapter info for display.
     *
     * @param uid
     *            The user id.
     *
     * @return array of maps containing each adapter info.
     * @throws DataSourceException
     */
    @Override
    public Map[] getAdaptersAsMap(int uid) throws DataSourceException {
        // Iterate through the list and convert each adapter object into a map.
        TreeMap<String, Adapter> sortedAdapters = new TreeMap<String, Adapter>(adapterNames);
        Map[] adapterMaps = new Map[sortedAdapters.size()];
        int ndx = 0;
        // The TreeMap copy orders the result by adapter name. Validation runs with the flag set to
        // true, so an invalid adapter is listed as not loaded instead of failing the call.
        for (Adapter adapter : sortedAdapters.values()) {
            validateAdapter(adapter, true);
            adapterMaps[ndx] = ConversionUtil.adapter2Map(adapter);
            // Both flags are computed for the user in the current thread context, not for uid.
            adapterMaps[ndx].put("driverUpdatable", isAdapterUpdatable(adapter));
            adapterMaps[ndx].put("driverDeletable", isAdapterDeletable(adapter));
            adapterMaps[ndx].put("driverVisible", adapter.isVisible());
            ndx++;
        }

        return adapterMaps;
    }

    /**
     * Add a new JDBC driver/adapter.
     *
     * @param uid
     *            The user adding the adapter.
     * @param adapterProps
     *            The adapter properties.
     * @param createOnException
     *            Flag to determine if exception should be raised
     * @throws DataSourceException
     */
    @Override
    public void addAdapter(int uid, Map adapterProps, boolean createOnException) throws DataSourceException {
        // Property maps always become a custom JDBC adapter, so it stays updatable and deletable
        // under the owner or right check.
        CustomJdbcAdapterImpl cAdapter = new CustomJdbcAdapterImpl(new AdapterDefinitionImpl(adapterProps));
        addAdapter(uid, cAdapter, createOnException);
    }

    /**
     * Add a new JDBC driver/adapter.
     *
     * @param uid
     *            The user adding the adapter.
     * @param adapter
     *            An the adapter instance
     * @param createOnException
     *            Flag to determine if exception should be raised
     * @throws DataSourceException
     */
    @Override
    public void addAdapter(int uid, Adapter adapter, boolean createOnException) throws DataSourceException {
        String name = adapter.getAdapterName();

        // A null name is rejected before the lock is taken.
        if (name == null) {
            throw new DataSourceException(CODE_NULL_DRIVER_NAME_EXCEPTION);
        }

        lock.lock();
        try {
            // The check and the later puts run under the same lock, so two concurrent adds of one
            // name cannot both pass.
            if (adapterNames.containsKey(name)) {
                throw new DataSourceException(CODE_DUPLICATE_DRIVER_EXCEPTION, new Object[]{name});
            }

            // The id is drawn even when validation or the repository insert then fails.
            adapter.setId(DbUtil.retriveNextDriverId());
            adapter.setUserId(uid);

            // With createOnException true, an invalid adapter is still stored, marked as not
            // loaded. With false, the validation error aborts before anything is persisted.
            validateAdapter(adapter, createOnException);

            if (CustomJdbcAdapter.class.isInstance(adapter)) {
                CustomJdbcAdapter cAdapter = (CustomJdbcAdapter)adapter;
            }
            // Persisted before it is cached, so a repository failure leaves both maps unchanged.
            DbUtil.addAdapter(adapter);

            if (adapter.isAdapterLoaded()) {
                if (logger.isDebug()) {
                    logger.debug("Installed a new datasource adapter '"
                              + adapter.getAdapterName() + "' with type '"
                              + adapter.getAdapterType() + "'");
                }
            }

            adapterTypes.put(adapter.getAdapterType(),adapter);
            adapterNames.put(adapter.getAdapterName(),adapter);

        } finally {
            lock.unlock();
        }
    }

    /**
     * This method consolidates all validation logic performed on adapters, and sets
     * in the adapter the correct adapterLoaded state. Additionally, it can
     * throw an exception if the adapter is invalid.
     *
     * @param adapter
     * @param setInvalidStateOnException if true, will not throw exception on validation failure
     *
     * @throws DataSourceException
     */
    private void validateAdapter(Adapter adapter, boolean setInvalidStateOnException) throws DataSourceException {
        // Only JDBC adapters are validated; all others are always marked as loaded. When the flag
        // is true, a failure is logged and recorded instead of thrown.
        if (JdbcAdapter.class.isInstance(adapter)) {
            try {
                JdbcAdapterValidator.validateAdapter((JdbcAdapter) adapter);
                adapter.setAdapterLoaded(true);
            } catch (DataSourceException e) {
                // Set before any rethrow, so the adapter reflects the failed state either way.
                adapter.setAdapterLoaded(false);
                if (setInvalidStateOnException) {
                    if (logger.isDebug()) {
                        logger.debug("Datasource adapter '" + adapter.getAdapterType()
                                  + "' is not loaded correctly due to: " + e.getMessage());
                    }
                } else {
                    throw e;
                }
            }
        } else {
            adapter.setAdapterLoaded(true);
        }
    }

    /**
     * Update a JDBC driver/adapter.
     *
     * @param adapterProps
     *            The properties of the adapter.
     * @param createOnException
     *            Flag to determine if exception should be raised
     * @throws DataSourceException
     */
    @Override
    public void updateAdapter(Map adapterProps, boolean createOnException) throws DataSourceException {
        CustomJdbcAdapterImpl a = new CustomJdbcAdapterImpl(new AdapterDefinitionImpl(adapterProps));
        updateAdapter(a, createOnException);
    }

    /**
     * Update a JDBC driver/adapter.
     *
     * @param adapter
     *            The adapter instance
     * @param createOnException
     *            Flag to determine if exception should be raised
     * @throws DataSourceException
     */
    @Override
    public void updateAdapter(Adapter adapter, boolean createOnException) throws DataSourceException {
        updateAdapter(adapter, createOnException, false);
    }

    /**
     * Update a JDBC driver/adapter.
     *
     * @param adapter
     *            The adapter instance
     * @param createOnException
     *            Flag to determine if exception should be raised
     * @param forceUpdate
     *            flag to skip the update permission check and validation errors
     * @throws DataSourceException
     */
    @Override
    public void updateAdapter(Adapter adapter, boolean createOnException, boolean forceUpdate)
            throws DataSourceException {
        // Throws for an unknown name, so an update never creates a new entry.
        AdapterDefinition orgDriver = getAdapter(adapter.getAdapterName());

        // The check looks at the stored adapter, so without forceUpdate it must be a
        // CustomJdbcAdapter.
        if (!forceUpdate && !isAdapterUpdatable(orgDriver)) {
            throw new DataSourceException(CODE_DRIVER_NOT_UPDATEABLE_EXCEPTION, new Object[]{adapter.getAdapterName()});
        }

        if (orgDriver != null) {

            if (JdbcAdapter.class.isInstance(adapter)) {
                // Properties are checked up front only on a strict, unforced update.
                if (!forceUpdate && !createOnException) {
                    JdbcAdapterValidator.validateProps(adapter);
                }

                // isJdbcDriverLoaded swallows errors. The fallback runs full validation so that
                // the specific exception can be thrown.
                if (DbUtil.isJdbcDriverLoaded((JdbcAdapter) adapter)) {
                    adapter.setAdapterLoaded(true);
                } else {
                    // This can throw an exception if the user spelled the driver
                    // incorrectly, or if the driver is not in the classpath.
                    // In this case, set this driver as not loaded, so user can fix
                    // it later when the JDBC driver is installed.
                    try {
                        adapter.setAdapterLoaded(false);
                        JdbcAdapterValidator.validateAdapter((JdbcAdapter) adapter);
                    } catch (DataSourceException e) {
                        if (logger.isDebug()) {
                            logger.debug("", e);
                        }
                        // With forceUpdate or createOnException, the adapter is saved as not
                        // loaded instead of failing.
                        if (!forceUpdate && !createOnException) {
                            throw e;
                        }
                    }
                }
            } else {
                adapter.setAdapterLoaded(true);
            }

            // The id and owner always come from the stored adapter, so an update cannot change
            // them.
            adapter.setId(orgDriver.getId());
            adapter.setUserId(orgDriver.getUserId());
            // Persisted before the maps change, so a repository failure keeps the previous cached
            // adapter.
            lock.lock();
            try {
                // the adapter may have been deleted since it was looked up
                if (!adapterNames.containsKey(adapter.getAdapterName())) {
                    throw new DataSourceException(CODE_DRIVER_MISSING_EXCEPTION, new Object[]{adapter.getAdapterName()});
                }
                DbUtil.updateAdapter(adapter);

                adapterNames.put(adapter.getAdapterName(),adapter);
                adapterTypes.put(adapter.getAdapterType(),adapter);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Determine if the adapter can be updated.
     *
     * @param adapter
     *
     * @return True if updatable.
     */
    @Override
    public boolean isAdapterUpdatable(AdapterDefinition adapter) {
        // Only custom JDBC adapters qualify. Built-in adapters are never updatable, whoever asks.
        int threadUId = IdentityService.Provider.getInstance().getUserIdInContext();
        // A custom driver can be updated by the user who installed it
        // or by a user who has the required right.
        return CustomJdbcAdapter.class.isInstance(adapter)
            && (threadUId == adapter.getUserId()
                || AuthorizationManager.Provider.getInstance().hasEffectiveRight(8));
    }

    /**
     * Remove a JDBC driver/adapter.
     *
     * @param adapterName
     *            The adapter name to be deleted.
     *
     * @throws DataSourceException If an error while deleting
     */
    @Override
    public void deleteAdapter(String adapterName) throws DataSourceException {
        // An unknown name throws here instead of being ignored.
        AdapterDefinition adapter = getAdapter(adapterName);
        if (adapter != null) {
            if (!isAdapterDeletable(adapter)) {
                throw new DataSourceException(CODE_DRIVER_NOT_DELETEABLE_EXCEPTION, new Object[]{adapterName});
            }

            lock.lock();
            try {
                // the adapter may already have been removed by someone else
                Adapter removed = adapterNames.remove(adapter.getAdapterName());
                if (removed == null) {
                    return;
                }
                adapterTypes.remove(removed.getAdapterType(), removed);

                // The cast holds because isAdapterDeletable returns true only for
                // CustomJdbcAdapter.
                CustomJdbcAdapter cAdapter = (CustomJdbcAdapter)adapter;
                // The maps and the directory are cleared before the repository delete. If that
                // delete throws, the cached entry is already gone while the stored row remains.
                cAdapter.deleteDirectoryStructure();
                DbUtil.deleteAdapter(adapter);

                JdbcDriverClassLoaderUtil.unloadClasspathForCustomAdapter(cAdapter);

            } finally {
                lock.unlock();
            }
        }    // end if adapter exists
    }

    /**
     * Determine if the adapter can be deleted.
     *
     * @param adapter
     *
     * @return True if deletable.
     */
    @Override
    public boolean isAdapterDeletable(AdapterDefinition adapter) {
        int threadUId = IdentityService.Provider.getInstance().getUserIdInContext();
        // A custom driver can be deleted by the user who installed it
        // or by a user who has the required right.
        return CustomJdbcAdapter.class.isInstance(adapter)
            && (threadUId == adapter.getUserId()
                || AuthorizationManager.Provider.getInstance().hasEffectiveRight(8));
    }


    /*
     * (non-Javadoc)
     *
     * @see com.telrator.common.Registerable#init()
     */
    @Override
    public void init() throws CompositeException {
        // Registered before loading, so provider lookups made during loading find this instance.
        AdapterManager.Provider.register(this);

        Adapter[] loadedAdapters = DbUtil.loadAdapters();
        for (Adapter driver : loadedAdapters) {
            // A stored adapter with a driver class is a JDBC adapter, served by the JDBC data
            // source and introspector, that custom adapters can extend. A custom one (it names its
            // parent) is built once its parent has its module (JdbcAdapterDlmEntryPoint).
            if (driver.getAdapterProperty("driverClass") != null
                    && driver.getAdapterProperty("adapterParentName") == null) {
                driver = new ExtendableJdbcAdapterImpl(driver, null, JdbcDataSource.class, JdbcIntrospector.class);
            }
            adapterTypes.put(driver.getAdapterType(), driver);
            adapterNames.put(driver.getAdapterName(), driver);
        }

        DataSourceManager dataSourceManager = DataSourceManager.Provider.getInstance();
        List<Adapter> list = dataSourceManager.getInternalAdapters();
        // Internal adapters are added after the stored ones. On a matching name or type, they
        // replace the stored entry.
        for (Adapter a : list) {
            adapterTypes.put(a.getAdapterType(), a);
            adapterNames.put(a.getAdapterName(), a);
        }

        started = true;

    }

    /*
     * (non-Javadoc)
     *
     * @see com.telrator.common.Registerable#start()
     */
    @Override
    public void start() throws CompositeException {
        started = true;
    }


    /*
     * (non-Javadoc)
     *
     * @see com.telrator.common.Registerable#stop(long)
     */
    @Override
    public void stop(long delayMs) throws CompositeException, InterruptedException {
        started = false;
    }

    @Override
    public String getName() {
        return "AdapterManager";
    }

    @Override
    public Map getProperties() {
        return Collections.emptyMap();
    }

    @Override
    public void setProperties(Map properties) {
    }

    @Override
    public boolean isStopped() {
        return !started;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Adapter getParentAdapter(String selfDataSourceTypeName) throws DataSourceException {
        // Throws if either this adapter or its parent name is unknown.
        Adapter self = getAdapter(selfDataSourceTypeName);
        return getAdapter(self.getParentAdapterName());
    }

}
