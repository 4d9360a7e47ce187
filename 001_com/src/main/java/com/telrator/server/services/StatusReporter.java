/*
 * Builds a multi-section text report of server state and writes it as one entry to a separate
 * status logger. The constructor stores itself in a static field so the static logStatus can reach
 * it. When the configured period in minutes is positive, it schedules DumpTask on a daemon Timer.
 * A config listener starts, cancels or replaces that task when the period changes. getStatus calls
 * the section builders in a fixed order. The system-table and data-source sections each open their
 * own admin session and explicit-commit transaction, and release them in finally blocks.
 */
package com.telrator.server.services;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.DataSourceTransactionManager;
import com.telrator.cdms.datasource.PhysicalConnectionPoolManager;
import com.telrator.cdms.datasource.PhysicalConnectionPooledDataSource;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.memory.MemoryManager;
import com.telrator.common.memory.MemoryResourceInfo;
import com.telrator.common.pool.PoolableFactory;
import com.telrator.common.pool.jdbc.GenericJdbcConnectionFactory;
import com.telrator.common.services.security.IdentityService;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.cluster.ClusterManager;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.license.CswLicense;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.request.HookManager;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.services.system.SystemConsoleData;
import com.telrator.server.services.system.SystemInfo;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Dump server state and other important information for debugging.
 */
public class StatusReporter {

  /**
   * logger receives errors and the uninitialised warning, while statusLogger, whose name is the
   * class name prefixed with "status.", receives only the finished report, so the two can be
   * routed apart.
   */
  static Logger        logger             = Logger.getLogger(StatusReporter.class);
  static Logger        statusLogger       = Logger.getLogger("status." + StatusReporter.class.getName());

  /**
   * Set by the most recent constructor call; while it is null, logStatus logs a warning and
   * returns without building anything.
   */
  static StatusReporter instance;

  ModuleManager        moduleMgr;

  /**
   * A daemon timer does not keep the JVM alive, and its single thread runs every DumpTask this
   * instance schedules.
   */
  final Timer          timer              = new Timer("Status Reporter", true); // daemon

  /**
   * Stays null when the period is 0 at startup; after a change to 0 it keeps pointing at the
   * cancelled task.
   */
  DumpTask             dumpTask;

  public StatusReporter(ModuleManager moduleMgr) {
    this.moduleMgr = moduleMgr;
    instance = this;

    // The period is in minutes and converted to milliseconds in int arithmetic, e.g. 5 becomes
    // 300000; the first report runs at once because the delay is 0.
    int period = NewConfig.getInteger("/server/config/debug/serverStatusLoggingPeriod");
    if(period > 0) {
      dumpTask = new DumpTask();
      timer.schedule(dumpTask, 0, period * 60 * 1000);
    }

    // Registered even when reporting starts disabled, so that a later change away from 0 can start
    // it.
    NewConfig.addPropertyChangeListener(new MyPropertyChangeListener());
  }

  class MyPropertyChangeListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      String propName = evt.getPropertyName();
      Object oldValue = evt.getOldValue();
      Object newValue = evt.getNewValue();

