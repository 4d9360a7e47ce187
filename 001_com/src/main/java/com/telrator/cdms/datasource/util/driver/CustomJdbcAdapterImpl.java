package com.telrator.cdms.datasource.util.driver;

import com.telrator.base.FileFinder;
import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.adapter.AdapterHelper;
import com.telrator.cdms.datasource.jdbc.JdbcConstants;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.cdms.datasource.metainfo.CustomCapabilities;
import com.telrator.cdms.services.dlm.DlmException;
import com.telrator.cdms.services.dlm.DlmManager;
import com.telrator.common.ReverseDelegateClassLoader;
import com.telrator.common.logging.Logger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link CustomJdbcAdapter}.
 */
public class CustomJdbcAdapterImpl
    extends JdbcAdapterImpl
	implements CustomJdbcAdapter, JdbcConstants
{
	private Map<String, Object> customCapabilities = null;       // caching overall custom capabilities
    private static Logger logger = Logger.getLogger(CustomJdbcAdapterImpl.class);  // Logger

	private JdbcAdapter parentAdapter;
	private volatile Class datasourceClass;
	private volatile Class introspectorClass;

	private String parentName;
	private String driverClassName;
    private String driverConnectionURLPattern;

	public CustomJdbcAdapterImpl(AdapterDefinition adapterDef) throws DataSourceException {
		super(adapterDef, false);
		// check if parent name is null
		AdapterProperty ap = getAdapterProperty("adapterParentName");
		// A missing parent name defaults to Generic JDBC only for type "Jdbc". Any other type
		// fails with "null" as the parent name.
		if (ap != null && ap.getValue()!=null)
            parentName = ap.getValue();
		else
			if (type.equals("Jdbc")) {
				parentName = "Generic JDBC";
			} else {
				throw new DataSourceException(2962130, new Object[] {"null", name});
			}

		// All checks out so set the parent adapter name.
		parentAdapter = (JdbcAdapter)((AdapterManager)
				AdapterManager.Provider.getInstance()).getAdapter(parentName);
		if(parentAdapter==null)
			throw new DataSourceException(2962130, new Object[] {parentName, name});

		// Later calls go to this new wrapper, built from the registered parent's module name and
		// classes, rather than to the registered instance itself.
		parentAdapter = new JdbcAdapterImpl(
				parentAdapter,
				parentAdapter.getModuleName(),
				parentAdapter.getDataSourceClass(),
				parentAdapter.getIntrospectorClass());


		// check driverClass - can be null or not null
		ap = getAdapterProperty("driverClass");
		// Without a driverClass property the name is the placeholder "Not Initialized". A property
		// that exists but has a null value leaves the name null.
		if (ap==null) {
			driverClassName = "Not Initialized";
			infoPrint(" Warning: Driver class name is empty");
		} else {
			driverClassName = ap.getValue();
		}
		// check driverType - should be hidden property
		ap = getAdapterProperty("driverType");
		// The type is copied from the parent and added to the definition only when absent, so an
		// existing driverType is kept.
		if (ap == null) {
			ap = new AdapterProperty("driverType", parentAdapter.getAdapterType(), true);
			adapterDef.addAdapterProperty(ap);
		}

		// set any default adapter properties catalog type
		visible = true;
		updatable = true;
		deletable = true;
		// Requires adapterDirCreated to be set, otherwise 2962120 is thrown. This must happen
		// before the values file is written, because that file lives in this directory.
		createCustomAdapterDirectory();

        // If values not copied to this adapter's directory then do so.
        File defFile = parentAdapter.getCustomCapsDefFile();
        File valueFile = getCustomCapsValueFile();
        try {
            // The values file is generated from the parent's definitions only the first time. An
            // existing file is never overwritten.
            if (!valueFile.exists()) {
                CustomCapabilities.generateCommentedValueXML(defFile, valueFile);
            }
        }
        catch (Exception e) {
            throw new DataSourceException(e);
        }
	}

	/**
	 * Called lazily to prevent an instantiation error.
	 *
	 * Defines the delegate classes for this adapter, uses a separate class loader.
	 *
	 * @throws DataSourceException encountered an error while locating the module jars or
	 * 								loading the data source and introspector classes.
	 */
	private void initDataSourceClasses() throws DataSourceException {
		// Double-checked locking on a volatile field. introspectorClass is assigned after
		// datasourceClass, so a non-null introspectorClass means both are loaded.
		if(introspectorClass==null){
			synchronized(this){
			    if(introspectorClass==null){
			        // get module contributed jars if present: the parent module's jar and the cis_ds_jdbc
			        // module jar. Without them the classes are the server's own, as the parent's are.
					List<URL> jars = new ArrayList<URL>();
					try {
                        DlmManager dlm = DlmManager.Provider.getInstance();
                        for (String module : new String[] {parentAdapter.getModuleName(), "cis_ds_jdbc"}) {
                            File jar = module == null || !dlm.isModuleRegistered(module) ? null
                                : FileFinder.findFile(new File(dlm.getModuleDirectory(module), "lib").toString(), module, "jar");
                            if (jar != null)
                                jars.add(jar.toURI().toURL());
                        }
					} catch (Exception e) {
						throw new DataSourceException(2962131, new Object[] {parentName, name}, e);
					}
					URL[] moduleClasses = jars.toArray(new URL[jars.size()]);

					ClassLoader parentClassLoader = JdbcDriverClassLoaderUtil.getClassLoaderForCustomAdapter(this, moduleClasses);
					// A URL class loader's own URLs are placed ahead of the module jars.
					if (parentClassLoader instanceof URLClassLoader)
					{
						List<URL> listUrls = new ArrayList<URL>();
						Collections.addAll(listUrls, ((URLClassLoader)parentClassLoader).getURLs());
						Collections.addAll(listUrls, moduleClasses);
						moduleClasses = listUrls.toArray(new URL[listUrls.size()]);
					}

                    // An existing reverse-delegating loader is extended in place. Otherwise a new
                    // one is created with the JDBC driver's loader as parent, which may throw if
                    // the driver cannot be obtained.
                    if (parentClassLoader instanceof ReverseDelegateClassLoader) {
                        for (URL url : moduleClasses) {
                            ((ReverseDelegateClassLoader) parentClassLoader).addURL(url);
                        }
                    } else {
                        parentClassLoader = new ReverseDelegateClassLoader(moduleClasses, getJdbcDriver().getClass().getClassLoader());
                    }
					String dsClassName = parentAdapter.getDataSourceClass().getName();
					String introspectorClassName = parentAdapter.getIntrospectorClass().getName();
					try {
                        datasourceClass = parentClassLoader.loadClass(dsClassName);
                        introspectorClass = parentClassLoader.loadClass(introspectorClassName);
					} catch (ClassNotFoundException e) {
						throw new DataSourceException(2962132,
								new Object[] {dsClassName, introspectorClassName}, e);
					}
				}
			}
		}
		return;
	}

	/**
	 * Obtains the module JAR URL based on the module's configured module name and root directory.
	 * @return The URL of this module's JAR
	 */
	private URL getModuleURL(JdbcAdapter adapter) throws MalformedURLException, DlmException, Exception {
		return FileFinder.findFile(new File(adapter.getModuleHome(), "lib").toString(), adapter.getModuleName(), "jar").toURL();
	}

	/**
	 * By-pass method to {@link Logger#info(String)} method.
	 *
	 * @param message Not <code>null</code> string of a message.
	 */
	private void infoPrint(String message)
	{
		logger.info(message);
	}

	public String getAdapterType() {
		return parentAdapter.getAdapterType();
	}

	public String getParentAdapterName() {
		return parentName;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

     /**
     * Gets the driver connection URL pattern.
     *
     * @return the driver connection URL pattern.
     */
	public String getDriverConnectionURLPattern() {
		return driverConnectionURLPattern;
	}

	public String getModuleName() {
		return parentAdapter.getModuleName();
	}

	/**
	 * Load failures are logged. The method returns null and loading is retried on the next
	 * call.
	 */
	public Class getDataSourceClass() {
		if (datasourceClass==null)
		try {
			initDataSourceClasses();
		} catch (DataSourceException e) { // datasource class stays null
			logger.log(" Warning : Unable to load data source class for adapter " + name + " : ", e);
		}
		return datasourceClass;
	}

	public Class getIntrospectorClass()
	{
		if (introspectorClass==null)
		try {
			initDataSourceClasses();
		} catch (DataSourceException e) { // introspector class stays null
			logger.log(" Warning : Unable to load introspector class for adapter " + name + " : ", e);
		}
		return introspectorClass;
	}

	public void setParentAdapterName(String name) {
		parentName = name;
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}


    public void setDriverConnectionURLPattern(String driverConnectionURLPattern) {
        this.driverConnectionURLPattern = driverConnectionURLPattern;
    }

    public List getPropertyDefs() {
    	DataSource ds = parentAdapter.getDataSourceObject();
        return ds.getPropertyDefs(type, name);
	}

	/**
		 * Deletes the CustomAdapter Directory.
		 */
		public void deleteDirectoryStructure(){

			if (adapterDirCreated) {
				String currentAdapterDir = getCustomAdapterDirectory();
				deleteFile(new File(currentAdapterDir));
			}
		}

		/**
		 * Creates the root directory structure of the CustomAdapter.
		 * @throws DataSourceException encounter problems creating the directory for the CustomAdapater
		 */
		private void createCustomAdapterDirectory() throws DataSourceException{
			if(adapterDirCreated){
				new File(getCustomAdapterDirectory()).mkdir();
			} else {
			    throw new DataSourceException(2962120, new Object[] {getCustomAdapterDirectory()});
			}
		}

		/**
		 * Returns the root directory path of the CustomAdapter.
		 * @return caDirectory
		 */
		private String getCustomAdapterDirectory(){
			return AdapterHelper.getCustomAdapterDirectory(getAdapterName());
		}

		/**
		 * Returns the relative path to where extension dependent files are
		 * stored and or copied.
		 * @return relative path to extension dependent files
		 */
		public String getRelativeExtensionHome(){
			return AdapterHelper.getCustomAdatperRelativePath( getAdapterName() );
		}

		/**
		 * Deletes a file or directory
		 * @param f file to be deleted.
		 */
		public static void deleteFile(File f) {
			// Depth-first, so each directory is emptied before its own delete.
			if (f.isDirectory()) {
				File[] children = f.listFiles();
				for (int i=0; i<children.length; i++) {
					deleteFile(children[i]);
				}
			}
			f.delete();
			logger.info("Deleting Adapter's dependent file: "+f.getName());
		}

	public JdbcAdapter getParentJdbcAdapter() {
		return parentAdapter;
	}

	/**
	 * Gets the custom capabilities as a map.
	 * <p>
	 * For a Generic JDBC parent, the map is built from the definitions not found in the raw
	 * capabilities, overridden by the values file. Otherwise it starts with the parent's
	 * custom capabilities, overridden by this adapter's custom capabilities.
	 *
	 * @return a Map with the custom capabilities of this adapter.
	 */
	public Map<String, Object> getCustomCapabilitiesAsMap() {
		// Built once and cached as an unmodifiable map. Later changes to files or the parent name
		// are not picked up.
		if (null == customCapabilities) {
			// Load and merge custom attributes
			Map<String, Object> overriddenParentCaps = parentAdapter.getCustomCapabilitiesAsMap();
			File defFile = parentAdapter.getCustomCapsDefFile();
			File valueFile = getCustomCapsValueFile();

			Map<String, Object> modifiableMap;
			Map<String, Object> overridesForCustomAdapter;

			// For a Generic JDBC parent, the parent's map is not used. A definition default is
			// kept only where the raw capability is null, and then the values file overrides it.
			// For example, defaults {a:1, b:2}, raw {a:x} and values {b:5} give {b:5}.
			if (parentName.equals("Generic JDBC")) {
				modifiableMap = new HashMap<String, Object>();  // starting point
				overridesForCustomAdapter = Capabilities.getMapofValues(valueFile);
				// Only take the definitions that are not found in the raw capabilities.
				Map<String, Object> rawCaps;
				try {
					rawCaps = getRawCapabilities();

				} catch (DataSourceException e) {
					// A failure to read raw capabilities surfaces as an unchecked exception.
					throw new IllegalStateException(" Cannot find configured capabilities");
				}

                overridesForCustomAdapter = new HashMap<String, Object>();
                Map<String, Object> defMap = Capabilities.getMapOfDefinitions(defFile);
                Map<String, Object> valuesMap = Capabilities.getMapofValues(valueFile);
                Iterator iter = defMap.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();    // key for map of definitions
                    if (rawCaps.get(key) == null) {
                        overridesForCustomAdapter.put(key, defMap.get(key));   // default for value map
                    }
                }
                Capabilities.mergeMaps(overridesForCustomAdapter, valuesMap);  // Override with configured values

			} else {
				// For other parents, the parent's map is copied and this adapter's custom
				// capabilities are laid over it.
				modifiableMap = new HashMap<String, Object>(overriddenParentCaps);      // starting point
				overridesForCustomAdapter = Capabilities.getCustomCapabilties(defFile, valueFile);
			}

			Capabilities.mergeMaps(modifiableMap, overridesForCustomAdapter);
            customCapabilities = Collections.unmodifiableMap(modifiableMap);
		}
		return customCapabilities;
	}

	/**
	 * Gets the File instance of the values file.
	 *
	 * @return File object containing the values XML file
	 */
	public File getCustomCapsValueFile() {
		// Example: a portable directory name "x" gives "x_values.xml" inside this adapter's
		// directory.
		return new File(getCustomAdapterDirectory(), getPortableDirName() + "_values.xml");
	}

	/**
	 * Gets the File instance of the definition file, from the Parent Adapter.
	 *
	 * @return File object containing the definitions XML file
	 */
	public File getCustomCapsDefFile() {
		return parentAdapter.getCustomCapsDefFile();
	}

	/**
	 * Writes a simulated values file based on the JDBC Driver's properties.
	 *
	 * @param jdbcDriverCapabilities The Map containing keys and default values of the custom capabilities.
	 */
	public void generateValueFile(Map jdbcDriverCapabilities) {
		// Only Generic JDBC children get a generated values file. Errors are logged, not thrown.
		if (parentName.equals("Generic JDBC")) {
			try {
				CustomCapabilities.createValueFile(jdbcDriverCapabilities, getCustomCapsValueFile());
			} catch (Exception e) {
				logger.log(" Warning : Unable to generate Jdbc config values file : ",e);
			}
		}
	}

	/**
	 * Gets the raw capabilities map from the capabilities.xml item.  This does not include any of
	 * the abstract items configured in the capabilties def or values file.
	 * @return raw capabilities read from file
	 * @exception DataSourceException if cannot read from file.
	 */
	public Map getRawCapabilities() throws DataSourceException {
		// Generic JDBC capabilities are loaded from this adapter's module, keyed by the parent's
		// type and this adapter's name.
		if(parentName.equals("Generic JDBC"))
			return Capabilities.loadCapabilities(getModuleName(),
					parentAdapter.getAdapterType(), name);
		else return parentAdapter.getRawCapabilities();
	}
}
