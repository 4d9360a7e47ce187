package com.telrator.test;

import com.telrator.cdms.datasource.AbstractDataSource;
import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceConstants;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.DefaultDataSourceManager;
import com.telrator.cdms.datasource.SelectionState;
import com.telrator.common.TempFileUtil;
import com.telrator.common.config.NewConfig;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.config.NewServerConfig;
import com.telrator.server.module.ModuleManager;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.server.namespace.CacheDataSourceLoader;
import com.telrator.server.namespace.NamespaceLoader;
import com.telrator.server.namespace.SystemTablesLoader;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.WsService;
import com.telrator.server.repository.internal.RepositoryConnectionImpl;
import com.telrator.server.repository.internal.RepositoryImpl;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.services.CompositeServer;
import com.telrator.server.session.SessionManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The start's own steps, taken up to the licence check and on behind it, for the job tests: the
 * services CompositeServer registers, the settings of a conf folder of the
 * test's own (its own repository database and free ports), the modules moved to level 4, then the
 * namespace steps that need no licence. Data sources are built as the factory builds them after
 * validateLicense. One server a JVM: the test classes each run in their own JVM.
 */
public final class ServerHarness {

  private static ServerHarness instance;

  public final ModuleManager moduleManager;
  public final String database;
  public final File confDir;
  public final int httpPort;
  public final int jdbcPort;
  /** Namespace steps that failed, with their errors: printed, so a test can tell what is missing. */
  public final List<String> failedSteps = new ArrayList<String>();
  /** Set, the repository database outlives this JVM, for a restart on it. */
  public static volatile boolean keepDatabase;

  /** Starts the server for this JVM with repository database {@code database} (dropped first), or returns the one started. */
  public static synchronized ServerHarness start(String database) throws Exception {
    if (instance == null) {
      instance = new ServerHarness(database, new String[0], null);
    }
    return instance;
  }

  /**
   * Starts the server for this JVM on repository database {@code database} and conf folder
   * {@code confDir} (its encryption key) as a run before left them (keepDatabase): a restart.
   */
  public static synchronized ServerHarness restart(String database, File confDir) throws Exception {
    if (instance == null) {
      instance = new ServerHarness(database, new String[0], confDir);
    }
    return instance;
  }

  /** As start, with extra lines for server_values.properties ("/path = value"). */
  public static synchronized ServerHarness start(String database, String... settings) throws Exception {
    if (instance == null) {
      instance = new ServerHarness(database, settings, null);
    }
    return instance;
  }