      // The casts assume this property always carries Integer old and new values.
      if(propName.equals("/server/config/debug/serverStatusLoggingPeriod")) {

        int oldValueInt = (Integer)oldValue;
        int newValueInt = (Integer)newValue;

        if (oldValueInt != newValueInt) {
          // Coming from 0 there is either no task or only a cancelled one, so a fresh task is
          // scheduled without cancelling anything.
          if (oldValueInt == 0) {
            dumpTask = new DumpTask();
            timer.schedule(dumpTask, 0, newValueInt * 60 * 1000);
          } else if (newValueInt == 0){
            dumpTask.cancel();
          } else {
            // A TimerTask cannot be scheduled again once cancelled, so a period change cancels the
            // old task and schedules a new one with the new interval.
            dumpTask.cancel();
            dumpTask = new DumpTask();
            timer.schedule(dumpTask, 0, newValueInt * 60 * 1000);
          }
        }
      }
    }
  }
  
  
 /**
  * The catch stops an exception from escaping run, because an escaped exception would end the
  * shared Timer thread and every later run.
  */
 class DumpTask extends TimerTask {
    @Override
    public void run() {
      try {
        // Passing false selects the cheaper memory measurement in getMemoryDump.
        StatusReporter.logStatus(false); // don't do the aggressive memory dump
      } catch(Throwable t) {
        logger.log(t);
      }
    }
  }

  /**
   * Also callable on demand, for example with aggressively true; any failure while building the
   * report is logged instead of thrown.
   */
  public static void logStatus(boolean aggressively) {
    try {
      if(instance == null) {
        logger.log("Cannot log status. The StatusReporter class has not been intialized.");
        return;
      }
      statusLogger.info(instance.getStatus(aggressively));
    } catch(Throwable t) {
      logger.log(t);
    }
  }

  /**
   * If any section throws, the whole report is abandoned and logStatus logs only the exception.
   */
  private String getStatus(boolean aggressively) throws Exception {
    StringBuilder buf = new StringBuilder(10000);

    buf.append("\n===============================================================\n");

    appendHeader(buf, "Server Stats");
    buf.append(getServerStats());
    buf.append("\n");

    appendHeader(buf, "License Info");
    buf.append(getLicenseInfo());
    buf.append("\n");

    appendHeader(buf, "Sessions");
    // Lists only active sessions, ordered by idle duration.
    buf.append(getSystemTable("select * from /services/databases/system/sys_sessions where status = 'ACTIVE' order by idle_duration"));
    buf.append("\n");

    appendHeader(buf, "Requests");
    // Leaves out finished requests and the top-time and top-memory rows, which appear in a
    // separate section near the end.
    buf.append(getSystemTable("select * from /services/databases/system/sys_requests where status NOT IN ('SUCCESS', 'FAILED', 'TOP_TIME', 'TOP_MEMORY') order by start_time"));
    buf.append("\n");

    appendHeader(buf, determineClusterTitle());
    buf.append(getSystemTable("select * from /services/databases/system/sys_cluster"));
    buf.append("\n");

    appendHeader(buf, "Caches");
    buf.append(getSystemTable("select * from /services/databases/system/sys_caches where status IN ('REFRESHING')"));
    buf.append("\n");

    appendHeader(buf, "Datasource Info");
    buf.append(getDataSourceInfo());
    buf.append("\n");

    appendHeader(buf, "Memory Dump");
    buf.append(getMemoryDump(aggressively));
    buf.append("\n");

    appendHeader(buf, "Repository Tables");
    buf.append(getRepositoryTableSizes());

    buf.append("\n");
    appendHeader(buf, "Thread Dump");
    buf.append(getThreadDump());

    buf.append("\n");
    appendHeader(buf, "Top Requests");
    buf.append(getSystemTable("select * from /services/databases/system/sys_requests where status IN ('TOP_TIME', 'TOP_MEMORY') order by start_time"));
    buf.append("\n");

    // This section is added only when a non-null string comes back.
    String memoryResourceRequestInfo = MemoryResourceInfo.getAllMemoryResourceRequests(true);
    if (memoryResourceRequestInfo!= null){
      appendHeader(buf, "Memory Resource Requests");
      buf.append(memoryResourceRequestInfo);
      buf.append("\n");
    }
    
    // Hooks are listed only while hooks are enabled in config.
    if(NewConfig.getBoolean("/server/config/hooks/enableHooks")){
      appendHeader(buf, "Enabled Hooks");
      buf.append(getHooksInfo());
      buf.append("\n");
    }

    return buf.toString();
  }

  /**
   * The heartbeat interval is added to the title only when this node has a cluster definition,
   * e.g. "Cluster [heartbeat = 10 seconds]"; otherwise the title is just "Cluster".
   */
  private static String determineClusterTitle() {
    boolean inClusterMode = false;
    ClusterManager clusterManager = RepositoryManager.Provider.getInstance().getModuleManager().getClusterManager();
    if (clusterManager != null) {
      ServerNode serverNode = clusterManager.getServerNode();
      if(serverNode != null){
        inClusterMode = serverNode.getClusterDefinition() != null;
      }
    }

    return inClusterMode ? "Cluster [heartbeat = " + NewConfig.getInteger("/server/config/cluster/heartbeatInterval") + " seconds]" : "Cluster";
  }

  /**
   * Draws a box sized to the title: "Caches" (6 chars) gets two rules of 10 dashes around "|
   * Caches |", which is also 10 chars.
   */
  private void appendHeader(StringBuilder buf, String title) {
    for(int i = 0; i < title.length(); i++)
      buf.append("-");
    buf.append("----\n");

    buf.append("| " + title + " |\n");

    for(int i = 0; i < title.length(); i++)
      buf.append("-");
    buf.append("----\n");
  }

  /**
   * Echoes the query, then writes one line per row with columns joined by " | ".
   */
  private String getSystemTable(String query) throws Exception {
    StringBuilder buf = new StringBuilder(10000);

    Session session = null;
    TransactionContext tcontext = null;
    TableCursor tc = null;
    SqlRequest req = null;

    buf.append(query + "\n-----------\n");
    try {
      SessionManager sessionMgr = SessionManager.Provider.getInstance();
      session = sessionMgr.createAdminSession();

      // The security context is set from the admin session before the transaction and request are
      // created.
      IdentityService.Provider.getInstance().setContext(new ServerSecurityContext(session));
      tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
      RequestManager reqMgr = RequestManager.Provider.getInstance();

      req = reqMgr.createSqlRequest(null, tcontext, query);

      req.execute();
      tc = req.getResultCursor();

      // The same value array is refilled by each next call, so each row must be appended before
      // the cursor advances.
      Value[] row = tc.createValueArray();

      while(tc.next(row)) {
        for(int i = 0; i < row.length; i++) {
          if(i > 0)
            buf.append(" | ");
          // The character class also matches '|', so pipes inside values become spaces along with
          // line breaks, and only the column separators contain pipes.
          buf.append(row[i].toString().replaceAll("[\n|\r]", " "));
        }
        buf.append("\n");
      }
    } finally {
      if(tc != null)
        tc.close();

      if(req != null)
        req.close(Request.REQUEST_STATUS_SUCCESS);

      if(tcontext != null)
        tcontext.commit();

      if(session != null) {
        session.close(Session.REASON_DISCONNECTED);
      }
    }

    return buf.toString();
  }

  private String getDataSourceInfo() throws Exception{
    Session session = null;
    TransactionContext tcontext = null;
    try {
      SessionManager sessionMgr = SessionManager.Provider.getInstance();
      session = sessionMgr.createAdminSession();

      IdentityService.Provider.getInstance().setContext(new ServerSecurityContext(session));
      tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
      DataSourceManager dataSourceMgr = DataSourceManager.Provider.getInstance();
      // The data sources are read through the repository connection of the transaction opened just
      // above.
      List<DataSource> datasources = dataSourceMgr.getAllPhysicalDataSources(tcontext.getRepositoryConnection());

      StringBuilder buf = new StringBuilder(10000);
      PhysicalConnectionPoolManager pMgr = PhysicalConnectionPoolManager.getInstance();
      for(DataSource ds : datasources) {
        // Pool details are printed only for pooled data sources whose pool already exists; the
        // pool's toString gives the summary.
        if( (ds instanceof PhysicalConnectionPooledDataSource) && pMgr.poolExists(ds)) {
          buf.append(pMgr.getPool(ds, null).toString());
          
          PoolableFactory pf = pMgr.getPool(ds, null).getPoolableFactory();
          // Product and driver details are added only when the pool's factory is the generic JDBC
          // one.
          if(pf !=null && pf instanceof GenericJdbcConnectionFactory) {
            GenericJdbcConnectionFactory jcf = (GenericJdbcConnectionFactory)pf;
            buf.append("   JDBC Datasource : " + jcf.getDataSourceProductName() + " " + jcf.getDataSourceVersion() + "\n");
            buf.append("   JDBC Driver : " + jcf.getDriverName() + " " + jcf.getDriverVersion() + "\n");
          }
        }
        // Look for open transactions on the data source.
        String txnStr = DataSourceTransactionManager.getInstance().getDataSourceTransactions(ds);
        if( txnStr.length() > 0) {
          buf.append(ds.getPathStr()).append("  open transactions:\n");
          buf.append(txnStr);
          buf.append("-----------\n");
        }
      }
      return buf.toString();

    } finally {
      if(tcontext != null)
        tcontext.commit();
      if(session != null) {
        session.close(Session.REASON_DISCONNECTED);
      }
    }
  }

  private String getThreadDump() {
    StringBuilder buf = new StringBuilder(10000);

    // The TreeMap orders threads by name, and the appended counter keeps threads with the same
    // name from replacing each other. Ordering is by string, so "worker 10" sorts before "worker
    // 2".
    Map<Thread, StackTraceElement[]> threadMap = Thread.getAllStackTraces();
    Map<String, Thread> threadNameMap = new TreeMap<String, Thread>();

    int i = 0;
    for(Thread t : threadMap.keySet()) {
      threadNameMap.put(t.getName() + " " + (i++), t);
    }

    buf.append("\n");
    for(Thread t : threadNameMap.values()) {
      StackTraceElement[] stes = threadMap.get(t);

      // Stacks come from the snapshot above, but daemon flag, priority and state are read live, so
      // they can differ from the moment the stack was captured.
      buf.append("\"" + t.getName() + "\"" + (t.isDaemon() ? " daemon" : "") + " prio=" + t.getPriority() + " id=" + t.getId() + " " + t.getState());

      buf.append("\n");

      for(StackTraceElement ste : stes) {
        buf.append("    ");
        buf.append(ste);
        buf.append("\n");
      }
    }

    return buf.toString();

  }

  /**
   * Width in characters of each memory bar.
   */
  static int MEM_GRAPH_LENGTH = 60;

  private String getMemoryDump(boolean aggressively) {
    StringBuilder buf = new StringBuilder(500);

    // Picks which MemoryManager measurement runs; its return value is not used.
    if(aggressively) {
      MemoryManager.getJavaUsedMemoryAggressively();
    } else {
      MemoryManager.getJavaUsedMemory();
    }

    SystemInfo si = moduleMgr.getSystemInfo();

    // Bar length is used heap times 60 divided by total heap, e.g. 300 MB of 1200 MB gives 15
    // stars followed by 45 spaces.
    long v = (si.usedMemory() * MEM_GRAPH_LENGTH) / si.totalMemory();
    for(long i = 0; i < MEM_GRAPH_LENGTH; i++) {
      if(i < v)
        buf.append("*");
      else
        buf.append(" ");
    }
    // MB here means 1,000,000 bytes.
    buf.append("| " + (si.usedMemory() / 1000000) + " MB heap (" + (si.totalMemory() / 1000000) + " MB)\n");

    // 'M' marks where total managed memory ends and takes that position even if a dot would be
    // drawn there; a limit at or beyond column 60 draws no 'M'. For example, 600 MB managed of
    // 1200 MB puts 'M' at column 30.
    long managedMemory = (si.totalManagedMemory() * MEM_GRAPH_LENGTH) / si.totalMemory();
    v = (si.usedManagedMemory() * MEM_GRAPH_LENGTH) / si.totalMemory();
    for(long i = 0; i < MEM_GRAPH_LENGTH; i++) {
      if(i == managedMemory)
        buf.append("M");
      else if(i < v)
        buf.append(".");
      else
        buf.append(" ");
    }
    buf.append("| " + (si.usedManagedMemory() / 1000000) + " MB managed\n");

    List<MemoryPoolMXBean> mempoolsmbeans = ManagementFactory.getMemoryPoolMXBeans();
    for(MemoryPoolMXBean mempoolmbean : mempoolsmbeans) {
      // Only a pool named exactly "Tenured Gen" gets a bar, with 'T' marking its maximum on the
      // heap scale; other pool names produce no bar.
      if("Tenured Gen".equals(mempoolmbean.getName())) {
        MemoryUsage mu = mempoolmbean.getUsage();
        v = (mu.getUsed() * MEM_GRAPH_LENGTH) / si.totalMemory();
        long max = (mu.getMax() * MEM_GRAPH_LENGTH) / si.totalMemory();
        for(long i = 0; i < MEM_GRAPH_LENGTH; i++) {
          if(i == max)
            buf.append("T");
          else if(i < v)
            buf.append("*");
          else
            buf.append(" ");
        }
        buf.append("| " + (mu.getUsed() / 1000000) + " MB tenured\n");
        buf.append("\n");
      }
    }

    // Every pool is listed with current, after-collection and peak usage; collection usage can be
    // null for pools that do not support it.
    for(MemoryPoolMXBean mempoolmbean : mempoolsmbeans) {
      buf.append(mempoolmbean.getName() + "\n");
      buf.append("    Usage:      " + mempoolmbean.getUsage() + "\n");
      buf.append("    Collection: " + mempoolmbean.getCollectionUsage() + "\n");
      buf.append("    Peak:       " + mempoolmbean.getPeakUsage() + "\n");
    }

    return buf.toString();
  }

  /**
   * Names are sorted and padded to the longest name: with "a" and "abc", "a" gets two extra spaces
   * after "a: " so the counts line up.
   */
  private String getRepositoryTableSizes() {
    Repository rep = RepositoryManager.Provider.getInstance().getRepository();
    Map<String, Integer> sizes = rep.getTableSizes();
    int max = 0;
    List<String> names = new ArrayList<String>();
    for(String n : sizes.keySet()) {
      max = Math.max(n.length(), max);
      names.add(n);
    }

    Collections.sort(names);

    StringBuilder buf = new StringBuilder();

    for(String n : names) {
      buf.append(n + ": ");
      for(int i = n.length(); i < max; i++)
        buf.append(" ");
      buf.append("" + sizes.get(n) + "\n");
    }
    return buf.toString();
  }

  /**
   * Each repository status line looks up the repository again through the provider.
   */
  private String getServerStats() {
    SystemConsoleData scd = new SystemConsoleData(moduleMgr);

    StringBuilder buf = new StringBuilder();

    buf.append("Server Name:                " + scd.getServerName() + "\n");
    buf.append("Operating System:           " + moduleMgr.getSystemInfo().getOSName() + "\n");
    buf.append("Number of processors:       " + moduleMgr.getSystemInfo().getNumberOfProcessors() + "\n");

    buf.append("Total Memory Used:          " + scd.memoryUtilization() + "\n");
    buf.append("Total Sessions:             " + scd.totalSessions() + "\n");
    buf.append("Total Server Requests:      " + scd.totalServerRequests() + "\n");
    buf.append("Total Data Source Requests: " + scd.totalDataSourceRequests() + "\n");

    buf.append("Privilege Cache Access:     " + RepositoryManager.Provider.getInstance().getRepository().getPrivilegeCacheAccessStatus() + "\n");
    buf.append("Privilege Cache Capacity:   " + RepositoryManager.Provider.getInstance().getRepository().getPrivilegeCacheCapacityStatus() + "\n");

    buf.append("User Cache Access:          " + RepositoryManager.Provider.getInstance().getRepository().getMemberCacheAccessStatus() + "\n");
    buf.append("User Cache Capacity:        " + RepositoryManager.Provider.getInstance().getRepository().getMemberCacheCapacityStatus() + "\n");

    buf.append("Repository Cache Access:    " + RepositoryManager.Provider.getInstance().getRepository().getCacheAccessStatus() + "\n");
    buf.append("Repository Cache Capacity:  " + RepositoryManager.Provider.getInstance().getRepository().getCacheCapacityStatus() + "\n");

    return buf.toString();
  }

  private String getLicenseInfo() {
    LicenseManager lm = LicenseManager.Provider.getInstance();

    StringBuilder buf = new StringBuilder();
    List<? extends CswLicense>  licenses = lm.getAllLicenses();
    for(CswLicense license : licenses) {
      // Licenses that fail the validity check are left out of the report entirely.
      if(lm.isValidLicense(license)) {
        buf.append("Product " + license.getComponentName() + ":\n");
        buf.append("\tVersion  = " + license.getComponentVersion() +"\n");
        buf.append("\tCreation Date  = " + license.getCreationTimestamp() +"\n");
        buf.append("\tActivation Date  = " + license.getActivationTimestamp() +"\n");
        buf.append("\tDuration  = " + license.getDuration() +"\n");
        buf.append("\tExpiration Date  = " + license.getExpiration() +"\n");
        buf.append("\tType  = " + license.getType() +"\n");
        buf.append("\tOwner  = " + license.getOwner() +"\n");
        buf.append("\tEncryptionStrength  = " + license.getEncryptionStrength() +"\n");
      }
    }
    return buf.toString();
  }

  /**
   * Hooks are numbered from 1; a null array leaves the section empty under its header.
   */
  private String getHooksInfo() {
    HookManager hm = HookManager.Provider.getInstance();

    StringBuilder buf = new StringBuilder();
    String[] hooks = hm.getHooks(null);
    if (hooks != null){
      int i=1;
      for (String hook : hooks) {
        buf.append(i +": " + hook + "\n");
        i++;
      }
    }
    return buf.toString();
  }
}
