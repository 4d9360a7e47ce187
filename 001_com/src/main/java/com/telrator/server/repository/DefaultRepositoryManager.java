/*
 * Builds and holds one process-wide JDBC repository. Settings are resolved from caller overrides,
 * then configuration, then attribute defaults, into a shared property map and checked. The JDBC
 * driver and repository classes are then loaded through a class loader built from the configured
 * driver classpath, two connection pools are created, and the schema is created when it is absent.
 * init drives the whole sequence through initInternal, which first calls initProperties; the
 * connection getters then delegate to the stored repository. Every field is static, so all
 * instances share one repository, one property map and one module manager. updateProperties writes
 * selected properties back into configuration and marks the repository as changed.
 */
package com.telrator.server.repository;

import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolConstants;
import com.telrator.common.pool.PoolInvalidException;
import com.telrator.common.pool.PoolManager;
import com.telrator.common.pool.jdbc.GenericJdbcConnectionFactory;
import com.telrator.common.pool.jdbc.JdbcConnectionFactory;
import com.telrator.common.security.EncryptedString;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.pool.PoolEventHandlerImpl;
import com.telrator.server.repository.internal.JdbcRepository;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The RepositoryManager is a singleton class that initializes a connection
 * pool to the configured database repository and provides connection objects.
 * A RepositoryConnection is obtained using either {@code getReadOnlyConnection}
 * or {@code getReadWriteConnection}.
 */
public class DefaultRepositoryManager implements RepositoryManager
{
    /**
     * Messages from this class are logged under the RepositoryManager interface's logger name, not
     * under this class's own name.
     */
    private static final Logger logger = Logger.getLogger(RepositoryManager.class);

    /**
     * Assigned only inside initInternal, and only after both pools exist. Until then getRepository
     * throws IllegalStateException. init treats a non-null value as "already initialized" and
     * skips all further work.
     */
    private static JdbcRepository repository;
    /**
     * Created lazily by getInstance. All state lives in static fields, so this reference only
     * decides which object callers receive, not which data they see.
     */
    private static DefaultRepositoryManager instance;
    /**
     * Rebuilt as a new HashMap on every initProperties call. The driver class loader's findLibrary
     * reads the driver library path from this field each time a native library is looked up, so a
     * later initProperties call changes what those lookups see.
     */
    private static Map properties;
    /**
     * Replaced on every init call, including calls that return early because the repository
     * already exists.
     */
    private static ModuleManager moduleManager;
    /**
     * True when the platform file separator is '/'. It chooses both the direction of
     * fixPathSeparator and the classpath delimiter in initInternal: ':' when true, ';' otherwise.
     */
    private static boolean isUnix = File.separatorChar == '/';

    /**
     * Return the reference to the singleton Repository instance.
     *
     * @return the repository instance reference
     */
    public final Repository getRepository()
    {
        // Only the success of initInternal sets the field, so any call made before init or
        // initInternal has run ends here with an IllegalStateException.
        if ( repository == null )
            throw new IllegalStateException("Repository not initialized.");
        return repository;
    }

    /**
     * Obtain the RepositoryManager singleton.
     *
     * @return the singleton instance
     */
    public static synchronized DefaultRepositoryManager getInstance()
    {
        // The static synchronized method locks the class object, so two threads racing here create
        // only one instance. That same lock is used by getMonitorConnection.
        if ( instance != null )
        {
            return instance;
        }
        // Default instance is created by calling the main constructor.
        return instance = new DefaultRepositoryManager();
    }

