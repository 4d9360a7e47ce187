/*
 * Declares the contract for the server's repository manager, reached through the singleton
 * Provider. Implementations supply the Repository, the ModuleManager, read-only, read-write and
 * monitor connections, and access to configuration properties. Setup is split across
 * initProperties, initInternal and updateProperties, and the properties they handle are keyed by
 * the PROP_ constants below. DBType matches a database driver's display name to one of three
 * supported database families.
 */
package com.telrator.server.repository;

import com.telrator.common.primitives.StringPrimitives;
import com.telrator.common.repository.Path;
import com.telrator.common.services.Provided;
import com.telrator.common.services.SingletonProvider;
import com.telrator.server.module.ModuleManager;

import java.util.Map;
import java.util.Set;

////////////////////////////////////////////////////////////////////////////
//
// module : repository
// source : RepositoryManager.java
//
////////////////////////////////////////////////////////////////////////////
public interface RepositoryManager extends Provided
{
   /**
    * Provider interface to get an instance of the current <code>RepositoryManager</code>
    * implementation.
    */
   public static SingletonProvider<RepositoryManager> Provider = new SingletonProvider<RepositoryManager>(RepositoryManager.class);

   /**
    * Each constant overrides support to accept only its own exact driver names.
    */
   public enum DBType
   {
      MYSQL
      {
         @Override
         public boolean support(String driverName)
         {
            // Matching is exact and case-sensitive, so the two literals keep their differing
            // capitalisation; "mysql 5.0" is rejected, and a null driverName throws
            // NullPointerException.
            if (driverName.equals("MySQL 5.0") || driverName.equals("MySql 4.1"))
            {
               return true;
            }
            else
            {
               return false;
            }
         }
      },
      ORACLE
      {
         @Override
         public boolean support(String driverName)
         {
            // Four names are accepted: thin and OCI drivers for 10g and 11g; "Oracle 11g (Thin
            // Driver)" matches, "Oracle 12c (Thin Driver)" does not.
            if (driverName.equals("Oracle 10g (Thin Driver)") || driverName.equals("Oracle 10g (OCI Driver)")
                  || driverName.equals("Oracle 11g (Thin Driver)") || driverName.equals("Oracle 11g (OCI Driver)"))
            {
               return true;
            }
            else
            {
               return false;
            }
         }
      },
      SYBASE
      {
         @Override
         public boolean support(String driverName)
         {
            // Only the single literal Sybase is accepted.
            if (driverName.equals("Sybase"))
            {
               return true;
            }
            else
            {
               return false;
            }
         }
      };

      /**
       * Callers can test a driver name against each constant in turn to find its family.
       */
      public abstract boolean support(String driverName);
   }

   /** Repository instance. */
   public Repository getRepository();

   /** Used to initialize the properties. */
   public void initProperties(Map properties);

   /** Used to initialize the previously set properties. */
   public void initInternal(Map properties);

   /** Used to initialize properties to be updated. */
   public void updateProperties(Set properties);

   /** Retrieves the ModuleManager. */
   public ModuleManager getModuleManager();

   public RepositoryConnection getReadOnlyConnection();

   public RepositoryConnection getReadOnlyConnection(int isolationLevel);

   public RepositoryConnection getReadWriteConnection();

   public RepositoryConnection getReadWriteConnection(int isolationLevel);

   /** Creates a connection for use by a system monitor thread. */
   public RepositoryConnection getMonitorConnection();

   /** Retrieves the property at the specified path. */
   public Object getProperty(String path);

   /** Retrieves all properties for this configuration. */
   public Map getProperties();

   /** Sets the property at the specified path. */
   public void setProperty(String path, String value);

   /**
    * Core database keys, each the name Path gives for a /server/config/database setting, so keys
    * stay tied to the configuration tree.
    */
   public static final String PROP_DRIVER_CLASS = new Path("/server/config/database/driverClass").getName();
   public static final String PROP_DRIVER_CLASSPATH = new Path("/server/config/database/driverClassPath").getName();
   public static final String PROP_DATABASE_HOST = new Path("/server/config/database/databaseHost").getName();
   public static final String PROP_DATABASE_NAME = new Path("/server/config/database/databaseName").getName();
   public static final String PROP_DATABASE_PORT = new Path("/server/config/database/databasePort").getName();
   public static final String PROP_CONNECTION_URL = new Path("/server/config/database/connectionUrl").getName();
   public static final String PROP_USER = new Path("/server/config/database/databaseUser").getName();
   public static final String PROP_PASSWORD = new Path("/server/config/database/databasePassword").getName();
   public static final String PROP_CREATE_SCRIPT = new Path("/server/config/database/schemaCreateScript").getName();
   public static final String PROP_DROP_SCRIPT = new Path("/server/config/database/schemaDropScript").getName();
   public static final String PROP_INITIALIZE_SCRIPT = new Path("/server/config/database/schemaInitializeScript").getName();
   public static final String PROP_REPOSITORY_CLASS = new Path("/server/config/database/repositoryClass").getName();

