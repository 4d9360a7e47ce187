package com.telrator.cdms.datasource.util.driver;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceCodes;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.cdms.services.dlm.DlmException;
import com.telrator.common.ds.DsPropertyDef;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Runtime view of an adapter: its stored definition plus the data source and introspector classes,
 * capability data, and the directories and files that hold its extensions and custom capability
 * definitions. Every implementation also inherits the constants from DataSourceCodes.
 */
public interface Adapter extends DataSourceCodes, AdapterDefinition {



    /**
     * Module name to be used for getting the dlm directory.
     */
    public String getModuleName();



    /**
     * Cannot be null
     */
    public Class getDataSourceClass();

    /**
     * Cannot be null
     */
    public Class getIntrospectorClass();



    /**
     * The name of the parent adapter.
     *
     * @return The name, or <code>null</code> if there is no parent
     */
    public String getParentAdapterName();


    /**
     * Gets a list of PropertyDefs that are used by MetaInfo to build Properties
     * for a Datasource.
     */
    public List<DsPropertyDef> getPropertyDefs();

    /**
     * Get the capabilities for the adapter, as opposed to the Map version
     * from {@link #getRawCapabilities()}.
     */
    public Capabilities getCapabilities();

    /**
     * Capabilities in a raw form.
     *
     * @return Map
     *  A Map containing all of the Capabilities.
     */

    public Map<String, Object> getRawCapabilities() throws DataSourceException;

    /**
     * Sets the value later returned by getCapabilities. In AdapterImpl the two views are kept
     * apart: setting this object does not change the map from getRawCapabilities, and neither is
     * derived from the other.
     */
    public void setCapabilities(Capabilities capabilities);

    /**
     * Custom capabilities as a map.
     *
     * @return Map
     *  The map would be <code>empty</code> if there are no custom capabilities for this Adapter
     */
    public Map<String, Object> getCustomCapabilitiesAsMap();

    /**
     *  This method gets a safe portable directory name for this adapter.
     * */
    public String getPortableDirName();


    /**
     * This method will return an absolute path to the system adapter directory.
     * */

    public String getSystemDriverLoadPath();


    /**
     * Return the home directory of a module, where all custom configuration definitions are stored
     * @throws DlmException
     */
    public File getModuleHome() throws DlmException;

    /**
     * Return the relative (to {@link #getModuleHome()}) directory of where adapter extension (jars, etc) will be stored
     */
    public String getRelativeExtensionHome();

    /**
     * Return the conf folder of a module
     */
    public File getModuleConfHome();

    /**
     * Returns a <code>File</code> for custom configuration definition file. Note that existence of this file is not verified in any way
     */
    public File getCustomCapsDefFile();

    /**
     *  Returns a <code>File</code> for custom configuration definition values file. Note that existence of this file is not verified in any way
     */
    public File getCustomCapsValueFile();

    /**
     * Get the data source object for this adapter.
     */
    public DataSource getDataSourceObject();




}
