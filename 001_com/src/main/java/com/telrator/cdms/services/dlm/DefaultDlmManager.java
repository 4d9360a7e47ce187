/*
 * Keeps one registry shared by all its methods: modules holds each registered descriptor with an
 * added "directory" entry, loaders holds a class loader per loaded module in load order, and
 * entryPoints caches entry point instances. init must run first, since it sets the home directory
 * that registerModule relies on; start loads in registration order and stop unloads in reverse.
 * Registering an archive unpacks it, unregistering unloads and deletes it, and loading builds a
 * class loader and then calls the entry point. Methods that touch the maps synchronize on the
 * single instance.
 */
package com.telrator.cdms.services.dlm;

import com.telrator.common.CompositeException;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Keeps the dynamic load modules under APPS_INSTALL_DIR/apps/dlm. A module is a directory holding
 * module.properties (keys name, description, entryPoint, dependencies as a comma list, and
 * config.* for its configuration elements), its jars in lib and its settings in conf. A module
 * archive is a zip of such a directory with module.properties at its root. Loading a module loads
 * its dependencies first, gives it a class loader over its jars whose parent is the first
 * dependency's loader (else the server's), and calls its entry point. A module built into the
 * server declares itself with a classpath resource META-INF/dlm-module.properties of the same
 * keys; its classes come from the server's class loader.
 */
public class DefaultDlmManager implements DlmManager {
  private static Logger logger = Logger.getLogger(DefaultDlmManager.class);

  private static final String DESCRIPTOR = "module.properties";
  /**
   * Built during class initialization; the constructor hands it to DlmManager.Provider, so it is
   * registered before getInstance can return it.
   */
  private static final DefaultDlmManager instance = new DefaultDlmManager();

  /**
   * Insertion order decides start's load order; replacing an existing key keeps its first
   * position.
   */
  private final Map<String, Properties> modules = new LinkedHashMap<String, Properties>();
  /**
   * A key here is what makes a module count as loaded. Dependencies are put before their
   * dependents, so reversing this order in stop unloads dependents first.
   */
  private final Map<String, ClassLoader> loaders = new LinkedHashMap<String, ClassLoader>();
  /**
   * Entries are dropped whenever a module's loader is set or removed, so the next lookup creates
   * the instance through the current loader.
   */
  private final Map<String, DlmEntryPoint> entryPoints = new HashMap<String, DlmEntryPoint>();
  private Map properties = new HashMap();
  private boolean stopped = true;
  /**
   * Null until init runs.
   */
  private File home;

  private DefaultDlmManager() {
    DlmManager.Provider.register(this);
  }

  public static DefaultDlmManager getInstance() {
    return instance;
  }

  public String getName() {
    return "DLM";
  }

  public Map getProperties() {
    return properties;
  }

  public void setProperties(Map properties) {
    this.properties = properties;
  }

  public boolean isStopped() {
    return stopped;
  }

  /** Registers every module directory found under the home directory, then the built-in modules. */
  public synchronized void init() throws CompositeException {
    home = new File(NewConfig.getString("/server/config/files/serverAppsInstallDirectory"),
        "apps" + File.separator + "dlm");
    // mkdirs covers a first run; listFiles still returns null if the path cannot be read as a
    // directory, which is handled below.
    home.mkdirs();
    File[] dirs = home.listFiles();
    if (dirs == null)
      dirs = new File[0];
    // Sorting by path makes registration order, and so load order, follow directory names.
    java.util.Arrays.sort(dirs);
    for (File dir : dirs) {
      File descriptor = new File(dir, DESCRIPTOR);
      if (dir.isDirectory() && descriptor.isFile()) {
        Properties props = readDescriptor(descriptor);
        // A descriptor with no name falls back to the directory name; when two directories claim
        // one name, the later descriptor is kept.
        modules.put(props.getProperty("name", dir.getName()), props);
        props.setProperty("directory", dir.getPath());
      }
    }
    try {
      // Every classpath resource of this name is read. One without a name, or whose name an
      // installed directory already took, is skipped. Its directory points under home even if no
      // files exist there.
      for (URL url : Collections.list(DefaultDlmManager.class.getClassLoader().getResources("META-INF/dlm-module.properties"))) {
        Properties props = new Properties();
        InputStream in = url.openStream();
        try {
          props.load(in);
        } finally {
          in.close();
        }
        String name = props.getProperty("name");
        if (name != null && !modules.containsKey(name)) {
          props.setProperty("directory", new File(home, name).getPath());
          modules.put(name, props);
        }
      }
    } catch (IOException e) {
      throw new DlmException(DlmResources.getBundleParams(), DlmResources.ERROR_INTERNAL,
          new Object[] {e.getMessage()}, e);
    }
  }