   /**
    * Keys for driver metadata and catalog and schema names, built the same way.
    */
   public static final String PROP_COMPOSITE_DRIVER_TYPE = new Path("/server/config/database/driverType").getName();
   public static final String PROP_COMPOSITE_DRIVER_NAME = new Path("/server/config/database/driverName").getName();
   public static final String PROP_COMPOSITE_DRIVER_LIBRARY_PATH = new Path("/server/config/database/driverLibraryPath").getName();
   public static final String PROP_DATABASE_CATALOG_NAME = new Path("/server/config/database/databaseCatalog").getName();
   public static final String PROP_DATABASE_SCHEMA_NAME = new Path("/server/config/database/databaseSchema").getName();

   /**
    * System pool sizing keys, with separate values for initial start and server restart, plus the
    * validation query.
    */
   public static final String PROP_POOL_INITIAL_SIZE = new Path("/server/config/database/connectionPools/systemPool/poolInitialSize").getName();
   public static final String PROP_POOL_MINIMUM_SIZE = new Path("/server/config/database/connectionPools/systemPool/poolMinSize").getName();
   public static final String PROP_POOL_MAXIMUM_SIZE = new Path("/server/config/database/connectionPools/systemPool/poolMaxSize").getName();
   public static final String PROP_POOL_INITIAL_SIZE_ON_RESTART = new Path("/server/config/database/connectionPools/systemPool/poolInitialSizeOnServerRestart").getName();
   public static final String PROP_POOL_MINIMUM_SIZE_ON_RESTART = new Path("/server/config/database/connectionPools/systemPool/poolMinSizeOnServerRestart").getName();
   public static final String PROP_POOL_MAXIMUM_SIZE_ON_RESTART = new Path("/server/config/database/connectionPools/systemPool/poolMaxSizeOnServerRestart").getName();
   public static final String PROP_POOL_CONNECTION_VALIDATION_QUERY = new Path("/server/config/database/connectionPools/systemPool/connectionValidationQuery").getName();

   /**
    * The systemTable prefix keeps these keys apart from the system pool keys above, whose paths
    * end in the same segments; if the name is poolInitialSize, capitalising it gives
    * systemTablePoolInitialSize.
    */
   public static final String PROP_SYSTABLE_POOL_INITIAL_SIZE = "systemTable"+StringPrimitives.capitalize(new Path("/server/config/database/connectionPools/systemTablePool/poolInitialSize").getName());
   public static final String PROP_SYSTABLE_POOL_MINIMUM_SIZE = "systemTable"+StringPrimitives.capitalize(new Path("/server/config/database/connectionPools/systemTablePool/poolMinSize").getName());
   public static final String PROP_SYSTABLE_POOL_MAXIMUM_SIZE = "systemTable"+StringPrimitives.capitalize(new Path("/server/config/database/connectionPools/systemTablePool/poolMaxSize").getName());
   public static final String PROP_SYSTABLE_POOL_INITIAL_SIZE_ON_RESTART = "systemTable"+StringPrimitives.capitalize(new Path("/server/config/database/connectionPools/systemTablePool/poolInitialSizeOnServerRestart").getName());
   public static final String PROP_SYSTABLE_POOL_MINIMUM_SIZE_ON_RESTART = "systemTable"+StringPrimitives.capitalize(new Path("/server/config/database/connectionPools/systemTablePool/poolMinSizeOnServerRestart").getName());
   public static final String PROP_SYSTABLE_POOL_MAXIMUM_SIZE_ON_RESTART = "systemTable"+StringPrimitives.capitalize(new Path("/server/config/database/connectionPools/systemTablePool/poolMaxSizeOnServerRestart").getName());
   public static final String PROP_SYSTABLE_POOL_CONNECTION_VALIDATION_QUERY = "systemTable"+StringPrimitives.capitalize(new Path("/server/config/database/connectionPools/systemTablePool/connectionValidationQuery").getName());

   /**
    * Unlike the other keys, this one is a literal rather than derived from a configuration path.
    */
   public static final String PROP_SUPPORTS_BATCH_UPDATES = "supportsBatchUpdates";
}
