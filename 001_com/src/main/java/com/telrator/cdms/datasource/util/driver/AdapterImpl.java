/*
 * Turns an adapter definition into a working adapter. It records the DataSource and introspector
 * classes, builds DataSource instances on demand, and resolves the adapter's directories and
 * capability files. A static initializer prepares the shared adapter directories when the class is
 * initialized. Each constructor then creates or removes this adapter's own load directory and,
 * when given a module name, seeds a commented custom value file from the definition file. Paths,
 * portable name, raw and custom capabilities are computed lazily and cached, so they reflect the
 * name and module in effect on first use.
 */
package com.telrator.cdms.datasource.util.driver;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceConstants;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceRuntimeException;
import com.telrator.cdms.datasource.Introspector;
import com.telrator.cdms.datasource.UnknownDataSource;
import com.telrator.cdms.datasource.adapter.AdapterHelper;
import com.telrator.cdms.datasource.introspect.Introspector2;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.cdms.datasource.metainfo.CustomCapabilities;
import com.telrator.cdms.services.dlm.DlmException;
import com.telrator.cdms.services.dlm.DlmManager;
import com.telrator.common.api.AttributeList;
import com.telrator.common.logging.Logger;
import com.telrator.xml.XmlException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterImpl extends AdapterDefinitionImpl implements Adapter, DataSourceConstants {

	static Logger logger = Logger.getLogger(AdapterImpl.class);

    private Class dataSourceClass;
    private Class introspectorClass;
    private String moduleName;
    /**
     * Volatile so a map loaded by one thread is seen whole by others; two threads may still both
     * load it, and the later assignment wins.
     */
    private volatile Map<String,Object> mergedCapabilities;
    private Capabilities capabilities;
    /**
     * Filled on the first getCustomCapabilitiesAsMap call and not cleared by any method of this
     * class.
     */
    Map customCapabilities;
    private  String portableAdapterName;

    /**
     * Computed from the portable name on first use; a later setAdapterName does not change it.
     */
    private String systemDriverLoadPath ;

    /**
     * False when the conf adapter path exists but is not a directory; in that case the extension
     * homes are not created.
     */
    static boolean adapterDirCreated;

    static
    {

        try{
            // The mkdir results are ignored; existence is checked afterwards instead.
            File adaptersDir = new File(AdapterHelper.getConfAdapterDirectory());
            adaptersDir.mkdir();
            adapterDirCreated = true; // assume we have permissions by default
            if(adaptersDir.exists() && !adaptersDir.isDirectory())
            {
                    Exception e = new DataSourceException(2962120, new Object[] {AdapterHelper.getConfAdapterDirectory()});
                    logger.info(e);
                    adapterDirCreated = false;
            }

            if (adapterDirCreated)
        {
            // A single mkdir relies on the parent already existing, while the custom home uses
            // mkdirs to create any missing parents.
            new File(AdapterHelper.getSystemAdapterExtentionHome()).mkdir();
            new File(AdapterHelper.getCustomAdapterExtensionHome()).mkdirs();
        }
        }
        catch(Exception e)
        {
            // Any failure is only logged, so class initialization still succeeds.
            logger.log("Cannot create system adapter extention directory " + AdapterHelper.getConfAdapterDirectory() + " or " + AdapterHelper.getCustomAdapterExtensionHome());
        }
    }

    public AdapterImpl(AdapterDefinition adapterDef, boolean createSystemDirectory)
	{
		super(adapterDef);
		// With createSystemDirectory true, only visible adapters get their load directory. With
		// false, the directory is deleted, which File.delete does only when it is empty, and the
		// result is ignored.
		if (createSystemDirectory)
		{
			if (this.isVisible())	{
				new File(getSystemDriverLoadPath()).mkdir();
			}
		} else
		{
			new File(getSystemDriverLoadPath()).delete();
		}
		// UnknownDataSource is the default; the five-argument constructor replaces it after
		// validation.
		dataSourceClass = UnknownDataSource.class;
	}

	public AdapterImpl(AdapterDefinition adapterDef, String moduleName, Class dataSourceClass, Class introspectorClass, boolean createSystemDir) {
        // The definition copy and directory handling come first, then the classes are validated.
        // The module name is set last, so generateDefCapValueFile runs with the name and load path
        // already known. A null class makes isAssignableFrom throw NullPointerException.
        this(adapterDef, createSystemDir);
        setDataSourceClass(dataSourceClass);
        setIntrospectorClass(introspectorClass);
        setModuleName(moduleName);
	}

	//Constructor for unknown data source
	public AdapterImpl(AdapterDefinition adapterDef) {
		this (adapterDef, true);
	}


	// Constructor for ordinary adapters
	public AdapterImpl(AdapterDefinition adapterDef, Class dataSourceClass, Class introspectorClass) {
	    // With no module name and createSystemDir false, an empty load directory is removed and no
	    // custom value file is generated.
	    this (adapterDef, null, dataSourceClass, introspectorClass, false);
	}

	// Constructor for ordinary adapters
	public AdapterImpl(AdapterDefinition adapterDef, String moduleName, Class dataSourceClass, Class introspectorClass) {
	    this (adapterDef, moduleName, dataSourceClass, introspectorClass, true);
	}


	protected void setModuleName(String moduleName)
	{
		// A null module name is ignored, keeping the previous value, and no file is generated.
		if (moduleName != null)
		{
			this.moduleName = moduleName;
			generateDefCapValueFile();
		}
	}

	protected void generateDefCapValueFile()
	{
	    try
	    {
	        File defFile = getCustomCapsDefFile();
	        File valueFile = getCustomCapsValueFile();
	        // A value file is written only when a definition file exists and no value file does
	        // yet, so existing values are not overwritten here. Failures, including a
	        // RuntimeException from getModuleHome, are logged and swallowed.
	        if (defFile.exists() && !valueFile.exists())
	        {
	            CustomCapabilities.generateCommentedValueXML(defFile, valueFile);
	        }
	    }
	    catch (Exception e)
	    {
	        logger.info("Unable to create Custom value file for adapeter " + this.name + " Message: " + e.getMessage());
	        logger.log(e);
	    }
	}

	@Override
	public String getModuleName() {
		return this.moduleName;
	}

	@Override
	public Class getDataSourceClass() {
		return this.dataSourceClass;
	}

	@Override
	public Class getIntrospectorClass() {
		return this.introspectorClass;
	}

	private void setDataSourceClass(Class dsClass) {
		// Rejects classes outside the DataSource hierarchy with ClassCastException, leaving the
		// field unchanged.
		if (DataSource.class.isAssignableFrom(dsClass)) {
			this.dataSourceClass = dsClass;
		} else {
			throw new ClassCastException(dsClass.getName() + " is not part of DataSource Hierarchy of classes");
		}
	}

	private void setIntrospectorClass(Class theIntrospectorClass) {
		// A class implementing either introspector type is accepted.
		if (Introspector2.class.isAssignableFrom(theIntrospectorClass) || Introspector.class.isAssignableFrom(theIntrospectorClass)) {
			this.introspectorClass = theIntrospectorClass;
		} else {
			throw new ClassCastException( theIntrospectorClass.getName() + " is not part of Introspector2 Hierarchy of classes");
		}
	}

	@Override
	public String getParentAdapterName() {
		return null;
	}

	@Override
	public List getPropertyDefs()
	{
		Class cls = dataSourceClass;
		if (cls == null) {
			return new ArrayList();
		}

		DataSource ds = null;

		// Each call builds a new DataSource and asks it for the definitions matching this
		// adapter's type and name.
		ds = getDataSourceObject();
		return ds.getPropertyDefs(type, name);
	}




	@Override
	public DataSource getDataSourceObject()
	{
		DataSource ds = null;
		Class cls = null;

		try {
			cls = getDataSourceClass();
			// newInstance needs an accessible no-argument constructor. Any failure there or in
			// setAdapter is rethrown as DataSourceRuntimeException with code 2941005 and the
			// adapter name.
			ds = (DataSource) cls.newInstance();
			ds.setAdapter(this);
			return ds;
		} catch (Exception e) {
		    throw new DataSourceRuntimeException(2941005, e, getAdapterName());
		}
	}

	@Override
	@SuppressWarnings("unchecked")
    public Map getRawCapabilities() throws DataSourceException
	{
		// Loaded from module name, type and name. If loading throws, nothing is cached and the
		// next call tries again; a null result is also reloaded next time.
		if (mergedCapabilities == null) {

				mergedCapabilities = Capabilities.loadCapabilities(moduleName, type, name);

		}
		return mergedCapabilities;
	}

	@Override
	public void  setCapabilities(Capabilities capabilities)
	{
		// Kept apart from the raw map; getCapabilities returns null until this is called.
		this.capabilities = capabilities;
	}
	@Override
	public  Capabilities getCapabilities()
	{
	    return capabilities;
	}

	@Override
	public String getSystemDriverLoadPath()
	{
		if (systemDriverLoadPath == null)
		{
			// For example, with extension home H and portable name P, the path is H, the
			// separator, then P.
			systemDriverLoadPath = AdapterHelper.getSystemAdapterExtentionHome() + File.separator +  getPortableDirName();
		}

		return systemDriverLoadPath ;
	}

	@Override
	@SuppressWarnings("unchecked")
    public Map<String, Object> getCustomCapabilitiesAsMap()
	{
		// Without a module name the cache becomes an empty map, which stays even if a module name
		// is set later.
		if (customCapabilities == null)
		{
			// no need for parent searching, just return the custom resources
			if (this.getModuleName() != null)
			{
			    File defFile = getCustomCapsDefFile();
			    File valFile = getCustomCapsValueFile();
				customCapabilities = Capabilities.getCustomCapabilties(defFile, valFile);
			} else
			{
				customCapabilities = new HashMap();
			}
		}

		return customCapabilities;
	}

    @Override
    public File getModuleHome() {
        try {
            // A DlmException is wrapped in RuntimeException, so callers get an unchecked exception
            // despite the interface declaring DlmException.
            DlmManager gr = DlmManager.Provider.getInstance();
            return gr.getModuleDirectory(this.getModuleName());
        } catch (DlmException e) {
            throw new RuntimeException(e);
        }
    }



	@Override
	public String getPortableDirName()
	 {
		// Derived from the adapter name on first use and cached, as is the load path built from
		// it.
		if(this.portableAdapterName == null)
		{
			// derived from the adapter name
			portableAdapterName = AdapterHelper.getPortableName(this.name);
		}



		return portableAdapterName;
	 }

	@Override
	public File getModuleConfHome()
	{
		File home = getModuleHome();
		return new File (home, "conf");
	}

	@Override
	public File getCustomCapsDefFile()
	{
		File home = getModuleConfHome();
		// For module home M and portable name P, this is M/conf/P_config_defs.xml, so definitions
		// stay with the module.
		return new File (home, getPortableDirName() + "_config_defs.xml" );

	}

	@Override
	public File getCustomCapsValueFile()
	{
		File home = new File (getSystemDriverLoadPath());
		// Values sit in the load directory as P_values.xml, apart from the definitions under the
		// module's conf folder.
		return new File (home, getPortableDirName() + "_values.xml");
	}

    /**
     * Retrieve custom capabilities by reading values from the
     * custom capabilities definition XML file and custom capabilities
     * values XML file.
     * <p>
     * If the files cannot be read, this method will return null.
     *
     * @return CustomCapabilities
     *     The custom capabilities.
     */
    public CustomCapabilities getCustomCapabilities()
    {
        try
        {
            // Any exception, including a RuntimeException from getModuleHome, is logged and yields
            // null, so callers must check for null.
            return new CustomCapabilities(getCustomCapsDefFile(), getCustomCapsValueFile());
        }
        catch (XmlException e)
        {
            logger.info("Error reading XML file", e);
        }
        catch (IOException e)
        {
            logger.info("Error reading file", e);
        }
        catch (Exception e)
        {
            logger.info("When reading file", e);
        }

        return null;  // could not construct from file
    }

    /**
     * Updates the custom capabilities in the value file with the given properties.
     *
     * @param partialList
     *     Updates the values for resources found in this list.
     *
     * @return boolean
     *     true once the value file is saved; false when reading or writing it fails, which is logged.
     */
    public boolean updateCustomCapabilities(AttributeList partialList)
    {
        try
        {
            // Reads the definitions and current values, applies the partial list, then writes the
            // whole result to the value file; any failure is logged and reported as false.
            CustomCapabilities cc = new CustomCapabilities(getCustomCapsDefFile(), getCustomCapsValueFile());
            cc.update(partialList);
            cc.save(getCustomCapsValueFile());
            return true;
        }
        catch (XmlException e)
        {
            logger.info("Error writing XML file", e);
        }
        catch (IOException e)
        {
            logger.info("Error writing file", e);
        }
        catch (Exception e)
        {
            logger.info("When writing file", e);
        }
        return false;
    }

    @Override
    public String getRelativeExtensionHome()
    {
        // Built from the adapter name, not the cached portable name.
        return AdapterHelper.getSystemAdatperRelativePath(getAdapterName());
    }

}