  /** Loads every registered module. A module that fails to load is logged and left unloaded. */
  public synchronized void start() throws CompositeException {
    // A failing module is logged and the loop goes on; a module depending on it fails as well,
    // because loadModule lets the dependency's exception through.
    for (String name : new ArrayList<String>(modules.keySet())) {
      try {
        loadModule(name);
      } catch (DlmException e) {
        logger.log("Could not load module '" + name + "'", e);
      }
    }
    // Set even when some modules failed to load.
    stopped = false;
  }

  /** Unloads the loaded modules, last loaded first. */
  public synchronized void stop(long timeout) throws CompositeException, InterruptedException {
    List<String> names = new ArrayList<String>(loaders.keySet());
    Collections.reverse(names);
    for (String name : names) {
      try {
        unloadModule(name);
      } catch (DlmException e) {
        logger.log("Could not unload module '" + name + "'", e);
      }
    }
    stopped = true;
  }

  public synchronized void registerModule(File file) throws DlmException {
    if (!isModuleArchive(file))
      throw new DlmException(DlmResources.getBundleParams(), DlmResources.ERROR_CANNOT_LOAD_MODULE,
          new Object[] {file.getName(), "not a module archive"});
    try {
      ZipFile zip = new ZipFile(file);
      try {
        Properties props = new Properties();
        InputStream in = zip.getInputStream(zip.getEntry(DESCRIPTOR));
        try {
          props.load(in);
        } finally {
          in.close();
        }
        String name = props.getProperty("name");
        if (name == null)
          throw new IOException("module.properties names no module");
        File dir = new File(home, name);
        // The name must resolve to a direct child of home, so names such as "../x" or "a/b" are
        // refused.
        if (!home.getCanonicalFile().equals(dir.getCanonicalFile().getParentFile()))
          throw new IOException("module name outside the module directory: " + name);
        // Replacing a module first unloads it and deletes its old directory, before any new file
        // is written.
        if (modules.containsKey(name))
          unregisterModule(name);
        for (java.util.Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
          ZipEntry entry = e.nextElement();
          File target = new File(dir, entry.getName());
          // Appending the separator keeps a sibling such as "mod2" from passing the check for
          // "mod".
          if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
            throw new IOException("entry outside the module: " + entry.getName());
          if (entry.isDirectory()) {
            target.mkdirs();
          } else {
            // Parents are created because an archive need not list directory entries.
            target.getParentFile().mkdirs();
            copy(zip.getInputStream(entry), new FileOutputStream(target));
          }
        }
        props.setProperty("directory", dir.getPath());
        modules.put(name, props);
        // The module is not loaded at this point, so the entry point comes from the server's class
        // loader; loadModule later drops this cached instance.
        getModuleEntryPointInstance(name).register(name);
      } finally {
        zip.close();
      }
    } catch (IOException e) {
      throw new DlmException(DlmResources.getBundleParams(), DlmResources.ERROR_CANNOT_LOAD_MODULE,
          new Object[] {file.getName(), e.getMessage()}, e);
    }
  }

  public synchronized void unregisterModule(String name) throws DlmException {
    Properties props = getDescriptor(name);
    // Fetched before unloading, since unloadModule clears the cache; unregister then runs on the
    // same instance that was unloaded.
    DlmEntryPoint entryPoint = getModuleEntryPointInstance(name);
    if (isModuleLoaded(name))
      unloadModule(name);
    entryPoint.unregister(name);
    entryPoints.remove(name);
    modules.remove(name);
    // Deletes the tree recursively; for a built-in module with no files there, this does nothing.
    delete(new File(props.getProperty("directory")));
  }

