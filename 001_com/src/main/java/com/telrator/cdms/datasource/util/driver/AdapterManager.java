package com.telrator.cdms.datasource.util.driver;

import com.telrator.cdms.datasource.DataSourceCodes;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.jdbc.JdbcConstants;
import com.telrator.common.CompositeException;
import com.telrator.common.services.Provided;
import com.telrator.common.services.SingletonProvider;
import com.telrator.server.services.CompositeService;

import java.util.Map;

/**
 * Service holding the known adapters and their definitions. It also exposes the lifecycle methods
 * of CompositeService and the constants of the extended interfaces.
 */
public interface AdapterManager extends Provided, CompositeService, DataSourceCodes, JdbcConstants
{
    /**
     * Single shared instance; adapters in this package obtain it with Provider.getInstance().
     */
    SingletonProvider<AdapterManager> Provider = new SingletonProvider<AdapterManager>(AdapterManager.class);

    /**
     * Get the adapters that are visible.
     */
    public Adapter[] getAdapters() throws DataSourceException;

    public Adapter[] getNonCustomAdapters() throws DataSourceException;

    public AdapterDefinition[] getExtendableAdapters() throws DataSourceException;

    /**
     * Get a visible adapter for the passed in type.  This is the same as
     * adapter type and not the driver type.
     *
     * @param type
     */
    public Adapter getAdapterByType(String type) throws DataSourceException;

    public boolean isAdapterDesupported( String id);

    /**
     * Get an adapter by its name.
     *
     * @param id
     */
    public Adapter getAdapter(String id) throws DataSourceException;

    /**
     * Gets the adapter by its name and loaded state.
     *
     * @param id
     * @param loaded
     * @throws DataSourceException
     */
    public Adapter getAdapter(String id, boolean loaded) throws DataSourceException;

    public Map[] getAdaptersAsMap(int userId) throws DataSourceException;

    public void addAdapter(int userId, Map adapterDef, boolean loaded) throws DataSourceException;

    /*
     * Adds the adapter, or updates it if it already exists.
     *
     * checkExistance should be off by default.
     */
    public void addAdapter(int userId, Adapter adapter, boolean checkExistance)
		throws DataSourceException;


    /**
     * Updates the adapter described by the given properties.
     */
    public void updateAdapter(Map properties, boolean recordInCache)
		throws DataSourceException;


    /**
     * Update only the pertinent adapter data.
     */
    public void updateAdapter(Adapter adapter, boolean recordInCach)
		throws DataSourceException;


    /**
     * See {@link #updateAdapter(Adapter, boolean)}, except for the added flag.
     */
    public void updateAdapter(Adapter adapter, boolean recordInCache, boolean setDeletable)
		throws DataSourceException;

    public boolean isAdapterUpdatable(AdapterDefinition adapterDef);

    /**
     * Deletes the adapter with the given name.
     */
    public void deleteAdapter(String adapterName) throws DataSourceException;


	public boolean isAdapterDeletable(AdapterDefinition adapterDef);

    @Override
    public void init() throws CompositeException;

    @Override
    public void start() throws CompositeException;

    /**
     * Declares InterruptedException, so callers must propagate the interruption or restore the
     * interrupt status.
     */
    @Override
    public void stop(long timeout) throws CompositeException, InterruptedException;

    public String getName();

    public Map getProperties();

    public void setProperties(Map props);

    public boolean isStopped();



    /**
     * AdapterImpl.getParentAdapterName always returns null, so a plain AdapterImpl names no parent
     * to look up.
     */
    public  Adapter getParentAdapter(String adapterName) throws DataSourceException;
}
