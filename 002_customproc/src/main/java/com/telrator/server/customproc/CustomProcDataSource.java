package com.telrator.server.customproc;

import com.telrator.base.FileFinder;
import com.telrator.cdms.datasource.AbstractDataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.IafException;
import com.telrator.cdms.datasource.adapter.AdapterConstants;
import com.telrator.common.FileUtil;
import com.telrator.common.ReverseDelegateClassLoader;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.extension.CustomProcedure;
import com.telrator.server.request.TransactionContext;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class CustomProcDataSource extends AbstractDataSource implements AdapterConstants
{
    private static Logger logger = Logger.getLogger(CustomProcDataSource.class.getName());

    /** Class loader map.  Key is numerical index associated with the configuration; value is its class loader */
    private static HashMap classLoaderMap = new HashMap();

    private String url;
    private String classpath;

    /*
     * Constructors
     */

    public CustomProcDataSource()
    {
        // Same type string that the entry point reports as the adapter type.
        type = "CustomProc";
    }

    /*
     * DataSource
     */

    protected DataSourceConnection createIafConnection(TransactionContext tcontext)
            throws DataSourceException
    {
        try {
            return new CustomProcConnection(this, tcontext);
        } catch (IafException e) {
            throw new DataSourceException(3961000,
                    new Object[] { name }, e);
        }
    }

    /*
     * Attributes
     */

    public String getUrl()
    {
        return url;
    }

    /**
     *  get an integer key associated to the configuration (the data source id),
     * to be used as key into the classLoaderMap
     */
    private int getClassLoaderKey()
    {
        // Each data source id gets its own entry in the static map shared by all instances. The
        // int is boxed to Integer for the lookup.
        return id;
    }
    
    public void setUrl(String data)
    {
        // Dropping the cached loader first makes the next getClassLoader build a new one from the
        // changed value.
        invalidateClassLoader();
        url = data;
    }

    public String getClasspath()
    {
        return classpath;
    }

    public void setClasspath(String data)
    {
        // Same as setUrl: a changed classpath forces a new loader on next use.
        invalidateClassLoader();
        classpath = data;
    }

    /*
     * Methods
     */

    protected void addResources() throws DataSourceException
    {
        validateConnection();
    }

    protected void validateConnection() throws DataSourceException
    {
        // The returned list is discarded. Validation only requires that the jar at url opens and
        // holds at least one class.
        getJarClassNames();
    }

    ArrayList getJarClassNames() throws DataSourceException
    {
        URL urlHandle = null;
        JarInputStream jis;

        try {
            urlHandle = new URL(url);
            jis = null;
        } catch (MalformedURLException ex) {
            throw new DataSourceException(3990000, new Object[] { url }, ex);
        }

        try {
            jis = new JarInputStream(urlHandle.openStream());
        } catch (IOException ex) {
            throw new DataSourceException(3990001, new Object[] { url }, ex);
        }

        ArrayList classNames = new ArrayList();

        try {
            JarEntry je = null;

            while ((je = jis.getNextJarEntry()) != null) {
                String name = je.getName();
                if (!name.endsWith(".class"))
                    continue;
                // Strip off the .class part and convert '/' to '.'

                name = name.substring(0, name.indexOf(".class"));
                // For example, the entry "a/b/Foo.class" becomes "a.b.Foo".
                name = name.replace('/', '.');
                classNames.add(name);
            }
        } catch (IOException ex) {
            throw new DataSourceException(3990002, new Object[] { url }, ex);
        } finally {
            try {
                // jis is not null here, because a failed open throws before this try. An error on
                // close is ignored so it cannot replace the result or an earlier read failure.
                jis.close();
            } catch (IOException ex) {
                // nothing
            }
        }

        // A jar with no .class entries is refused even if it opened and read cleanly.
        if (classNames.size() == 0)
            throw new DataSourceException(3990007, new Object[] { url });

        return classNames;
    }

    protected boolean validateProperties(
            Map<? super String, Object> currProperties,
            Map<? super String, Object> newProperties)
            throws DataSourceException
    {
        boolean result = super.validateProperties(currProperties, newProperties);
        String newUrl = (String) newProperties.get("url");

        // url is required. Null, empty and whitespace-only values are all refused.
        if ((newUrl == null) || (newUrl.trim().equals(""))) {
            throw new DataSourceException(3945700, new Object[] { name });
        }
        return result;
    }

    protected void updateProperties(
            Map<? super String, Object> currProperties,
            Map<? super String, Object> newProperties)
            throws DataSourceException
    {
        super.updateProperties(currProperties, newProperties);
        String newUrl = (String) newProperties.get("url");
        boolean same = url.equals(newUrl);

        if (same) {
            if (logger.isDebug()) {
                logger.debug("No need to refresh current adapter properties since no property is changed");
            }
        } else {
            setUrl(newUrl);
        }
    }

    protected ClassLoader getClassLoader() throws DataSourceException
    {
        // Locking the shared map means two threads asking for the same id build and store only one
        // loader. It also keeps invalidation from interleaving with a build.
        synchronized (classLoaderMap) {
            /* If we already have a class loader that is not invalidated, reuse it. */
            ClassLoader classLoader = (ClassLoader) (classLoaderMap.get(getClassLoaderKey()));
            if (classLoader != null)
                return classLoader;

            ArrayList list = new ArrayList();

            try {
                // The url jar goes first in the list, followed by classpath entries and then the
                // server's own entries.
                list.add(new URL(getUrl()));
            } catch (MalformedURLException ex) {
                throw new DataSourceException(3990000, new Object[] { getUrl() }, ex);
            }

            /*
             * Convert the classpath into a set of URLs.
             */
            if (classpath != null) {
                try {
                    String[] classpathFiles = FileUtil.getFilesFromClasspath(classpath, pathStr, true);
                    for(int i = 0; i < classpathFiles.length; i++) {
                        String fileName = classpathFiles[i];
                        // Make the path relative and prefix "file:///" to
                        // turn it into a URL.
                        Path path = new Path(fileName);
                        path.setAbsolute(false);
                        list.add(new URL("file:///" + path.toUrlString()));
                    }
                } catch (MalformedURLException ex) {
                    throw new DataSourceException(3990000, new Object[] { pathStr }, ex);
                }
            }

            /*
             * Get the class path for the server.  Add in all of its entries
             * except customproc.jar and csext.jar, and the entry that holds the extension API:
             * those classes come from the server's loader.
             */
            ClassLoader mycl = this.getClass().getClassLoader();
            // Java 9 and later start the server on a loader that is no URLClassLoader: it has no
            // entries to add, the parent supplies them.
            URL[] dlmURLs = mycl instanceof URLClassLoader ? ((URLClassLoader) mycl).getURLs() : new URL[0];
            URL apiLocation = CustomProcedure.class.getProtectionDomain().getCodeSource().getLocation();
            for (int i = 0; i < dlmURLs.length; i++) {
                String path = dlmURLs[i].getPath();
                File f = new File(path);
                String prefix = FileFinder.getPrefix(f);
                String suffix = FileFinder.getSuffix(f);
                if (prefix.equals("customproc") && suffix.equals("jar"))
                    continue;
                if (prefix.equals("csext") && suffix.equals("jar"))
                    continue;
                if (dlmURLs[i].equals(apiLocation))
                    continue;
                list.add(dlmURLs[i]);
            }

            URL[] urls = (URL[]) list.toArray(new URL[list.size()]);

            classLoader = new ReverseDelegateClassLoader(urls, this.getClass().getClassLoader());
            // The entry stays cached until invalidateClassLoader removes this id, the only place
            // here that removes entries.
            classLoaderMap.put(getClassLoaderKey(), classLoader);

            return classLoader;
        }
    }

    private String getBasePath()
    {
        return System.getProperty("apps.install.dir");
    }

    protected void invalidateClassLoader()
    {
        synchronized (classLoaderMap) {
            classLoaderMap.remove(getClassLoaderKey());
        }
    }

    /* Read in messages. */
    private static final ResourceBundle m_rb = ResourceBundle.getBundle(
            "com.telrator.server.customproc.resources.CustomProcMessages");

    public static String msg(String key)
    {
        // A missing key makes ResourceBundle.getString throw MissingResourceException.
        return m_rb.getString(key);
    }

    public static String msg(String key, String param1)
    {
        // param1 fills {0} and param2 fills {1} in the message pattern.
        return MessageFormat.format(m_rb.getString(key), param1);
    }

    public static String msg(String key, String param1, String param2)
    {
        return MessageFormat.format(m_rb.getString(key), param1, param2);
    }

    @Override
    public List<DsPropertyDef> getPropertyDefs(String datasourceType, String driverName)
    {
        List<DsPropertyDef> defs = super.getPropertyDefs(datasourceType, driverName);

        // url is declared required and classpath optional, matching the url check in
        // validateProperties.
        DsPropertyDef def = new DsPropertyDef("url", true, 1, (byte) 9);
        def.setDisplayName("URL");
        defs.add(def);

        def = new DsPropertyDef("classpath", false, 1, (byte) 9);
        def.setDisplayName("Classpath");
        defs.add(def);

        return defs;
    }
}