  public synchronized void loadModule(String name) throws DlmException {
    // Returning early also keeps a dependency shared by several modules from being loaded twice.
    if (isModuleLoaded(name))
      return;
    Properties props = getDescriptor(name);
    ClassLoader parent = DefaultDlmManager.class.getClassLoader();
    List dependencies = getModuleDependencies(name);
    for (int i = 0; i < dependencies.size(); i++) {
      String dependency = (String) dependencies.get(i);
      loadModule(dependency);
      // Only the first dependency's loader becomes the parent; classes of later dependencies are
      // reachable only if that loader's chain holds them.
      if (i == 0)
        parent = loaders.get(dependency);
    }
    try {
      List<URL> urls = new ArrayList<URL>();
      // Only .jar files directly in lib join the class path, sorted by name. Without lib, the
      // loader has no URLs and finds classes through its parent alone.
      File[] jars = new File(props.getProperty("directory"), "lib").listFiles();
      if (jars != null) {
        java.util.Arrays.sort(jars);
        for (File jar : jars) {
          if (jar.getName().endsWith(".jar"))
            urls.add(jar.toURI().toURL());
        }
      }
      // Drops any instance created through the server's loader, for example by registerModule, so
      // the lookup after the put uses the new loader.
      entryPoints.remove(name);
      loaders.put(name, new URLClassLoader(urls.toArray(new URL[urls.size()]), parent));
      getModuleEntryPointInstance(name).load(name);
      if (logger.isDebug())
        logger.debug("Loaded module '" + name + "'");
    } catch (IOException e) {
      // Rolls back so a failed load leaves the module unloaded and a later load can retry.
      loaders.remove(name);
      throw new DlmException(DlmResources.getBundleParams(), DlmResources.ERROR_CANNOT_LOAD_MODULE,
          new Object[] {name, e.getMessage()}, e);
    } catch (DlmException e) {
      // Same rollback, also dropping the entry point made through the discarded loader.
      loaders.remove(name);
      entryPoints.remove(name);
      throw e;
    }
  }

  public synchronized void unloadModule(String name) throws DlmException {
    if (!isModuleLoaded(name))
      return;
    try {
      getModuleEntryPointInstance(name).unload(name);
    } finally {
      // The finally clears state and closes the loader even when the entry point's unload throws;
      // that exception still reaches the caller.
      entryPoints.remove(name);
      ClassLoader loader = loaders.remove(name);
      if (loader instanceof URLClassLoader) {
        try {
          ((URLClassLoader) loader).close();
        } catch (IOException e) {
          logger.log("Could not close the class loader of module '" + name + "'", e);
        }
      }
    }
  }

  public synchronized Set getModuleNames() {
    // A sorted copy, so callers cannot change the registry through it.
    return new TreeSet<String>(modules.keySet());
  }

  public synchronized boolean isModuleRegistered(String name) {
    return modules.containsKey(name);
  }

  public synchronized boolean isModuleLoaded(String name) {
    return loaders.containsKey(name);
  }

  public String getModuleDescription(String name) throws DlmException {
    return getDescriptor(name).getProperty("description", "");
  }

  public List getModuleDependencies(String name) throws DlmException {
    List<String> list = new ArrayList<String>();
    // Entries are trimmed and blanks skipped, so "a, ,b" gives [a, b]; a missing key gives an
    // empty list.
    for (String s : getDescriptor(name).getProperty("dependencies", "").split(",")) {
      if (s.trim().length() > 0)
        list.add(s.trim());
    }
    return list;
  }

  public String getModuleEntryPointClassName(String name) throws DlmException {
    return getDescriptor(name).getProperty("entryPoint");
  }

  /**
   * Creates the entry point through the module's class loader, or through the server's while the
   * module is not loaded yet, and keeps it until the module is unloaded.
   */
  public synchronized DlmEntryPoint getModuleEntryPointInstance(String name) throws DlmException {
    DlmEntryPoint entryPoint = entryPoints.get(name);
    if (entryPoint != null)
      return entryPoint;
    String className = getModuleEntryPointClassName(name);
    try {
      ClassLoader loader = loaders.get(name);
      if (loader == null)
        loader = DefaultDlmManager.class.getClassLoader();
      // The class is initialized and built with its no-argument constructor. A missing entryPoint
      // key, a missing class or a class of another type all end in the DlmException below.
      entryPoint = (DlmEntryPoint) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new DlmException(DlmResources.getBundleParams(), DlmResources.ERROR_CANNOT_LOAD_MODULE,
          new Object[] {name, "entry point " + className + ": " + e}, e);
    }
    entryPoints.put(name, entryPoint);
    return entryPoint;
  }