    /**
     * Initialize the properties.
     * Calls to getProperty at any time will return the property name/value pairs
     * used to initialize the repository.
     */
    public final synchronized void initProperties( Map configOverrides )
    {
        // The map is replaced rather than cleared. Any view handed out earlier by getProperties
        // keeps showing the old map, and no key carries over from a previous call.
        properties = new HashMap();

        // Every scalar setting below follows one rule: use the value from configOverrides if it is
        // present, otherwise the NewConfig value at the matching path. If both are absent, null is
        // stored. Override values are cast to String, so a non-String override makes this method
        // throw ClassCastException. configOverrides itself must not be null.
        String jdbcDriverClass = (String)configOverrides.get(PROP_DRIVER_CLASS);
        if ( jdbcDriverClass == null )
            jdbcDriverClass = NewConfig.getString("/server/config/database/driverClass");
        properties.put(PROP_DRIVER_CLASS, jdbcDriverClass);

        String jdbcDriverClasspath = (String)configOverrides.get(PROP_DRIVER_CLASSPATH);
        if ( jdbcDriverClasspath == null )
            jdbcDriverClasspath = NewConfig.getString("/server/config/database/driverClassPath");
        properties.put(PROP_DRIVER_CLASSPATH, jdbcDriverClasspath);

        String databaseHost = (String)configOverrides.get(PROP_DATABASE_HOST);
        if ( databaseHost == null )
            databaseHost = NewConfig.getString("/server/config/database/databaseHost");
        properties.put(PROP_DATABASE_HOST, databaseHost);

        String databaseName = (String)configOverrides.get(PROP_DATABASE_NAME);
        if ( databaseName == null )
            databaseName = NewConfig.getString("/server/config/database/databaseName");
        properties.put(PROP_DATABASE_NAME, databaseName);

        // The port is stored as an Integer rather than a String. A non-numeric override such as
        // "abc" makes new Integer throw NumberFormatException, and nothing in this method catches
        // it.
        String databasePort = (String)configOverrides.get(PROP_DATABASE_PORT);
        if ( databasePort == null )
            databasePort = "" + NewConfig.getInteger("/server/config/database/databasePort");
        properties.put(PROP_DATABASE_PORT, new Integer(databasePort));

        String jdbcConnectionURL = (String)configOverrides.get(PROP_CONNECTION_URL);
        if ( jdbcConnectionURL == null )
            jdbcConnectionURL = NewConfig.getString("/server/config/database/connectionUrl");
        properties.put(PROP_CONNECTION_URL, jdbcConnectionURL);

        String user = (String)configOverrides.get(PROP_USER);
        if ( user == null )
            user = NewConfig.getString("/server/config/database/databaseUser");
        properties.put(PROP_USER, user);

        // A clear-text override is wrapped with createFromClearText, while the configured value is
        // already read as an EncryptedString. Either way the stored value is an EncryptedString,
        // which initInternal and updateProperties cast it back to.
        EncryptedString password = null;
        if ( configOverrides.get(PROP_PASSWORD) != null )
        {
            password = EncryptedString.createFromClearText((String)configOverrides.get(PROP_PASSWORD));
        }
        else
        {
            password = NewConfig.getPasswordString("/server/config/database/databasePassword");
        }
        properties.put(PROP_PASSWORD, password);

        String createScript = (String)configOverrides.get(PROP_CREATE_SCRIPT);
        if ( createScript == null )
            createScript = NewConfig.getString("/server/config/database/schemaCreateScript");

        // fixPathSeparator runs here without a null check, so the create script must resolve to a
        // value at this point. The drop and initialize scripts below are converted only when they
        // are non-null. For example, on Unix "sql\create.sql" becomes "sql/create.sql".
        createScript = this.fixPathSeparator(createScript, isUnix);
        properties.put(PROP_CREATE_SCRIPT, createScript);

        String dropScript = (String)configOverrides.get(PROP_DROP_SCRIPT);
        if ( dropScript == null )
            dropScript = NewConfig.getString("/server/config/database/schemaDropScript");
        if ( dropScript != null )
            dropScript = this.fixPathSeparator(dropScript, isUnix);
        properties.put(PROP_DROP_SCRIPT, dropScript);

        String initializeScript = (String)configOverrides.get(PROP_INITIALIZE_SCRIPT);
        if ( initializeScript == null )
            initializeScript = NewConfig.getString("/server/config/database/schemaInitializeScript");

        if ( initializeScript != null )
            initializeScript = this.fixPathSeparator(initializeScript, isUnix);
        properties.put(PROP_INITIALIZE_SCRIPT, initializeScript);

        String repositoryClass = (String)configOverrides.get(PROP_REPOSITORY_CLASS);
        if ( repositoryClass == null )
            repositoryClass = NewConfig.getString("/server/config/database/repositoryClass");
        properties.put(PROP_REPOSITORY_CLASS, repositoryClass);


        // The driver type feeds the catalog and schema rules below, the driver-specific JDBC
        // options in initInternal, and getTypeByName. It is lower-cased without a null check
        // further down, so it must resolve to a value.
        String compositeDriverType = (String) configOverrides.get(PROP_COMPOSITE_DRIVER_TYPE);
        if(compositeDriverType == null)
            compositeDriverType = NewConfig.getString("/server/config/database/driverType");
        properties.put(PROP_COMPOSITE_DRIVER_TYPE, compositeDriverType);

        String compositeDriverName = (String) configOverrides.get(PROP_COMPOSITE_DRIVER_NAME);
        if(compositeDriverName == null)
            compositeDriverName = NewConfig.getString("/server/config/database/driverName");
        properties.put(PROP_COMPOSITE_DRIVER_NAME, compositeDriverName);

        String thirdPartyLibrary = (String) configOverrides.get(PROP_COMPOSITE_DRIVER_LIBRARY_PATH);
        if(thirdPartyLibrary == null)
            thirdPartyLibrary = NewConfig.getString("/server/config/database/driverLibraryPath");

        // A blank or whitespace-only library path is stored as null. The class loader's
        // findLibrary then skips the configured directory and falls back to the parent lookup.
        if (thirdPartyLibrary != null && thirdPartyLibrary.trim().length() == 0)
            thirdPartyLibrary = null;
        properties.put(PROP_COMPOSITE_DRIVER_LIBRARY_PATH, thirdPartyLibrary);



        String databaseCatalogName = (String)configOverrides.get(PROP_DATABASE_CATALOG_NAME);
        if(databaseCatalogName == null)
            databaseCatalogName = NewConfig.getString("/server/config/database/databaseCatalog");

        // The name is trimmed before it is stored, so "  main " is kept as "main". An all-blank
        // name becomes null, which initInternal treats as "no catalog to verify".
        if(databaseCatalogName != null) {
            databaseCatalogName = databaseCatalogName.trim();
            if(databaseCatalogName.length() == 0)
                databaseCatalogName = null;
        }
        // The match is a case-insensitive substring test. "Oracle_Type2" lower-cases to
        // "oracle_type2", which contains "oracle", so its catalog is dropped just as it is for
        // "Oracle".
        if(compositeDriverType.toLowerCase().indexOf("oracle") >= 0)
            databaseCatalogName = null;
        properties.put(PROP_DATABASE_CATALOG_NAME, databaseCatalogName);


        String databaseSchemaName = (String)configOverrides.get(PROP_DATABASE_SCHEMA_NAME);
        if(databaseSchemaName == null)
            databaseSchemaName = NewConfig.getString("/server/config/database/databaseSchema");

        // The schema gets the same trim-and-blank-to-null treatment as the catalog.
        if(databaseSchemaName != null) {
            databaseSchemaName = databaseSchemaName.trim();
            if(databaseSchemaName.length() == 0)
                databaseSchemaName = null;
        }

        // A driver type whose lower-cased form contains "mysql" stores no schema, so initInternal
        // skips the schema existence check for it.
        if(compositeDriverType.toLowerCase().indexOf("mysql") >= 0)
            databaseSchemaName = null;
        properties.put(PROP_DATABASE_CATALOG_NAME, databaseCatalogName);
        properties.put(PROP_DATABASE_SCHEMA_NAME, databaseSchemaName);

        // Override values take precedence; otherwise the NewConfig value is used,
        // and if that is not set either, the attribute's default value or the
        // built-in default is used.

        // System Pool configuration

        Attribute      attr;
        // These built-in values are used when no override, configured value or attribute default
        // is found. They are also kept when any step of a lookup throws, because the local is only
        // reassigned after the parse or cast succeeds.
        Integer        initialConnections   = new Integer(5);
        Integer        initialConnectionsOnRestart  = new Integer(5);
        Integer        minSize = new Integer(5);
        Integer        minSizeOnRestart = new Integer(5);
        Integer        maxSize = new Integer(50);
        Integer        maxSizeOnRestart = new Integer(50);

        // Each pool size is resolved in three steps: parse the override string; otherwise use the
        // attribute's current value; otherwise use the attribute definition's default. Any
        // exception is logged at debug level and the earlier value stays. For example, an override
        // of "abc" throws NumberFormatException, so 5 is stored.
        try {
            String initConn = (String)configOverrides.get(PROP_POOL_INITIAL_SIZE);
            if (initConn != null) {
                initialConnections = new Integer(initConn);
            } else {
                attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemPool/poolInitialSize");
                if ( attr != null && attr.getValue() != null )
                    initialConnections = (Integer) attr.getValue();
                else {
                    AttributeDef def = NewConfig.getAttributeDef("/server/config/database/connectionPools/systemPool/poolInitialSize");
                    if ( def != null && def.getDefaultValue() != null ) {
                        initialConnections = (Integer) def.getDefaultValue();
                    }
                }
            }
        } catch (Exception e) { logger.debug(e); }
        properties.put(PROP_POOL_INITIAL_SIZE, initialConnections);

        try {
            String initConnRestart = (String)configOverrides.get(PROP_POOL_INITIAL_SIZE_ON_RESTART);
            if (initConnRestart != null) {
                initialConnectionsOnRestart = new Integer(initConnRestart);
            } else {
                attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemPool/poolInitialSizeOnServerRestart");
                if ( attr != null && attr.getValue() != null )
                    initialConnectionsOnRestart = (Integer) attr.getValue();
                else {
                    AttributeDef def = NewConfig.getAttributeDef("/server/config/database/connectionPools/systemPool/poolInitialSizeOnServerRestart");
                    if ( def != null && def.getDefaultValue() != null ) {
                        initialConnectionsOnRestart = (Integer) def.getDefaultValue();
                    }
                }
            }
        } catch (Exception e) { logger.debug(e); }
        properties.put(PROP_POOL_INITIAL_SIZE_ON_RESTART, initialConnectionsOnRestart);

        // The minimum and maximum system pool sizes follow the same three steps, but a failure is
        // also printed to standard error before being logged.
        try {
            String minConn = (String)configOverrides.get(PROP_POOL_MINIMUM_SIZE);
            if (minConn != null) {
                minSize = new Integer(minConn);
            } else {
                attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemPool/poolMinSize");
                if ( attr != null && attr.getValue() != null )
                    minSize = (Integer) attr.getValue();
                else {
                    AttributeDef def = NewConfig.getAttributeDef("/server/config/database/connectionPools/systemPool/poolMinSize");
                    if ( def != null && def.getDefaultValue() != null ) {
                        minSize = (Integer) def.getDefaultValue();
                    }
                }
            }
        } catch (Exception e) {  e.printStackTrace(); logger.debug(e);}
        properties.put(PROP_POOL_MINIMUM_SIZE, minSize);

        try {
            String minConnRestart = (String)configOverrides.get(PROP_POOL_MINIMUM_SIZE_ON_RESTART);
            if (minConnRestart != null) {
                minSizeOnRestart = new Integer(minConnRestart);
            } else {
                attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemPool/poolMinSizeOnServerRestart");
                if ( attr != null && attr.getValue() != null )
                    minSizeOnRestart = (Integer) attr.getValue();
                else {
                    AttributeDef def = NewConfig.getAttributeDef("/server/config/database/connectionPools/systemPool/poolMinSizeOnServerRestart");
                    if ( def != null && def.getDefaultValue() != null ) {
                        minSizeOnRestart = (Integer) def.getDefaultValue();
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); logger.debug(e); }
        properties.put(PROP_POOL_MINIMUM_SIZE_ON_RESTART, minSizeOnRestart);

        try {
            String maxConn = (String)configOverrides.get(PROP_POOL_MAXIMUM_SIZE);
            if (maxConn != null) {
                maxSize = new Integer(maxConn);
            } else {
                attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemPool/poolMaxSize");
                if ( attr != null && attr.getValue() != null )
                    maxSize = (Integer) attr.getValue();
                else {
                    AttributeDef def = NewConfig.getAttributeDef("/server/config/database/connectionPools/systemPool/poolMaxSize");
                    if ( def != null && def.getDefaultValue() != null ) {
                        maxSize = (Integer) def.getDefaultValue();
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); logger.debug(e); }
        properties.put(PROP_POOL_MAXIMUM_SIZE, maxSize);

        try {
            String maxConnRestart = (String)configOverrides.get(PROP_POOL_MAXIMUM_SIZE_ON_RESTART);
            if (maxConnRestart != null) {
                maxSizeOnRestart = new Integer(maxConnRestart);
            } else {
                attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemPool/poolMaxSizeOnServerRestart");
                if ( attr != null && attr.getValue() != null )
                    maxSizeOnRestart = (Integer) attr.getValue();
                else {
                    AttributeDef def = NewConfig.getAttributeDef("/server/config/database/connectionPools/systemPool/poolMaxSizeOnServerRestart");
                    if ( def != null && def.getDefaultValue() != null ) {
                        maxSizeOnRestart = (Integer) def.getDefaultValue();
                    }
                }
            }
        } catch (Exception e) { logger.debug(e); }
        properties.put(PROP_POOL_MAXIMUM_SIZE_ON_RESTART, maxSizeOnRestart);

        // Unlike the other lookups, this override is read under the full configuration path string
        // rather than a property constant.
        String validationQuery = (String)configOverrides.get("/server/config/database/connectionPools/systemPool/connectionValidationQuery");
        if (validationQuery == null) {
            validationQuery = NewConfig.getString("/server/config/database/connectionPools/systemPool/connectionValidationQuery");
        }

        // A blank query is stored as null. init replaces a null system pool query with a built-in
        // default before handing it to the pool factory.
        if ( validationQuery != null && validationQuery.trim().length() == 0)
            validationQuery = null;
        properties.put(PROP_POOL_CONNECTION_VALIDATION_QUERY, validationQuery);

        // System Table Pool configuration
        initialConnections = new Integer(5);
        // The system table pool sizes are resolved the same way. Each local is reset to its
        // built-in default first, so a value found for the system pool never becomes this pool's
        // fallback.
        try {
            String initConn = (String)configOverrides.get(PROP_SYSTABLE_POOL_INITIAL_SIZE);
            if (initConn != null) {
                initialConnections = new Integer(initConn);
            } else {
                attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemTablePool/poolInitialSize");
                if ( attr != null && attr.getValue() != null )
                    initialConnections = (Integer) attr.getValue();
                else {
                    AttributeDef def = NewConfig.getAttributeDef("/server/config/database/connectionPools/systemTablePool/poolInitialSize");
                    if ( def != null && def.getDefaultValue() != null ) {
                        initialConnections = (Integer) def.getDefaultValue();
                    }
                }
            }
        } catch (Exception e) { logger.debug(e); }
        properties.put(PROP_SYSTABLE_POOL_INITIAL_SIZE, initialConnections);

        initialConnectionsOnRestart = new Integer(5);
        try {
            String initConnRestart = (String)configOverrides.get(PROP_SYSTABLE_POOL_INITIAL_SIZE_ON_RESTART);
            if (initConnRestart != null) {
                initialConnectionsOnRestart = new Integer(initConnRestart);
            } else {
                attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemTablePool/poolInitialSizeOnServerRestart");
                if ( attr != null && attr.getValue() != null )
                    initialConnectionsOnRestart = (Integer) attr.getValue();
                else {
                    AttributeDef def = NewConfig.getAttributeDef("/server/config/database/connectionPools/systemTablePool/poolInitialSizeOnServerRestart");
                    if ( def != null && def.getDefaultValue() != null ) {
                        initialConnectionsOnRestart = (Integer) def.getDefaultValue();
                    }
                }
            }
        } catch (Exception e) { logger.debug(e); }
        properties.put(PROP_SYSTABLE_POOL_INITIAL_SIZE_ON_RESTART, initialConnectionsOnRestart);

        minSize = new Integer(5);
        try {
            String minConn = (String)configOverrides.get(PROP_SYSTABLE_POOL_MINIMUM_SIZE);
            if (minConn != null) {
                minSize = new Integer(minConn);
            } else {
                attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemTablePool/poolMinSize");
                if ( attr != null && attr.getValue() != null )
                    minSize = (Integer) attr.getValue();
                else {
                    AttributeDef def = NewConfig.getAttributeDef("/server/config/database/connectionPools/systemTablePool/poolMinSize");
                    if ( def != null && def.getDefaultValue() != null ) {
                        minSize = (Integer) def.getDefaultValue();
                    }
                }
            }
        } catch (Exception e) { logger.debug(e); }
        properties.put(PROP_SYSTABLE_POOL_MINIMUM_SIZE, minSize);

        minSizeOnRestart = new Integer(5);
        try {
            String minConnRestart = (String)configOverrides.get(PROP_SYSTABLE_POOL_MINIMUM_SIZE_ON_RESTART);
            if (minConnRestart != null) {
                minSizeOnRestart = new Integer(minConnRestart);
            } else {
                attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemTablePool/poolMinSizeOnServerRestart");
                if ( attr != null && attr.getValue() != null )
                    minSizeOnRestart = (Integer) attr.getValue();
                else {
                    AttributeDef def = NewConfig.getAttributeDef("/server/config/database/connectionPools/systemTablePool/poolMinSizeOnServerRestart");
                    if ( def != null && def.getDefaultValue() != null ) {
                        minSizeOnRestart = (Integer) def.getDefaultValue();
                    }
                }
            }
        } catch (Exception e) { logger.debug(e); }
        properties.put(PROP_SYSTABLE_POOL_MINIMUM_SIZE_ON_RESTART, minSizeOnRestart);

        maxSize = new Integer(50);
        try {
            String maxConn = (String)configOverrides.get(PROP_SYSTABLE_POOL_MAXIMUM_SIZE);
            if (maxConn != null) {
                maxSize = new Integer(maxConn);
            } else {
                attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemTablePool/poolMaxSize");
                if ( attr != null && attr.getValue() != null )
                    maxSize = (Integer) attr.getValue();
                else {
                    AttributeDef def = NewConfig.getAttributeDef("/server/config/database/connectionPools/systemTablePool/poolMaxSize");
                    if ( def != null && def.getDefaultValue() != null ) {
                        maxSize = (Integer) def.getDefaultValue();
                    }
                }
            }
        } catch (Exception e) { logger.debug(e); }
        properties.put(PROP_SYSTABLE_POOL_MAXIMUM_SIZE, maxSize);

        maxSizeOnRestart = new Integer(50);
        try {
            String maxConnRestart = (String)configOverrides.get(PROP_SYSTABLE_POOL_MAXIMUM_SIZE_ON_RESTART);
            if (maxConnRestart != null) {
                maxSizeOnRestart = new Integer(maxConnRestart);
            } else {
                attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemTablePool/poolMaxSizeOnServerRestart");
                if ( attr != null && attr.getValue() != null )
                    maxSizeOnRestart = (Integer) attr.getValue();
                else {
                    AttributeDef def = NewConfig.getAttributeDef("/server/config/database/connectionPools/systemTablePool/poolMaxSizeOnServerRestart");
                    if ( def != null && def.getDefaultValue() != null ) {
                        maxSizeOnRestart = (Integer) def.getDefaultValue();
                    }
                }
            }
        } catch (Exception e) { logger.debug(e); }
        properties.put(PROP_SYSTABLE_POOL_MAXIMUM_SIZE_ON_RESTART, maxSizeOnRestart);

        // The system table pool's validation query is also read from overrides and configuration,
        // and a blank value is normalized to null.
        validationQuery = (String)configOverrides.get(PROP_SYSTABLE_POOL_CONNECTION_VALIDATION_QUERY);
        if (validationQuery == null) {
            validationQuery = NewConfig.getString("/server/config/database/connectionPools/systemTablePool/connectionValidationQuery");
        }
        if ( validationQuery != null && validationQuery.trim().length() == 0)
            validationQuery = null;
        properties.put(PROP_SYSTABLE_POOL_CONNECTION_VALIDATION_QUERY, validationQuery);
    }

    /**
     * Matching is exact apart from case, unlike the substring tests used elsewhere. "Oracle" and
     * "Oracle_Type2" map to the same type, while an unlisted name such as "postgres" throws
     * IllegalArgumentException instead of RepositoryException.
     */
    private RepositoryManager.DBType getTypeByName(String driverType)
    {
        if( driverType.equalsIgnoreCase("MySql"))
        return DBType.MYSQL;
        else if ( driverType.equalsIgnoreCase("Oracle"))
        return DBType.ORACLE;
        else if ( driverType.equalsIgnoreCase("Oracle_Type2"))
        return DBType.ORACLE;
        else if( driverType.equalsIgnoreCase("Sybase"))
        return DBType.SYBASE;
        else
        throw new IllegalArgumentException("Unsupported driver type: " + driverType );
    }

    /*
     * Initialize internal connection pool object.
     */
    public final synchronized void initInternal( Map configOverrides )
    {
        // It is OK to initialize this more than once, since this will simply
        // overwrite the values from the last initialization.
        initProperties(configOverrides);

        // Values are read back from the map initProperties has just rebuilt, so each check sees
        // the override or the configured value. Every required setting that is null or empty
        // raises the same error code together with the configuration path the operator must fill
        // in.
        String jdbcDriverClass = (String)properties.get(PROP_DRIVER_CLASS);
        if ( jdbcDriverClass == null || jdbcDriverClass.length() == 0 )
            throw new RepositoryException(2900004, "/server/config/database/driverClass");

        String jdbcDriverClasspath = (String)properties.get(PROP_DRIVER_CLASSPATH);
        if ( jdbcDriverClasspath == null || jdbcDriverClasspath.length() == 0 )
            throw new RepositoryException(2900004, "/server/config/database/driverClassPath");

        String databaseHost = (String)properties.get(PROP_DATABASE_HOST);
        if ( databaseHost == null || databaseHost.length() == 0 )
            throw new RepositoryException(2900004, "/server/config/database/databaseHost");

        String databaseName = (String)properties.get(PROP_DATABASE_NAME);
        if ( databaseName == null || databaseName.length() == 0 )
            throw new RepositoryException(2900004, "/server/config/database/databaseName");

        String jdbcConnectionURL = (String)properties.get(PROP_CONNECTION_URL);
        if ( jdbcConnectionURL == null || jdbcConnectionURL.length() == 0 )
            throw new RepositoryException(2900004, "/server/config/database/connectionUrl");

        String user = (String)properties.get(PROP_USER);
        if ( user == null || user.length() == 0 )
            throw new RepositoryException(2900004, "/server/config/database/databaseUser");

        // The password is optional, so no presence check is made. When it is null, no "password"
        // entry is added to the JDBC properties.
        EncryptedString password = (EncryptedString)properties.get(PROP_PASSWORD);
        // A password is optional, so null values are accepted.

        String createScript = (String)properties.get(PROP_CREATE_SCRIPT);
        if ( createScript == null || createScript.length() == 0 )
            throw new RepositoryException(2900004, "/server/config/database/schemaCreateScript");

        String dropScript = (String)properties.get(PROP_DROP_SCRIPT);
        // The drop script is required here, even though initProperties tolerates a missing one,
        // because init runs it to undo a failed schema creation.
        if ( dropScript == null || dropScript.length() == 0 )
            throw new RepositoryException(2900004, "/server/config/database/schemaDropScript");

        String initializeScript = (String)properties.get(PROP_INITIALIZE_SCRIPT);
        if ( initializeScript == null || initializeScript.length() == 0 )
            throw new RepositoryException(2900004, "/server/config/database/schemaInitializeScript");

        String repositoryClass = (String)properties.get(PROP_REPOSITORY_CLASS);
        if ( repositoryClass == null || repositoryClass.length() == 0 )
            throw new RepositoryException(2900004, "/server/config/database/repositoryClass");

        String compositeDriverType = (String)properties.get(PROP_COMPOSITE_DRIVER_TYPE);
        if ( compositeDriverType == null || compositeDriverType.length() == 0 )
            throw new RepositoryException(2900004, "/server/config/database/driverType");

        String compositeDriverName = (String)properties.get(PROP_COMPOSITE_DRIVER_NAME);
        if ( compositeDriverName == null || compositeDriverName.length() == 0 )
            throw new RepositoryException(2900004, "/server/config/database/driverName");

        // The driver type must first map to a known DBType, and that type must then accept the
        // configured driver name. Otherwise initialization stops before any class is loaded.
        RepositoryManager.DBType dbType = getTypeByName(compositeDriverType);
        if(!dbType.support(compositeDriverName))
            throw new RepositoryException(2900015);

        ClassLoader classLoader = null;
        Class driverClass = null;

        try
        {
            // The delimiter follows the platform path-list convention. On Windows ';' is used, so
            // a drive letter such as "C:" does not split a path.
            String delim = null;
            if (isUnix) delim = ":";
            else delim = ";";
            // StringTokenizer treats runs of delimiters as one and skips empty tokens.
            // "a.jar::b.jar" on Unix therefore yields two tokens, and countTokens sizes the URL
            // array exactly.
            StringTokenizer st = new StringTokenizer(jdbcDriverClasspath, delim);
            URL[] urls = new URL[st.countTokens()];
            int i = 0;
            while ( st.hasMoreTokens() )
            {
                String token = st.nextToken();
                token = token.trim();
                token = this.fixPathSeparator(token, isUnix);
                // Entries that already carry an http, https or file scheme are parsed as URLs. Any
                // other entry is treated as a local file path and converted with File.toURL.
                if(token.startsWith("http:") || token.startsWith("https:") || token.startsWith("file:")) {
                    urls[i] = new URL(token);
                } else {
                    urls[i] = new File(token).toURL();
                }
                i++;
            }
            // The parent is this class's own loader. Classes visible there are found first, and
            // the configured jars only supply classes the parent cannot load.
            classLoader = new URLClassLoader(urls, DefaultRepositoryManager.class.getClassLoader()) {

                @Override
                protected String findLibrary(String libname) {
                    // This is consulted when a class defined by this loader loads a native
                    // library. System.mapLibraryName makes the platform file name, so "foo" is
                    // looked for as "libfoo.so" on Linux or "foo.dll" on Windows inside the
                    // configured directory. If that file is missing, the default lookup is used.
                    String libDir = (String)DefaultRepositoryManager.properties.get(RepositoryManager.PROP_COMPOSITE_DRIVER_LIBRARY_PATH);

                    if(libDir != null) {
                        File lib = new File(libDir, System.mapLibraryName(libname));

                        if(lib.exists())
                            return lib.toString();
                    }
                    return super.findLibrary(libname);
                }
            };
        }
        catch (MalformedURLException e)
        {
            // Raised only when an entry cannot be turned into a URL. No class has been loaded at
            // this point.
            throw new RepositoryException(e, 2900005,
                                          "/server/config/database/driverClassPath");
        }
        try
        {
            // The driver class comes from the new loader, so it may live only in the configured
            // jars. The Class object is given to each pool's connection factory.
            driverClass = classLoader.loadClass(jdbcDriverClass);
        }
        catch (ClassNotFoundException e)
        {
            throw new RepositoryException(e, 2900006, jdbcDriverClass,
                                          "/server/config/database/driverClass",
                                          "/server/config/database/driverClassPath");
        }
        // One Properties object is shared by both pools. It carries the user, the clear-text
        // password, the URL and the driver-specific options added below.
        Properties jdbcProperties = new Properties();
        jdbcProperties.setProperty("user", user);
        if ( password != null )
        {
            // The password is decrypted here, and the clear text sits in the JDBC properties from
            // then on.
            jdbcProperties.setProperty("password", password.getClearText());
        }

        // Set the JDBC connection URL property.
        jdbcProperties.setProperty("url", jdbcConnectionURL);

        //check sybase and oracle: catalog and schema
        boolean ignoreCaseCatalog = false;
        // Only the schema check can become case-insensitive. The catalog flag is never changed
        // from false.
        boolean ignoreCaseSchema = false;
        // A driver type containing "sybase" must name a catalog. initProperties blanks the catalog
        // only for "oracle" types, so this check only sees values the operator actually set.
        if ( compositeDriverType.toLowerCase().indexOf("sybase") >= 0 ) {
            String ss = (String)this.properties.get(PROP_DATABASE_CATALOG_NAME);
            if ( ss == null || ss.length() == 0 ) {
                throw new RepositoryException(2900004, "/server/config/database/databaseCatalog");
            }
        }

        // Types containing "sybase" or "oracle" must name a schema. For "oracle", a schema that
        // does not start with a double quote, such as myschema, is checked case-insensitively; a
        // quoted name such as "MySchema" keeps its case.
        if ( compositeDriverType.toLowerCase().indexOf("sybase") >= 0 || compositeDriverType.toLowerCase().indexOf("oracle") >= 0 )
        {
            String ss = (String)this.properties.get(PROP_DATABASE_SCHEMA_NAME);
            if ( ss == null || ss.length() == 0 ) {
                throw new RepositoryException(2900004, "/server/config/database/databaseSchema");
            } else {
                if (compositeDriverType.toLowerCase().indexOf("oracle") >= 0 && ss.charAt(0) != '"' ) {
                    ignoreCaseSchema = true;
                }
            }
        }
        // The statement-caching options differ by driver family. The "oracle" options are tested
        // first, so a type string containing both words would get only those.
        if ( compositeDriverType.toLowerCase().indexOf("oracle") >= 0 )
        {
            jdbcProperties.put("implicitCachingEnabled", "true");
            jdbcProperties.put("maxStatements", "100");
        }
        else if ( compositeDriverType.toLowerCase().indexOf("mysql") >= 0 )
        {
            jdbcProperties.put("useServerPrepStmts", "false");          //use client prepare in mysql
            jdbcProperties.put("cachePrepStmts", "true");               //cache prepare in client
            jdbcProperties.put("prepStmtCacheSize", "100");
            jdbcProperties.put("prepStmtCacheSqlLimit", "2048");
        }

        // The isolation setting is added for every driver type, after the driver-specific options.
        jdbcProperties.put("transactionIsolationLevel", "READ_COMMITTED");

        // Everything is fine with the JDBC configuration so create the
        // connection pools from the pool size properties.

        Pool pool;

        // The system pool is kept because it is the pool handed to the repository below.
        Integer initialConnections = (Integer) this.properties.get(PROP_POOL_INITIAL_SIZE);
        Integer poolMinSize        = (Integer) this.properties.get(PROP_POOL_MINIMUM_SIZE);
        Integer poolMaxSize        = (Integer) this.properties.get(PROP_POOL_MAXIMUM_SIZE);
        pool = createPool(PoolConstants.SYSTEM_POOL_ID, "system", jdbcProperties, driverClass,
                          poolMinSize, poolMaxSize, initialConnections);

        // System table pool
        initialConnections = (Integer) this.properties.get(PROP_SYSTABLE_POOL_INITIAL_SIZE);
        // The system table pool is built from its own sizes and the same JDBC properties. Its
        // returned Pool is not kept here.
        poolMinSize        = (Integer) this.properties.get(PROP_SYSTABLE_POOL_MINIMUM_SIZE);
        poolMaxSize        = (Integer) this.properties.get(PROP_SYSTABLE_POOL_MAXIMUM_SIZE);
        createPool(PoolConstants.SYSTEM_TABLE_POOL_ID, "systemTables", jdbcProperties, driverClass,
                   poolMinSize, poolMaxSize, initialConnections);

        Class repoClass = null;
        try
        {
            // The repository class is loaded through the driver class loader, so it may come from
            // the configured classpath as well as from the parent loader.
            repoClass = classLoader.loadClass(repositoryClass);
        }
        catch (ClassNotFoundException e)
        {
            throw new RepositoryException(e, 2900009, repositoryClass,
                                          "/server/config/database/repositoryClass");
        }
        try
        {
            // newInstance needs a no-argument constructor. A class that is not a JdbcRepository
            // fails the cast, and that ClassCastException is reported under the same error code as
            // an instantiation failure.
            repository = (JdbcRepository) repoClass.newInstance();
        }
        catch (Exception e)
        {
            throw new RepositoryException(e, 2900008, repositoryClass,
                                          "/server/config/database/repositoryClass");
        }
        // Now set the created JDBC pool into the repository.
        repository.setPool(pool);

        //check catalog and schema
        String ss = (String)this.properties.get(PROP_DATABASE_CATALOG_NAME);
        // The catalog check can only run now, because the repository needs its pool to query the
        // database. A catalog blanked by initProperties is skipped.
        if ( ss != null && ss.length() != 0 )
        {
            if ( !repository.catalogExists(ss, ignoreCaseCatalog) ) {
                throw new RepositoryException(2900012, ss, "/server/config/database/databaseCatalog");
            }
        }
        ss = (String)this.properties.get(PROP_DATABASE_SCHEMA_NAME);
        if ( ss != null && ss.length() != 0 )
        {
            // The schema check uses the case rule chosen above. "mysql" types never reach it,
            // because their schema was stored as null.
            if ( !repository.schemaExists(ss, ignoreCaseSchema) ) {
                throw new RepositoryException(2900012, ss, "/server/config/database/databaseSchema");
            }
        }
    }

    /**
     * Builds one pool. Both pools are created from the same JDBC properties and driver class, and
     * only their sizes differ. Configurations the Pool class rejects are corrected instead of
     * failing, and each correction is logged and written back to configuration.
     */
    private Pool createPool(int poolId, String poolName, Properties jdbcProperties, Class driverClass,
                            Integer poolMinSize, Integer poolMaxSize, Integer initialConnections)
    {
        Pool pool;
        JdbcConnectionFactory factory;

        try {
            factory = new JdbcConnectionFactory(jdbcProperties, driverClass);
            int minSize = poolMinSize.intValue();
            int maxSize = poolMaxSize.intValue();
            int initialSize = initialConnections.intValue();

            try {
                // Whatever the reason Pool.assertPoolConfig rejects the min/max pair, the minimum
                // is set equal to the maximum. For example, a minimum of 60 with a maximum of 50
                // becomes 50 and 50 if that pair is rejected.
                Pool.assertPoolConfig(minSize, maxSize, 30000L);
            } catch (IllegalArgumentException e) {

                logger.log (e.getMessage());
                logger.log ("Reset pool's minimum size to match maximum size so that system pool can be created successfully.");

                //set minimum config to maximum value
                minSize = maxSize;

                //update config
                Attribute attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemPool/poolMinSize");
                // The fetched attribute is copied before its value is changed, and the copy is
                // what gets stored.
                attr = new Attribute(attr);
                attr.setValue(new Integer(minSize));
                NewConfig.setAttribute(attr, null, true);
            }

            try {
                // This check runs on the possibly corrected minimum. If the initial size is
                // rejected, it is set to that minimum: an initial size of 80 with bounds 5 to 50
                // would become 5 if rejected.
                Pool.assertPoolConfig(initialSize, minSize, maxSize, 30000L);
            } catch (IllegalArgumentException e) {

                logger.log (e.getMessage());
                logger.log ("Reset pool's initial size to match minimum size size so that system pool can be created successfully.");

                //set initial size to minimum size
                initialSize = minSize;

                //update config
                Attribute attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemPool/poolInitialSize");
                attr = new Attribute(attr);
                attr.setValue(new Integer(initialSize));
                NewConfig.setAttribute(attr, null, true);
            }

            // The PoolManager registers the pool under the given id. Only PoolInvalidException is
            // turned into a RepositoryException below; any other exception reaches the caller
            // unchanged.
            pool = PoolManager.getInstance().createPool(poolId, poolName, factory, initialSize, minSize, maxSize,
                                                        30000L,
                                                        PoolEventHandlerImpl.getInstance());
        }
        catch (PoolInvalidException e)
        {
            // The message lists each throwable in the cause chain on its own line. A
            // PoolInvalidException caused by an SQLException gives two lines. The loop stops when
            // there is no further cause or a throwable names itself as its own cause, which keeps
            // it from spinning.
            StringBuilder message = new StringBuilder();
            String sep = System.getProperty("line.separator");
            for ( Throwable ex = e; ex != null; ex = ex.getCause() )
            {
                if ( message.length() > 0 )
                    message.append(sep);
                message.append(ex);
                if ( ex.getCause() == null || ex.getCause() == ex )
                    break;
            }

            throw new RepositoryException(e, 2900007, (String)properties.get(
                                          PROP_CONNECTION_URL), message);
        }
        return pool;
    }

    /**
     * Initialize the repository instance by using the values in NewConfig.
     * If the repository instance is already initialized, this returns without
     * doing anything.
     * It is OK to call this method more than once, since it does nothing after
     * the repository has been initialized.
     */
    public final synchronized void init( ModuleManager modMan )
    {
        // Registration and the module manager update happen on every call, before the
        // already-initialized check.
        RepositoryManager.Provider.register(this);
        moduleManager = modMan;

        // The repository field is assigned inside initInternal before the catalog, schema and
        // script steps finish. If one of those steps throws, the field stays set, and a later init
        // call returns here.
        if ( repository != null )
            return;

        // An empty override map means every setting is taken from NewConfig and the attribute
        // defaults.
        initInternal(Collections.EMPTY_MAP);

        // These paths are read straight from NewConfig, not from the properties map, so they are
        // used as configured without fixPathSeparator.
        String createScript = NewConfig.getString("/server/config/database/schemaCreateScript");
        String initializeScript = NewConfig.getString("/server/config/database/schemaInitializeScript");
        String dropScript = NewConfig.getString("/server/config/database/schemaDropScript");

        boolean createSchema = false;
        try
        {
            // Scripts run only when the schema is missing. An existing schema is left untouched.
            if ( !repository.schemaExists() )
            {
                // If we have to create the schema, we need to remember that
                // we created it so that if there is an error, we can drop
                // the schema.
                createSchema = true;
                // executeSQLFile reports failures as a list rather than throwing. Every message is
                // logged, then the first error is thrown so the catch block can drop the
                // half-created schema.
                List errors = repository.executeSQLFile(new File(createScript));
                if ( errors.size() > 0 )
                {
                    Exception e;
                    for ( int i = 0; i < errors.size(); i++ )
                    {
                        e = (Exception)errors.get(i);
                        logger.log(e.getMessage());
                    }
                    throw (Exception)errors.get(0);
                }
                // The initialize script runs only after the create script has finished with no
                // errors.
                errors = repository.executeSQLFile(new File(initializeScript));
                if ( errors.size() > 0 )
                {
                    Exception e;
                    for ( int i = 0; i < errors.size(); i++ )
                    {
                        e = (Exception)errors.get(i);
                        logger.log(e.getMessage());
                    }
                    throw (Exception)errors.get(0);
                }
            }
        }
        catch (Exception e)
        {
            try
            {
                // The drop script runs only when this call started creating the schema, so a
                // schema that existed before is never dropped. Any failure while dropping is
                // swallowed so that the original error is the one reported.
                if ( createSchema )
                    repository.executeSQLFile(new File(dropScript));
            }
            catch (Exception ignore)
            {
                // Failures while dropping the schema are ignored.
            };
            // The wrapped error names the create script even when the initialize script failed.
            throw new RepositoryException(e, 2900010, e.getMessage(), createScript);
        }

        // Set the validationQuery into the pool.
        String validationQuery = (String)properties.get(PROP_POOL_CONNECTION_VALIDATION_QUERY);
        // This default is used only when neither an override nor configuration supplied a system
        // pool query.
        if ( validationQuery == null )
            validationQuery = "select version from metadata_version";
        // The cast requires the system pool's factory to be a GenericJdbcConnectionFactory. Only
        // the system pool is given a validation query here, and repository.init runs after it has
        // been set.
        GenericJdbcConnectionFactory factory = (GenericJdbcConnectionFactory)repository.getPool().getPoolableFactory();
        factory.setProperty("validationQuery", validationQuery);

        // Finally, perform repository initialization.
        repository.init();
    }

    /**
     * For every key in the set, the current value from the properties map is copied into its
     * configuration attribute. getProperty throws IllegalStateException before initialization.
     * Keys the method does not know are ignored. Each write's result is computed before it is
     * OR-ed into changedAny, so short-circuiting never skips a write.
     */
    public void updateProperties(Set propertyNames)
    {
        boolean changedAny = false;
        if(propertyNames.contains(PROP_DRIVER_CLASS)) {
            Attribute attr = NewConfig.getAttribute("/server/config/database/driverClass");
            attr = new Attribute(attr);
            attr.setValue(this.getProperty(PROP_DRIVER_CLASS));
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }
        if(propertyNames.contains(PROP_DRIVER_CLASSPATH)) {
            Attribute attr = NewConfig.getAttribute("/server/config/database/driverClassPath");
            attr = new Attribute(attr);
            attr.setValue(this.getProperty(PROP_DRIVER_CLASSPATH));
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }
        if(propertyNames.contains(PROP_DATABASE_HOST)) {
            Attribute attr = NewConfig.getAttribute("/server/config/database/databaseHost");
            attr = new Attribute(attr);
            attr.setValue(this.getProperty(PROP_DATABASE_HOST));
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }
        if(propertyNames.contains(PROP_DATABASE_NAME)) {
            Attribute attr = NewConfig.getAttribute("/server/config/database/databaseName");
            attr = new Attribute(attr);
            attr.setValue(this.getProperty(PROP_DATABASE_NAME));
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }
        // The port is held as an Integer, so this writes an Integer value unless setProperty has
        // since replaced it with a String.
        if(propertyNames.contains(PROP_DATABASE_PORT)) {
            Attribute attr = NewConfig.getAttribute("/server/config/database/databasePort");
            attr = new Attribute(attr);
            attr.setValue(this.getProperty(PROP_DATABASE_PORT));
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }
        if(propertyNames.contains(PROP_CONNECTION_URL)) {
            Attribute attr = NewConfig.getAttribute("/server/config/database/connectionUrl");
            attr = new Attribute(attr);
            attr.setValue(this.getProperty(PROP_CONNECTION_URL));
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }
        if(propertyNames.contains(PROP_USER)) {
            Attribute attr = NewConfig.getAttribute("/server/config/database/databaseUser");
            attr = new Attribute(attr);
            attr.setValue(this.getProperty(PROP_USER));
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }
        if(propertyNames.contains(PROP_PASSWORD)) {
            Attribute attr = NewConfig.getAttribute("/server/config/database/databasePassword");
            attr = new Attribute(attr);
            // The stored EncryptedString is written as is, so the clear text is not put into the
            // attribute by this method.
            EncryptedString password = (EncryptedString)this.getProperty(PROP_PASSWORD);
            attr.setValue(password);
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }
        if(propertyNames.contains(PROP_CREATE_SCRIPT)) {
            Attribute attr = NewConfig.getAttribute("/server/config/database/schemaCreateScript");
            attr = new Attribute(attr);
            attr.setValue(this.getProperty(PROP_CREATE_SCRIPT));
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }
        if(propertyNames.contains(PROP_DROP_SCRIPT)) {
            Attribute attr = NewConfig.getAttribute("/server/config/database/schemaDropScript");
            attr = new Attribute(attr);
            attr.setValue(this.getProperty(PROP_DROP_SCRIPT));
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }
        if(propertyNames.contains(PROP_INITIALIZE_SCRIPT)) {
            Attribute attr = NewConfig.getAttribute("/server/config/database/schemaInitializeScript");
            attr = new Attribute(attr);
            attr.setValue(this.getProperty(PROP_INITIALIZE_SCRIPT));
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }
        if(propertyNames.contains(PROP_REPOSITORY_CLASS)) {
            Attribute attr = NewConfig.getAttribute("/server/config/database/repositoryClass");
            attr = new Attribute(attr);
            attr.setValue(this.getProperty(PROP_REPOSITORY_CLASS));
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }
        if(propertyNames.contains(PROP_COMPOSITE_DRIVER_TYPE)) {
            Attribute attr = NewConfig.getAttribute("/server/config/database/driverType");
            attr = new Attribute(attr);
            attr.setValue(this.getProperty(PROP_COMPOSITE_DRIVER_TYPE));
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }
        if(propertyNames.contains(PROP_COMPOSITE_DRIVER_NAME)) {
            Attribute attr = NewConfig.getAttribute("/server/config/database/driverName");
            attr = new Attribute(attr);
            attr.setValue(this.getProperty(PROP_COMPOSITE_DRIVER_NAME));
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }
        if(propertyNames.contains(PROP_COMPOSITE_DRIVER_LIBRARY_PATH)) {
            Attribute attr = NewConfig.getAttribute("/server/config/database/driverLibraryPath");
            attr = new Attribute(attr);
            attr.setValue(this.getProperty(PROP_COMPOSITE_DRIVER_LIBRARY_PATH));
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }
        if(propertyNames.contains(PROP_DATABASE_CATALOG_NAME)) {
            Attribute attr = NewConfig.getAttribute("/server/config/database/databaseCatalog");
            attr = new Attribute(attr);
            attr.setValue(this.getProperty(PROP_DATABASE_CATALOG_NAME));
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }
        if(propertyNames.contains(PROP_DATABASE_SCHEMA_NAME)) {
            Attribute attr = NewConfig.getAttribute("/server/config/database/databaseSchema");
            attr = new Attribute(attr);
            attr.setValue(this.getProperty(PROP_DATABASE_SCHEMA_NAME));
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }

        // Among pool settings, only the on-restart sizes are persisted. Keys for the current
        // sizes, such as PROP_POOL_INITIAL_SIZE, are ignored even when present in the set.
        if(propertyNames.contains(PROP_POOL_INITIAL_SIZE_ON_RESTART)) {
            Attribute   attr = null;

            attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemPool/poolInitialSizeOnServerRestart");
            attr = new Attribute(attr);
            // The cast requires an Integer. A value stored as a String through setProperty would
            // make it throw ClassCastException.
            Integer initialSize = (Integer)this.getProperty(PROP_POOL_INITIAL_SIZE_ON_RESTART);
            attr.setValue(initialSize);
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }

        if(propertyNames.contains(PROP_POOL_MINIMUM_SIZE_ON_RESTART)) {
            Attribute   attr = null;

            attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemPool/poolMinSizeOnServerRestart");
            attr = new Attribute(attr);
            Integer minSize = (Integer)this.getProperty(PROP_POOL_MINIMUM_SIZE_ON_RESTART);
            attr.setValue(minSize);
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }

        if(propertyNames.contains(PROP_POOL_MAXIMUM_SIZE_ON_RESTART)) {
            Attribute   attr = null;

            attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemPool/poolMaxSizeOnServerRestart");
            attr = new Attribute(attr);
            Integer maxSize = (Integer)this.getProperty(PROP_POOL_MAXIMUM_SIZE_ON_RESTART);
            attr.setValue(maxSize);
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }
        // The system table pool's on-restart sizes are written to their own configuration paths in
        // the same way.
        if(propertyNames.contains(PROP_SYSTABLE_POOL_INITIAL_SIZE_ON_RESTART)) {
            Attribute   attr = null;

            attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemTablePool/poolInitialSizeOnServerRestart");
            attr = new Attribute(attr);
            Integer initialSize = (Integer)this.getProperty(PROP_SYSTABLE_POOL_INITIAL_SIZE_ON_RESTART);
            attr.setValue(initialSize);
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }
        if(propertyNames.contains(PROP_SYSTABLE_POOL_MINIMUM_SIZE_ON_RESTART)) {
            Attribute   attr = null;

            attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemTablePool/poolMinSizeOnServerRestart");
            attr = new Attribute(attr);
            Integer minSize = (Integer)this.getProperty(PROP_SYSTABLE_POOL_MINIMUM_SIZE_ON_RESTART);
            attr.setValue(minSize);
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }

        if(propertyNames.contains(PROP_SYSTABLE_POOL_MAXIMUM_SIZE_ON_RESTART)) {
            Attribute   attr = null;

            attr = NewConfig.getAttribute("/server/config/database/connectionPools/systemTablePool/poolMaxSizeOnServerRestart");
            attr = new Attribute(attr);
            Integer maxSize = (Integer)this.getProperty(PROP_SYSTABLE_POOL_MAXIMUM_SIZE_ON_RESTART);
            attr.setValue(maxSize);
            boolean changed = NewConfig.setAttribute(attr, null, true);
            changedAny = changedAny || changed;
        }

        // flag that the repository configuration has changed
        if(changedAny) {
            // The flag is set to TRUE only when at least one write reported a change. It is never
            // cleared here.
            Attribute repositoryChanged = NewConfig.getAttribute("/server/config/database/repositoryChanged");
            repositoryChanged = new Attribute(repositoryChanged);
            repositoryChanged.setValue(Boolean.TRUE);
            NewConfig.setAttribute(repositoryChanged, null, true);
        }
    }

    /**
     * @return Returns the moduleManager.
     */
    public ModuleManager getModuleManager()
    {
        return moduleManager;
    }

    public final RepositoryConnection getReadOnlyConnection()
    {
        // Read-only access is passed to the repository as true. Before initialization this throws
        // IllegalStateException through getRepository.
        return getRepository().getConnection(true);
    }

    /**
     * The cid value is passed through unchanged to the repository.
     */
    public final RepositoryConnection getReadOnlyConnection(int cid)
    {
        return getRepository().getConnection(true, cid);
    }

    public final RepositoryConnection getReadWriteConnection()
    {
        // Read-write access is passed as false; the cid overload below does the same.
        return getRepository().getConnection(false);
    }

    public final RepositoryConnection getReadWriteConnection(int cid)
    {
        return getRepository().getConnection(false, cid);
    }

    /*
     * External changes are checked while holding the class lock, so only
     * one thread at a time can run this check.
     */
    public final RepositoryConnection getMonitorConnection()
    {
        // This locks the class object, the same lock getInstance uses. The instance-level
        // synchronized methods such as init lock a different object, so they do not exclude this
        // block. The external-change check finishes before the connection is handed out.
        synchronized(DefaultRepositoryManager.class)
        {
            ((JdbcRepository)getRepository()).checkForExternalChanges();
            return getRepository().getConnection(true);
        }
    }

    /**
     * Return the value of the property name identified.
     * This method may only be used after initialization.  The property name is
     * the JDBC property name, or may be one of the strings defined in
     * RepositoryManager.
     *
     * @param propertyName the property name used in the JDBC connect() call
     *        or a code control property
     * @return the value of the property, or null if it does not exist
     */
    public Object getProperty(String propertyName)
    {
        // The map is null until the first initProperties call, which happens during initInternal.
        if ( properties == null )
            throw new IllegalStateException("Repository not initialized.");
        return properties.get(propertyName);
    }

    public Map getProperties()
    {
        if ( properties == null )
            throw new IllegalStateException("Repository not initialized.");
        // The view wraps the current map. It reflects later setProperty puts, but not the
        // replacement map built by a later initProperties call.
        return Collections.unmodifiableMap(properties);
    }

    /**
     * Explicitly set the value of the property name identified.
     * This method may only be used after initialization.
     *
     * @param propertyName the property name
     * @param value the value of the property
     */
    public void setProperty(String propertyName, String value)
    {
        if ( properties == null )
            throw new IllegalStateException("Repository not initialized.");
        // Values are stored as Strings. Callers must not use this for keys that other code reads
        // as Integer or EncryptedString, such as the pool sizes or the password, because those
        // casts would then throw ClassCastException.
        properties.put(propertyName, value);
    }

    /**
     * Every separator of the other style is replaced: on Unix "a\b/c" becomes "a/b/c", and on
     * Windows "a/b" becomes "a\b". A null path throws NullPointerException.
     */
    private String fixPathSeparator(String path, boolean isUnix) {
        if(isUnix)
            return path.replace('\\', '/');
        else
            return path.replace('/', '\\');
    }
}
