package com.lanlelix.discovery.logging;

import com.telrator.common.MsgFormatter;
import com.telrator.common.ResourceBundleFactory;
import com.telrator.common.logging.Logger;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logger cached per class name. Message texts come from resource bundles named after a module and
 * placed in this package.
 */
public class DiscoveryLogger extends Logger {
    public static final String DEFAULT_MODULE_NAME = "discovery"; // NLS-0 // module name, prefix for message error code

    public DiscoveryLogger(org.apache.log4j.Logger logger)
    {
      super(logger);
    }


    /**
     * Keyed by fully qualified class name, so every caller with the same class shares one
     * instance.
     */
    private static ConcurrentHashMap<String,DiscoveryLogger>         logs       = new ConcurrentHashMap<String,DiscoveryLogger>();
    private static ConcurrentHashMap<String,ResourceBundleFactory>   factories  = new ConcurrentHashMap<String,ResourceBundleFactory>();

    /**
     * Return the logger for a given class
     * @param clsArg
     * @return the logger for the class, cached by class name
     */
    public static DiscoveryLogger getLogger(Class<?> clsArg)
    {
       String name = clsArg.getName();
       DiscoveryLogger result               = logs.get(name);

      if (result == null)
      {
        org.apache.log4j.Logger log4jLogger = org.apache.log4j.Logger.getLogger(name);
        result = new DiscoveryLogger(log4jLogger);
        setLevel(log4jLogger);
        logs.put(name, result);
      }

        return result;
    }

    //****************************************************************************************
    //*** Compiler-required implementations :
    //****************************************************************************************

    @Override
    protected String format(
      String moduleArg,   // the module name, prefix of the code, like "discovery"
      int         codeArg,
      Object[]    argsArg)
    {
       // The text for codeArg is looked up in the bundle of moduleArg.
       return MsgFormatter.format(getResourceBundleFactory(moduleArg), null, moduleArg, codeArg, argsArg);
    }

    /**
     * Gets the resource bundle factory.
     *
     * @return Returns the resourceBundleFactory.
     */
    public static ResourceBundleFactory getResourceBundleFactory(final String moduleArg)
    {
      ResourceBundleFactory factory_r = factories.get(moduleArg);

      if (factory_r == null)
      {
        // The bundle is resolved on each getBundle call, not when the factory is built. The
        // factory is cached per module name.
        factory_r = new ResourceBundleFactory()
        {
          @Override
          public ResourceBundle getBundle(final Locale locArg)
          {
            String module = moduleArg;

            if (module == null)
            {
              module = DiscoveryLogger.DEFAULT_MODULE_NAME;
            }

            // Bundle base name is this package plus the module, e.g.
            // "com.lanlelix.discovery.logging.discovery".
            String file   = pkgName(DiscoveryLogger.class) + "." + module;

            ResourceBundle result;

            if (locArg == null)
            {
              // ResourceBundle.getBundle without a locale uses the JVM default locale.
              result = ResourceBundle.getBundle(file);
            }
            else
            {
              result = ResourceBundle.getBundle(file, locArg);
            }

            return result;
          }
        };

        factories.put(moduleArg, factory_r);
      }

      return factory_r;
    }


    /**
     * Returns the package name of the given class.
     */
    private static String pkgName(@SuppressWarnings("rawtypes") Class clsArg)
    {
         // "com.lanlelix.discovery.logging.DiscoveryLogger" yields "com.lanlelix.discovery.logging". A name
         // without a dot is returned whole.
         String className = clsArg.getName();
         int index        = className.lastIndexOf(".");

         if (index != -1)
         {
           className      = className.substring(0, index);
         }

         return className;
    }
}