  public synchronized ClassLoader getModuleClassLoader(String name) throws DlmException {
    // Called only for its check, so an unregistered name gets that error before the not-loaded
    // one.
    getDescriptor(name);
    ClassLoader loader = loaders.get(name);
    if (loader == null)
      throw new DlmException(DlmResources.getBundleParams(), DlmResources.ERROR_CANNOT_LOAD_MODULE,
          new Object[] {name, "module is not loaded"});
    return loader;
  }

  public File getModuleDirectory(String name) throws DlmException {
    return new File(getDescriptor(name).getProperty("directory"));
  }

  /** The module's configuration elements: its config.* settings as "key=value", by key. */
  public List getModuleConfigurationElements(String name) throws DlmException {
    Properties props = getDescriptor(name);
    List<String> list = new ArrayList<String>();
    // Keys are sorted and the prefix is removed: config.port=80 yields "port=80".
    for (String key : new TreeSet<String>(props.stringPropertyNames())) {
      if (key.startsWith("config."))
        list.add(key.substring("config.".length()) + "=" + props.getProperty(key));
    }
    return list;
  }

  public void exportModuleArchive(String name, File archiveFile) throws DlmException {
    File dir = getModuleDirectory(name);
    try {
      ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archiveFile));
      try {
        // An empty prefix keeps entries relative to the module directory, so module.properties
        // sits at the archive root as registerModule expects.
        zip(out, dir, "");
      } finally {
        out.close();
      }
    } catch (IOException e) {
      throw new DlmException(DlmResources.getBundleParams(), DlmResources.ERROR_INTERNAL,
          new Object[] {e.getMessage()}, e);
    }
  }

  public boolean isModuleArchive(File moduleFile) {
    try {
      ZipFile zip = new ZipFile(moduleFile);
      try {
        // Unreadable or non-zip files count as no archive.
        return zip.getEntry(DESCRIPTOR) != null;
      } finally {
        zip.close();
      }
    } catch (IOException e) {
      return false;
    }
  }

  private synchronized Properties getDescriptor(String name) throws DlmException {
    Properties props = modules.get(name);
    if (props == null)
      throw new DlmException(DlmResources.getBundleParams(), DlmResources.ERROR_CANNOT_LOAD_MODULE,
          new Object[] {name, "module is not registered"});
    return props;
  }

  private static Properties readDescriptor(File file) throws DlmException {
    Properties props = new Properties();
    try {
      InputStream in = new FileInputStream(file);
      try {
        props.load(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new DlmException(DlmResources.getBundleParams(), DlmResources.ERROR_INTERNAL,
          new Object[] {e.getMessage()}, e);
    }
    return props;
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      byte[] buf = new byte[8192];
      // Stops when read returns 0 or -1; both streams are closed either way.
      for (int n; (n = in.read(buf)) > 0;)
        out.write(buf, 0, n);
    } finally {
      in.close();
      out.close();
    }
  }

  private static void zip(ZipOutputStream out, File dir, String prefix) throws IOException {
    File[] files = dir.listFiles();
    if (files == null)
      return;
    for (File f : files) {
      if (f.isDirectory()) {
        // Directories get explicit entries ending in "/" before their contents.
        out.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
        out.closeEntry();
        zip(out, f, prefix + f.getName() + "/");
      } else {
        out.putNextEntry(new ZipEntry(prefix + f.getName()));
        InputStream in = new FileInputStream(f);
        try {
          byte[] buf = new byte[8192];
          for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        } finally {
          in.close();
        }
        out.closeEntry();
      }
    }
  }

  private static void delete(File f) {
    File[] files = f.listFiles();
    if (files != null) {
      for (File c : files)
        delete(c);
    }
    // Children are deleted first because File.delete fails on a non-empty directory; failures are
    // ignored.
    f.delete();
  }
}
