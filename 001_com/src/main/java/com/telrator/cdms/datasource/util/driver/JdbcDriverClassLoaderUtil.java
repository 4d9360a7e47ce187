/*
 * Finds a class loader for a JDBC adapter's driver and creates the driver instance through it.
 * loadJdbcDriver asks getClassLoader, which tries a custom adapter's own configured jars first and
 * otherwise walks a fixed chain: the system pool's Sybase driver, the adapter's driver directory,
 * its DLM modules, and finally the loader that already sees the driver class. Loaders built from
 * jar files are cached by adapter name in one shared static map, so repeat lookups return the
 * first loader built. unloadClasspathForCustomAdapter drops an entry so that the next lookup
 * rebuilds it.
 */
package com.telrator.cdms.datasource.util.driver;

import com.telrator.cdms.datasource.DataSourceCodes;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.jdbc.JdbcConstants;
import com.telrator.cdms.services.dlm.DlmManager;
import com.telrator.common.ReverseDelegateClassLoader;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolConstants;
import com.telrator.common.pool.PoolManager;
import com.telrator.common.pool.jdbc.GenericJdbcConnectionFactory;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.internal.SybaseRepository;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JdbcDriverClassLoaderUtil 
                implements  JdbcConstants, 
                            DataSourceCodes
{
      private static Logger logger = Logger.getLogger(JdbcDriverClassLoaderUtil.class.getName());
      /**
       * Keyed by adapter name only, for custom and standard adapters alike; a hit is returned
       * without checking which directory or auxiliary URLs the caller asked for.
       */
      private static Map<String, ClassLoader> adapterToClassLoader = new ConcurrentHashMap<String, ClassLoader>();

      /**
       * Splits on commas without trimming, so "a.jar, b.jar" yields "a.jar" and " b.jar", and the
       * leading space stays part of the second file name.
       */
      public static String[] getJarUrls(String jarUrls){
    	  return jarUrls.split(",");
      }                     

      private static ClassLoader getClassLoader(JdbcAdapter jdbcAdapter) throws DataSourceException
      {
			// custom adapters first try their own jar files
			if (CustomJdbcAdapterImpl.class.isInstance(jdbcAdapter))
			{
					// A failure here is not fatal. Only an invalid jar location is logged; any
					// other code, such as missing jarUrls, is dropped silently, and the same
					// adapter then goes through the standard chain.
					try{
						return getClassLoaderForCustomAdapter((CustomJdbcAdapter) jdbcAdapter, null);
					}catch(DataSourceException dse)
					{
						if (dse.getErrorCode() == CODE_INVALID_JAR_URL_EXCEPTION)
							logger.log(dse);
						// ah fine, if unable, will try the next one. 
					} 
			}
			return getClassLoaderForJdbcAdapter(jdbcAdapter);
      }
      
      private static ClassLoader getClassLoaderForJdbcAdapter(JdbcAdapter adapter) throws DataSourceException
      {
          // with a Sybase repository, reuse the driver of the system pool
          if (RepositoryManager.Provider.getInstance().getRepository() instanceof SybaseRepository
                  && "Sybase".equals(adapter.getAdapterType()))
          {
              // Applies only when the server repository is Sybase and the adapter type is exactly
              // "Sybase". Any failure here, including a failed cast of the pool factory, is logged
              // and falls through to the directory lookup.
              try
              {
                  Pool pool = PoolManager.getInstance().getPool(PoolConstants.SYSTEM_POOL_ID);
                  GenericJdbcConnectionFactory factory = (GenericJdbcConnectionFactory) pool.getPoolableFactory();
                  return factory.getJdbcDriver().getClass().getClassLoader();
              }
              catch (Exception e)
              {
                  logger.log("Sybase JDBC driver '" + adapter.getAdapterName() + "' is not found from DriverManager: " + e.getMessage());
              }
          }
          // Scans the adapter's system driver load path for .jar and .zip files. A null result
          // means no such files were found or the path could not be listed; a success is cached
          // under the adapter name.
          ClassLoader cl = getClassLoader(new File(adapter.getSystemDriverLoadPath()), JdbcDriverClassLoaderUtil.class.getClassLoader(), adapter.getAdapterName());
          if (cl != null)
              return cl;
          // next, try the DLM modules of this adapter
          String[] names = DbUtil.getModuleNames(adapter);
          for (int i = 0; i < names.length; i++)
          {
              try
              {
                  // Module names are tried in order. A null loader or any exception moves on to
                  // the next name, and the first non-null loader wins.
                  cl = DlmManager.Provider.getInstance().getModuleClassLoader(names[i]);
                  if (cl == null)
                      continue;
                  if (logger.isDebug())
                      logger.debug("JDBC driver for adapter '" + adapter.getAdapterName() + "' is loaded from DLM Module: " + names[i]);
                  return cl;
              }
              catch (Exception ignore) {}
          }
          if (logger.isDebug())
              logger.debug("JDBC driver for adapter'" + adapter.getAdapterName() + "' is not loaded from DlmManager ");
          // last, the system class path
          AdapterProperty driverClassProp = adapter.getAdapterProperty("driverClass");
          try
          {
              // A missing driverClass property also ends in the DataSourceException below, because
              // its value is read inside this try.
              return Class.forName(driverClassProp.getValue()).getClassLoader();
          }
          catch (Exception ignore)
          {
              if (logger.isDebug())
                  logger.debug("JDBC driver for adapter'" + adapter.getAdapterName() + "' is not loaded from system class path");
              throw new DataSourceException(CODE_NULL_CLASS_LOADER_EXCEPTION, new Object[]{adapter.getAdapterName()});
          }
      }   
      
      /**
       * Returns the cached loader for this adapter name if there is one. Otherwise it builds one
       * from the adapter's comma-separated jarUrls property, adds auxiliaryURLs (which may be
       * null) after the configured entries, and caches the result.
       */
      public static ClassLoader getClassLoaderForCustomAdapter(CustomJdbcAdapter customAdapter, URL[] auxiliaryURLs) throws DataSourceException
      {
    	  ClassLoader loader = adapterToClassLoader.get(customAdapter.getAdapterName());
    	  if(loader != null)
    		  return loader;
    	  AdapterProperty urlProp = customAdapter.getAdapterProperty("jarUrls");
    	  if(urlProp == null)
    		  throw new DataSourceException(CODE_LOAD_DRIVER_MISSING_JARS_EXCEPTION, new Object[]{customAdapter.getAdapterName()});
 		  String[] jarNames = getJarUrls(urlProp.getValue());
 		  //if the jar file is actually the passed directory
 		  File confDirJars = new File(jarNames[0]);
 		  // The directory form applies only when there is exactly one entry: "lib" alone scans
 		  // lib, while "lib,x.jar" treats lib as an ordinary entry in the loop below.
 		  if(confDirJars.isDirectory() && jarNames.length == 1)
 			  //try to load all the files from the directory
 		  {
        	  ClassLoader cl = getClassLoader(confDirJars, JdbcDriverClassLoaderUtil.class.getClassLoader(), customAdapter.getAdapterName(), auxiliaryURLs);
        	  if(cl != null)
                  return cl; // done for this adapter
              // The directory held no .jar or .zip files, so the parent adapter's standard chain
              // supplies the loader. That loader is cached under this custom adapter's name, so
              // the empty directory is not rescanned.
              logger.info ("Adapter: "+customAdapter.getAdapterName()+" loaded from parent adapter " + customAdapter.getParentJdbcAdapter().getAdapterName());
              cl = getClassLoaderForJdbcAdapter (customAdapter.getParentJdbcAdapter());
              adapterToClassLoader.put(customAdapter.getAdapterName(), cl);
              return cl;
 			  
 		  }
 		  //else load the listed jar files
 		  
 		  List<URL> lstUrls = new ArrayList<URL>();
 		  for(String jarName : jarNames){
 			  try{
 					File jarFile = new File(jarName);
 					// exists() also accepts directories. Any missing entry aborts the whole call
 					// before anything is cached, and getClassLoader then falls back to the
 					// standard chain.
 					if(!jarFile.exists())
 						// every configured jar must exist
 						throw new DataSourceException(CODE_INVALID_JAR_URL_EXCEPTION, new Object[]{customAdapter.getAdapterName()});
 					logger.info("Driver jar location for Adapter " + customAdapter.getAdapterName() + " loaded from " + jarFile.getAbsolutePath());
 					lstUrls.add(jarFile.toURI().toURL());
 			  		}
 				catch(DataSourceException dse)
 				{ 	
 					// Rethrown as is, so the missing-file error is not wrapped a second time by
 					// the generic catch below.
 					throw dse;
 				}
 				catch (Exception e)
 				{
 					throw new DataSourceException(CODE_INVALID_JAR_URL_EXCEPTION, e, new Object[]{customAdapter.getAdapterName()});
 				}
         	 }
 		  	// Auxiliary URLs go after every configured jar, so the configured jars come first in
 		  	// the loader's search order.
 		  	if(auxiliaryURLs != null)
				Collections.addAll(lstUrls, auxiliaryURLs);
	  		 URL[] allUrls = new URL[lstUrls.size()];
	  		 lstUrls.toArray(allUrls);
	            
 		  	ClassLoader cl = new ReverseDelegateClassLoader( allUrls, JdbcDriverClassLoaderUtil.class.getClassLoader());
   			adapterToClassLoader.put(customAdapter.getAdapterName(), cl);
 		  return cl;
      }
      
      /**
       * Convenience overload with no auxiliary URLs, used for the driver directories of standard
       * adapters.
       */
      private static ClassLoader  getClassLoader(File dir, ClassLoader parentToDelegate, String adapterName)
      {
    	  return getClassLoader(dir, parentToDelegate, adapterName, null);
      }
      
      /**
       * Returns the cached loader for adapterName if present; otherwise it builds one from each
       * .jar or .zip file directly in dir, plus auxiliaryURLs, and caches it. It returns null,
       * caching nothing, when dir has no such files, cannot be listed, or a file name cannot be
       * turned into a URL.
       */
      public static ClassLoader  getClassLoader(File dir, ClassLoader parentToDelegate, String adapterName, URL[] auxiliaryURLs)
      {
    	  ClassLoader ret = null;
    		 if ((ret =  adapterToClassLoader.get(adapterName)) == null) // if someone has already loaded, fine
    	        {
    	  		    File[] jarFiles =  dir.listFiles(new FileFilter()
    		        {

    	                public boolean accept(File f) 
    	                {
    	                    // Lower-casing makes the match case-insensitive, so "Driver.JAR" and
    	                    // "lib.Zip" are both accepted; subdirectories are not searched.
    	                    String testFileName = f.getName().toLowerCase();
    	                    return  (testFileName.endsWith(".jar") || 
    	                    		 testFileName.endsWith(".zip"));
    	                }
    	        
    	            });
    		   if (jarFiles == null || jarFiles.length <=0 )	return null;
    		   // Jar URLs fill the first slots and auxiliary URLs the rest. With 3 jars and 2
    		   // auxiliary URLs the array has 5 entries, with the auxiliary ones at indexes 3 and
    		   // 4.
    		   URL[] urls = new URL[ jarFiles.length + (auxiliaryURLs == null ? 0 : auxiliaryURLs.length)];
    		   try
    		   {
    			   for (int j=0; j<jarFiles.length; j++)
    				   urls[j] = jarFiles[j].toURI().toURL(); // Convert from (possibly Windows) file name to URL
    		   }
    		   catch (MalformedURLException e)
    		   {
    			   logger.info(e);
    			   return null;
    		   }
    		   if(auxiliaryURLs != null){
    			   for(int i = 0; i < auxiliaryURLs.length; i++ ){
    			   	urls[jarFiles.length + i] = auxiliaryURLs[i];
    			   }
    		   }
    		   // Reached only after every jar URL was built, so a loader is never cached with a
    		   // partly filled URL array.
    		   ret = new ReverseDelegateClassLoader( urls, parentToDelegate);
       			adapterToClassLoader.put(adapterName, ret);
       			logger.info ("Adapter: "+adapterName+" loaded from " + dir.getAbsolutePath());
    	       }
    		 
      
      return ret;
      }
      
      /**
       * Removes only the cache entry, so the next lookup for this name rebuilds from the current
       * configuration; callers already holding the old loader keep it.
       */
      public static void unloadClasspathForCustomAdapter(CustomJdbcAdapter customAdapter)
      {
    	  adapterToClassLoader.remove(customAdapter.getAdapterName());
      }


      /**
       * The driverClass property must exist, since its value is read here without a null check.
       */
      public static Driver loadJdbcDriver(JdbcAdapter driver) throws DataSourceException
      {  
    	  AdapterProperty driverClassProp = driver.getAdapterProperty("driverClass");
          return loadJdbcDriver(driver,driverClassProp.getValue());
      }
      
      public static Driver loadJdbcDriver(JdbcAdapter driver, String className) throws DataSourceException
      {
          // This call can throw CODE_NULL_CLASS_LOADER_EXCEPTION before the thread's context
          // loader is touched.
          ClassLoader loader = getClassLoader(driver);

          // set the new current thread's classloader here, and restore it in the finally clause.
          ClassLoader previous = Thread.currentThread().getContextClassLoader();
          // While the driver is being created, the thread's context loader is the driver's loader,
          // so a driver that loads helper classes through the context loader finds them in its own
          // jars. The finally block restores the previous loader even when loading fails.
          Thread.currentThread().setContextClassLoader(loader);
 
            try
            {
                return (Driver)loader.loadClass(className).newInstance();
            }
            catch(Exception e)
            {
                throw new  DataSourceException(CODE_INVALID_JDBC_DRIVER_CLASSNAME_EXCEPTION, new Object[] { driver.getAdapterName()}, e);
            }
            catch(Error e)
            {
                // Errors, such as a missing dependent class or a failed static initializer, are
                // wrapped into the same DataSourceException instead of propagating.
                throw new  DataSourceException(CODE_INVALID_JDBC_DRIVER_CLASSNAME_EXCEPTION, new Object[] { driver.getAdapterName()}, e);
            }
            finally
            {
                // reset the context class loader
                Thread.currentThread().setContextClassLoader(previous);
                }
      }
}