  private ServerHarness(String database, String[] settings, File restartConf) throws Exception {
    instance = this;
    this.database = database;
    boolean restart = restartConf != null;
    if (!restart) {
      execute(null, "drop database if exists " + database);
    }
    confDir = restart ? restartConf : Files.createTempDirectory("conf-" + database).toFile();
    httpPort = freePort();
    jdbcPort = freePort();
    File values = new File(confDir, NewConfig.VALUES_FILE);
    values.getParentFile().mkdirs();
    try (FileWriter w = new FileWriter(values)) {
      w.write("/server/config/database/databaseHost = 127.0.0.1\n");
      w.write("/server/config/database/databaseName = " + database + "\n");
      w.write("/server/config/database/databaseCatalog = " + database + "\n");
      w.write("/server/webservices/communications/http/port = " + httpPort + "\n");
      w.write("/server/jdbc/communications/port = " + jdbcPort + "\n");
      for (String s : settings) {
        w.write(s + "\n");
      }
    }
    // what ServerMain and CompositeServer.startServer do before the modules start
    String xpathProperty = "javax.xml.xpath.XPathFactory:" + javax.xml.xpath.XPathConstants.DOM_OBJECT_MODEL;
    System.setProperty(xpathProperty, "net.sf.saxon.xpath.XPathFactoryImpl");
    System.setProperty("conf.install.dir", confDir.getAbsolutePath());
    System.setProperty("apps.install.dir", new File("").getAbsolutePath());
    invoke(CompositeServer.class, null, "registerIndependentServices");
    moduleManager = new ModuleManager();
    field(CompositeServer.class, "moduleManager").set(null, moduleManager);
    NewConfig.init(new NewServerConfig(moduleManager), true, confDir.getAbsolutePath(), new File("").getAbsolutePath());
    invoke(CompositeServer.class, null, "registerDependentServices");
    moduleManager.initialize();
    moduleManager.moveToLevel(4, true);
    if (!restart) {
      loadNamespace(); // a restart finds the namespace loaded: level 5 is skipped
    }
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try { if (!keepDatabase) execute(null, "drop database if exists " + database); } catch (Exception ignore) {}
    }));
  }

  /**
   * NamespaceLoader.loadNamespace's steps. Those that create a data source (the repository, system,
   * admin, util and cache data sources) check the licence in the data-source factory: they are taken
   * here as they go on behind that check. A step that fails is recorded and the next runs.
   */
  private void loadNamespace() throws Exception {
    TransactionContext t = transaction();
    for (String step : new String[] {"createBaseNamespace", "createSecurityNamespace", "createPolicyNamespace",
        "createSystemPolicyNamespace", "createCachePolicyNamespace", "createUsersNamespace"}) {
      step(t, NamespaceLoader.class, step);
    }
    step(t, ServerHarness.class, "createRepositoryDataSource");
    step(t, ServerHarness.class, "createSystemDataSource");
    step(t, NamespaceLoader.class, "createTestDataSourceTrigger");
    step(t, ServerHarness.class, "createSystemDataService");
    step(t, ServerHarness.class, "createAdminDataService");
    step(t, ServerHarness.class, "createUtilDataService");
    step(t, NamespaceLoader.class, "createLibNamespace");
    step(t, ServerHarness.class, "createCacheDataSource");
    step(t, "com.telrator.server.api.BuiltInResourceLoader", "loadAllResources");
    step(t, "com.telrator.server.namespace.SystemTablesLoader", "createColumnLineageLinks");
    step(t, NamespaceLoader.class, "loadCustomFunctions");
    t.commit();
    if (!failedSteps.isEmpty()) {
      System.err.println("ServerHarness: namespace steps that failed: " + failedSteps);
    }
  }

  /** Introspects a data source of the namespace under {@code path} with the given (name, value) pairs, and commits it. */
  private static Container namespaceDataSource(TransactionContext t, Path path, Object... props) throws Exception {
    RepositoryConnection repoConn = t.getWritableRepositoryConnection();
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("name", path.getName());
    for (int i = 0; i < props.length; i += 2) {
      map.put((String) props[i], props[i + 1]);
    }
    instance.introspectDataSource(t, (Container) repoConn.getResource(path.getParentPath(), (short) 1), map).commit();
    return (Container) repoConn.getResource(path, (short) 8);
  }

  private static void grantRead(TransactionContext t, Object resource) throws Exception {
    invoke(NamespaceLoader.class, null, "setReadOrSelectPrivilegesRecursive", t.getWritableRepositoryConnection(),
        resource, new int[] {2, 3, -1976});
  }

  /** As NamespaceLoader.createRepositoryDataSource: the repository's catalog selected full, the rest none. */
  static void createRepositoryDataSource(TransactionContext t) throws Exception {
    RepositoryManager rm = RepositoryManager.Provider.getInstance();
    String catalog = (String) rm.getProperty(RepositoryManager.PROP_DATABASE_CATALOG_NAME);
    Path path = NamespaceConstants.PATH_REPOSITORY_DATASOURCE;
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("name", path.getName());
    map.put("type", rm.getProperty(RepositoryManager.PROP_COMPOSITE_DRIVER_TYPE));
    map.put("driverName", rm.getProperty(RepositoryManager.PROP_COMPOSITE_DRIVER_NAME));
    map.put("streamingResults", Boolean.FALSE);
    map.put("catalogPatterns", catalog);
    Container folder = (Container) t.getWritableRepositoryConnection().getResource(path.getParentPath(), (short) 1);
    DataSource ds = instance.introspectDataSource(t, folder, map);
    List<SelectionState> states = new ArrayList<SelectionState>();
    states.add(new SelectionState(ds.getMetadata(), DataSourceConstants.SELECTION_PARTIAL_INTEGER.intValue()));
    for (Object child : (Object[]) invoke(NamespaceLoader.class, null, "introspectChildren", ds, ds.getMetadata())) {
      Metadata md = (Metadata) child;
      states.add(new SelectionState(md, (catalog.equalsIgnoreCase(md.getName())
          ? DataSourceConstants.SELECTION_FULL_INTEGER : DataSourceConstants.SELECTION_NONE_INTEGER).intValue()));
    }
    ds.commit(states);
    grantRead(t, t.getWritableRepositoryConnection().getResource(path, (short) 8));
  }

  static void createSystemDataSource(TransactionContext t) throws Exception {
    grantRead(t, namespaceDataSource(t, NamespaceConstants.PATH_SYSTEM_DATASOURCE, "type", "System", "driverName", "System"));
  }

  static void createSystemDataService(TransactionContext t) throws Exception {
    Container ds = namespaceDataSource(t, NamespaceConstants.PATH_SYSTEM_DATASERVICE, "type", "VirtualRelational");
    SystemTablesLoader.loadSystemTables(ds);
    grantRead(t, ds);
  }

  static void createAdminDataService(TransactionContext t) throws Exception {
    wsdlDataService(t, NamespaceConstants.PATH_ADMIN_DATASERVICE, "archive", "execute", "resource", "server", "user");
  }

  static void createUtilDataService(TransactionContext t) throws Exception {
    wsdlDataService(t, NamespaceConstants.PATH_UTIL_DATASERVICE, "security", "session", "common");
  }

  private static void wsdlDataService(TransactionContext t, Path path, String... services) throws Exception {
    Container ds = namespaceDataSource(t, path, "type", "VirtualWsdl", "namespaceURIType", "static",
        "namespaceURIStaticText", "http://www.telrator.com/services/system/" + path.getName());
    for (String service : services) {
      WsService wsdlService = (WsService) ds.createMetadata(service, (short) 1, (short) -301);
      wsdlService.createMetadata("operations", (short) 1, (short) -304);
      WsPort wsPort = wsdlService.createPort(service + "Port");
      wsPort.setAuthMethods(97);
    }
    grantRead(t, ds);
  }

  static void createCacheDataSource(TransactionContext t) throws Exception {
    TempFileUtil.clearTempDirectory("cache");
    TempFileUtil.createTempDir("cache");
    Container ds = namespaceDataSource(t, NamespaceConstants.PATH_CACHE_DATASOURCE, "type", "FileCache",
        "driverName", "File-Cache", "storageDirectory", NewConfig.getString("/server/config/files/tempDirectory") + "/cache");
    ds.setAttribute("cacheStatusTable", new Path(NamespaceConstants.PATH_CACHE_DATASOURCE, "csstatus").toString());
    ds.setAttribute("cacheTrackingTable", new Path(NamespaceConstants.PATH_CACHE_DATASOURCE, "cstracking").toString());
    ds.setAttribute("selectionState", DataSourceConstants.SELECTION_FULL_INTEGER);
    ds.setAttribute("autoAddChildren", Boolean.TRUE);
    AuthorizationManager authz = AuthorizationManager.Provider.getInstance();
    authz.setExplicitPrivilege(t.getWritableRepositoryConnection(), ds.getId(), new int[] {2, 3, -1976}, 1);
    CacheDataSourceLoader.loadCacheTables(t, ds, true);
  }

  private void step(TransactionContext t, Object owner, String name) {
    try {
      Class<?> cls = owner instanceof Class ? (Class<?>) owner : Class.forName((String) owner);
      Method m = findMethod(cls, name, TransactionContext.class, boolean.class);
      if (m != null) {
        m.invoke(null, t, false);
      } else {
        findMethod(cls, name, TransactionContext.class).invoke(null, t);
      }
    } catch (Throwable e) {
      Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
      failedSteps.add(name + ": " + cause);
    }
  }

  /**
   * A transaction of the system session whose writable connection commits below level 8, as the
   * start's own do; the thread acts as admin (-1973), as the modules' level moves do.
   */
  public TransactionContext transaction() {
    IdentityService.Provider.getInstance().beginContext(-1973);
    SessionManager sessions = SessionManager.Provider.getInstance();
    TransactionContext t = TransactionManager.createTransaction(sessions.getSystemSession(), TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
    t.getWritableRepositoryConnection().setBypassClusterCheck(true);
    cacheDataSources(t.getRepositoryConnection());
    return t;
  }

  /** Every stored data source loaded behind the licence check and cached on {@code repoConn}, as getDataSource caches it. */
  public void cacheDataSources(RepositoryConnection repoConn) {
    DataSourceManager manager = DataSourceManager.Provider.getInstance();
    for (Object md : manager.getAllDataSources(repoConn)) {
      int id = ((com.telrator.server.repository.Metadata) md).getId();
      if (!(repoConn instanceof RepositoryConnectionImpl) || ((RepositoryConnectionImpl) repoConn).getCachedDataSource(id) == null) {
        try {
          loadDataSource(repoConn, id);
        } catch (Exception e) {
          System.err.println("ServerHarness: data source " + id + " not loaded: " + e);
        }
      }
    }
  }

  /**
   * Jetty as CompositeServer.startServer builds and starts it before the modules start: its web
   * applications and its HTTP connector on httpPort. Call it before the level whose modules publish
   * on it (the web services of level 8).
   */
  public void startJetty() throws Exception {
    String apps = new File("").getAbsolutePath();
    field(CompositeServer.class, "server").set(null, new org.mortbay.jetty.Server());
    invoke(CompositeServer.class, null, "loadBaseWebAppConfigFile", apps, confDir.getAbsolutePath());
    invoke(CompositeServer.class, null, "addWebApplications", apps, confDir.getAbsolutePath());
    invoke(CompositeServer.class, null, "addHttpConnector");
    CompositeServer.getServer().start();
  }

  /**
   * From here on every repository connection that the server opens itself gets the stored data
   * sources as cacheDataSources gives them, for the jobs that open their own transactions
   * (triggers, cache loading, introspection tasks, JDBC channel sessions).
   */
  @SuppressWarnings({"serial", "unchecked"})
  public void cacheDataSourcesOnEveryConnection() throws Exception {
    Object repository = RepositoryManager.Provider.getInstance().getRepository();
    Field connections = field(RepositoryImpl.class, "connections");
    ThreadLocal<Boolean> loading = new ThreadLocal<Boolean>();
    ConcurrentHashMap<RepositoryConnection, Integer> map = new ConcurrentHashMap<RepositoryConnection, Integer>() {
      @Override
      public Integer put(RepositoryConnection conn, Integer value) {
        Integer old = super.put(conn, value);
        if (loading.get() == null) {
          loading.set(Boolean.TRUE);
          try {
            cacheDataSources(conn);
          } finally {
            loading.remove();
          }
        }
        return old;
      }
    };
    map.putAll((Map<RepositoryConnection, Integer>) connections.get(repository));
    connections.set(repository, map);
  }

  /** Moves the modules on (level 5 is skipped: the namespace roots exist). */
  public void moveToLevel(int level) {
    moduleManager.moveToLevel(level, true);
  }

  /**
   * DataSourceManager.introspectDataSource behind the licence check: the data source as
   * DataSourceFactory.createDataSource builds it after validateLicense, its resources added, cached on
   * the connection as getDataSource caches it. Commit it with {@code ds.commit()}.
   */
  public DataSource introspectDataSource(TransactionContext t, Container parent, Map<String, Object> props) throws Exception {
    DataSource ds = createDataSource(t, parent, props);
    if (ds.getMetadata().getPath().equals(NamespaceConstants.PATH_REPOSITORY_DATASOURCE)) {
      ((AbstractDataSource) ds).setSystemDataSource(true);
    }
    invoke(AbstractDataSource.class, ds, "addResources");
    invoke(AbstractDataSource.class, ds, "initIntrospectEvent");
    return ds;
  }

  /** DataSourceFactory.createDataSource after its validateLicense, the result cached on the connection. */
  @SuppressWarnings("unchecked")
  public DataSource createDataSource(TransactionContext t, Container parent, Map<String, Object> props) throws Exception {
    RepositoryConnection repoConn = t.getWritableRepositoryConnection();
    DataSourceManager manager = DataSourceManager.Provider.getInstance();
    Object adapter = invoke(DefaultDataSourceManager.class, manager, "getAdapterFromMap", props);
    props = (Map<String, Object>) invoke(Class.forName("com.telrator.cdms.datasource.util.CryptoUtil"), null, "encryptMapPwd", props);
    DataSource ds = (DataSource) invoke(DefaultDataSourceManager.class, manager, "convertMap2Ds", props, adapter);
    ds.setRepositoryConnection(repoConn);
    Container dsContainer = (Container) parent.createMetadata((String) props.get("name"), (short) 8, ds.getMetadataSubType());
    for (Map.Entry<String, Object> e : props.entrySet()) {
      dsContainer.setAttribute(e.getKey(), e.getValue());
    }
    if (dsContainer instanceof CompositeWebService) {
      CompositeWebService.initialBindingModel((CompositeWebService) dsContainer);
    }
    ds.setId(dsContainer.getId());
    ds.setMetadata(dsContainer);
    cache(repoConn, ds);
    return ds;
  }

  /**
   * DataSourceFactory.getDataSourceInternal behind its validateLicense: the stored data source read
   * back from the repository, cached on the connection as getDataSource caches it.
   */
  @SuppressWarnings("unchecked")
  public DataSource loadDataSource(RepositoryConnection repoConn, int id) throws Exception {
    DataSourceManager manager = DataSourceManager.Provider.getInstance();
    Container dsContainer = (Container) repoConn.getResource(id);
    Map<String, Object> dsMap = dsContainer.getAttributes();
    ((DefaultDataSourceManager) manager).fixDataSourceProperties(dsMap);
    Object adapter = invoke(DefaultDataSourceManager.class, manager, "getAdapterFromMap", dsMap);
    DataSource ds = (DataSource) invoke(DefaultDataSourceManager.class, manager, "convertMap2Ds", dsMap, adapter);
    ds.setRepositoryConnection(repoConn);
    ds.setMetadata(dsContainer);
    ds.setId(dsContainer.getId());
    cache(repoConn, ds);
    return ds;
  }

  private static void cache(RepositoryConnection repoConn, DataSource ds) {
    if (repoConn instanceof RepositoryConnectionImpl) {
      ((RepositoryConnectionImpl) repoConn).cacheDataSource(ds);
    }
  }

  /** Runs {@code sql} as ExecuteApi.executeSql does after its licence check: the rows, values comma-separated, each ended by ';'. */
  public String query(String sql) {
    TransactionContext t = transaction();
    StringBuilder sb = new StringBuilder();
    for (com.telrator.data.Value[] row : com.telrator.server.api.core.ExecuteApi.executeSql(null, t, null, sql, null, null,
        false, true, true, null, null).getData().getRows()) {
      for (int i = 0; i < row.length; i++) {
        sb.append(i > 0 ? "," : "").append(row[i]);
      }
      sb.append(';');
    }
    t.commit();
    return sb.toString();
  }

  /** The properties of a data source {@code name} of the "MySQL 5.0" adapter over database {@code db} of the local MariaDB. */
  public static Map<String, Object> mariaDbProperties(String name, String db) {
    Map<String, Object> props = new HashMap<String, Object>();
    props.put("name", name);
    props.put("type", "MySql");
    props.put("driverName", "MySQL 5.0");
    props.put("urlIP", "127.0.0.1");
    props.put("urlPort", 3306);
    props.put("urlDatabaseName", db);
    props.put("login", "root");
    props.put("password", "");
    props.put("catalogPatterns", db);
    return props;
  }

  /** Runs SQL on the local MariaDB, in {@code db} (null: none). */
  public static void execute(String db, String... sql) throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + (db == null ? "" : db), "root", "");
         Statement s = c.createStatement()) {
      for (String q : sql) {
        s.execute(q);
      }
    }
  }

  /**
   * Runs {@code main} in a JVM of its own, with this JVM's class path and options (one server a JVM:
   * a second repository needs a second JVM), and returns what it printed; fails if it exits with an error.
   */
  public static String runJvm(Class<?> main, String... args) throws Exception {
    return output(main, startJvm(main, args));
  }

  /**
   * As runJvm, in a working directory of its own: a temp folder linking the checkout's apps folder,
   * where the server writes its soa folder and Felix its cache.
   */
  public static String runJvmInOwnFolder(Class<?> main) throws Exception {
    return runJvmInFolder(main, ownFolder());
  }

  /** A new temp folder linking the checkout's apps, for runJvmInFolder. */
  public static File ownFolder() throws Exception {
    File dir = Files.createTempDirectory("apps").toFile();
    Files.createSymbolicLink(new File(dir, "apps").toPath(), new File("apps").getAbsoluteFile().toPath());
    return dir;
  }

  /** As runJvm, in the working directory {@code dir} (one of ownFolder; again in it: a restart). */
  public static String runJvmInFolder(Class<?> main, File dir, String... args) throws Exception {
    return output(main, jvm(main, args).directory(dir).start());
  }

  /** Starts {@code main} in a JVM of its own as runJvm does, its output and errors on the process's input stream. */
  public static Process startJvm(Class<?> main, String... args) throws Exception {
    return jvm(main, args).start();
  }

  private static ProcessBuilder jvm(Class<?> main, String... args) {
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.addAll(java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments());
    cmd.addAll(java.util.Arrays.asList("-cp", System.getProperty("java.class.path"), main.getName()));
    cmd.addAll(java.util.Arrays.asList(args));
    return new ProcessBuilder(cmd).redirectErrorStream(true);
  }

  private static String output(Class<?> main, Process p) throws Exception {
    String out = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0) {
      throw new IllegalStateException(main.getName() + " failed:\n" + out);
    }
    return out;
  }

  public static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** Calls a (private) method of {@code cls} by name, the argument count choosing among overloads. */
  public static Object invoke(Class<?> cls, Object target, String name, Object... args) throws Exception {
    for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          try {
            return m.invoke(target, args);
          } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof Exception) {
              throw (Exception) e.getCause();
            }
            throw e;
          }
        }
      }
    }
    throw new NoSuchMethodException(cls.getName() + "." + name);
  }

  public static Field field(Class<?> cls, String name) throws Exception {
    Field f = cls.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  private static Method findMethod(Class<?> cls, String name, Class<?>... types) {
    try {
      Method m = cls.getDeclaredMethod(name, types);
      m.setAccessible(true);
      return m;
    } catch (NoSuchMethodException e) {
      return null;
    }
  }
}
