package com.telrator.server.module;

import com.telrator.common.config.Cmd;
import com.telrator.common.config.FileRegenerator;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.common.version.VersionInfo;
import com.telrator.common.version.VersionTracker;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.cluster.ClusterManager;
import com.telrator.server.namespace.NamespaceLoader;
import com.telrator.server.qe.stats.Util;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.services.StatusReporter;
import com.telrator.server.services.event.ServerEvents;
import com.telrator.server.services.system.SystemInfo;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;

import java.io.File;
import java.io.FileFilter;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Moves all registered modules together through levels 0 to 10. currentLevel changes only after
 * every module has moved to that level.
 */
public class ModuleManager {
 private static Logger logger = Logger.getLogger(ModuleManager.class);

 private final Object MODULE_LOCK = new Object();
 private final Object LEVEL_LOCK = new Object();

 private Map<String, CompositeModule> modules;
 private int currentLevel;
 /**
  * -1 means no level change is in progress; otherwise it holds the destination of the running
  * move.
  */
 private int targetLevel;
 private long startEventId;

 public static final long DEFAULT_SHUTDOWN_DELAY = 0;
 public static final long DEFAULT_SHUTDOWN_TIMEOUT = 15000;

 private long shutdownDelay = DEFAULT_SHUTDOWN_DELAY;
 private long shutdownTimeout = DEFAULT_SHUTDOWN_TIMEOUT;
 private Request shutdownInvokingRequest = null;

 /**
  * Stays 0 until level 8 is first reached going up.
  */
 private long serverStartTime;

 private SystemInfo systemInfo;
 private VersionInfo versionInfo;

 public ModuleManager () {
  // Insertion order is kept, so modules move in registration order at every level, both up and
  // down.
  modules = new LinkedHashMap<String, CompositeModule>();
  this.currentLevel = 0;
  this.targetLevel = -1;
 }

 public void initialize () {
  if (logger.isDebug()) {logger.debug("Entering level \"" + CompositeModule.LEVEL_NAMES[currentLevel] + "\"");}

  logger.info("Asserts enabled: " + Util.ASSERT_ENABLED);

  addModule(new BasicServicesModule());
  addModule(new CacheModule());
  addModule(new ClusterModule());
  addModule(new ConsoleModule());
  addModule(new DataSourceModule());
  addModule(new DiscoveryModule());
  addModule(new DbChannelModule());
  addModule(new DlmModule());
  addModule(new NamespaceModule());
  addModule(new ProbeModule());
  addModule(new QueryEngineModule());
  addModule(new RepositoryModule());
  addModule(new RequestModule());
  addModule(new SessionModule());
  addModule(new TaskModule());
  addModule(new TriggerModule());
  addModule(new SOAModule());
  addModule(new WsapiModule());
  addModule(new WSModule());
  addModule(new ODModule());

  if (logger.isDebug()) {logger.debug("Exiting level \"" + CompositeModule.LEVEL_NAMES[currentLevel] + "\"");}
 }

 private boolean isNewlyPatched() {
  String confInstallDir = NewConfig.getString("/server/config/files/serverConfInstallDirectory");
  // don't really need the appsInstallDir ...
  String appsInstallDir = NewConfig.getString("/server/config/files/serverAppsInstallDirectory");

  File confServerDirectory = new File(confInstallDir, "conf" + File.separator + "server");
  File newlyPatched = new File(confServerDirectory, "newly_patched");

  return newlyPatched.exists();
 }

 private void removePatchFileMarker() {
  String confInstallDir = NewConfig.getString("/server/config/files/serverConfInstallDirectory");
  // don't really need the appsInstallDir ...
  String appsInstallDir = NewConfig.getString("/server/config/files/serverAppsInstallDirectory");

  File confServerDirectory = new File(confInstallDir, "conf" + File.separator + "server");
  File newlyPatched = new File(confServerDirectory, "newly_patched");
  if (newlyPatched.exists()) {
   newlyPatched.delete();
  }
 }

 private void doPatchRollbackSetup() {
  String confInstallDir = NewConfig.getString("/server/config/files/serverConfInstallDirectory");
  String appsInstallDir = NewConfig.getString("/server/config/files/serverAppsInstallDirectory");

  // assume that it is linux or unix, chmod is generally not valid on NT
  if ("/".equals(File.separator)) {
   // listFiles returns null when the install directory is missing or unreadable.
   File[] files = (new File(confInstallDir, "install")).listFiles(
       new FileFilter() {
        public boolean accept(File f) {
         return f.getName().startsWith("rollback_") || f.getName().startsWith("patch_script");
        }
       }
   );
   if (files == null) {
    return;
   }
   // Lets user and group read and run the rollback and patch scripts.
   String mode = "ug+rx";
   boolean chmodException = false;
   for (int i = 0; i < files.length; i++) {
    try {
     Cmd.chmod(files[i], mode);
    } catch (Exception e) {
     // log the first error only, to avoid filling up the log if something major has changed
     if (! chmodException) {
      chmodException = true;
      logger.log(e.getMessage());
     }
    }
   }
  }
 }

 private void performPatchOperations() {
  if (isNewlyPatched()) {
   doPatchRollbackSetup();
   FileRegenerator.regenerateFiles(false);

   // reset the system namespace after a patch
   Session session = SessionManager.Provider.getInstance().getSystemSession();
   TransactionContext tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);

   try {
    logger.info("Resetting system namespace...");

    ResourceApi.resetSystemNamespace(tcontext);

    tcontext.commit();
   } catch (Exception e) {
    // log the error but don't bring down the server
    logger.log("Error resetting system namespace.", e);
   } finally {
    // Reached without a commit when the reset threw, so the transaction is rolled back here.
    if (! tcontext.isFinished()) {
     logger.log("Error resetting system namespace: Transaction not finished, rollback initiated.");
     tcontext.rollback();
    }
   }
   // remove the marker so that the reset happens only once
   removePatchFileMarker();
  } else {
   // silently regen file
   FileRegenerator.regenerateFiles(true);
  }
 }


 /* Getters and setters */

 public int getCurrentLevel() {
  synchronized (LEVEL_LOCK) {
   return currentLevel;
  }
 }

 public int getTargetLevel() {
  return targetLevel;
 }

 /* Level changing methods */

 /**
  * Starts the server by moving the module manager to level 9 and then
  * moving all modules to level 10.
  */
 public void serverStartup () {
  // Level 10 is applied through the targetLevel handshake in moveToLevel, like every other level.
  moveToLevel(9, true);
  moveToLevel(10, true);
 }

 /**
  * Starts the server shut down process. Records the shutdown parameters
  * and exits the VM, which triggers the registered shutdown hook.
  *
  * @param  delayMs time to sleep before shutting down
  * @param  timeoutMs time allowed for the clean shutdown before halting
  * @param  invokingRequest originating shut down request
  */
 public void serverShutdown (long delayMs, long timeoutMs, Request invokingRequest) {
  synchronized (this) {
   shutdownDelay = delayMs;
   shutdownTimeout = timeoutMs;
   shutdownInvokingRequest = invokingRequest;
   // The fields must be set before exit because the shutdown hook reads them. The hook exists only
   // once level 8 has been reached.
   System.exit(0); // will trigger shutdown hook.
  }
 }

 /**
  * Hard exits the server. Do not do a normal shutdown as something
  * critical has failed during startup.
  */
 public void hardExit() {
  logger.log("Fatal failure during server startup.");
  logger.log("Exiting.");
  Runtime.getRuntime().halt(1);
 }

 public void moveToLevel (int level, boolean forced) {
  // Returns before the range check, and reads currentLevel without LEVEL_LOCK; the locked check at
  // 247 repeats it.
  if (currentLevel == level) { return; }

  if (level < 0 || level > 10) { throw new IllegalArgumentException("Illegal level value: " + level); }

  // set security context
  SecurityContext previousContext = null;
  boolean owner = false;
  try {
   previousContext = IdentityService.Provider.getInstance().beginContext(-1973);

   synchronized (LEVEL_LOCK) {
    // Only one move runs at a time; others wait here until targetLevel returns to -1. Interrupts
    // are ignored and the wait resumes.
    while (this.targetLevel != -1) {
     try {
      LEVEL_LOCK.wait();
     } catch (Exception ex) {}
    }

    // After waiting, another move may already have ended at the requested level.
    if (this.currentLevel == level) {
     // someone else has just moved us here
     return;
    }

    this.targetLevel = level;
    owner = true;
   }

   // targetLevel stays set while the lock is released, so checkForLevel and waitForLevel treat the
   // whole walk as in progress.
   int workingLevel = this.currentLevel;
   if (workingLevel < this.targetLevel) {
    while (workingLevel < targetLevel) {
     // Level 5 is skipped once the server has started or the namespace is already loaded
     if (++workingLevel == 5 && (serverStartTime != 0 || NamespaceLoader.isNamespaceLoaded())) {
      continue;
     }
     moveAllToLevel(workingLevel, forced);
     // One-time startup work, done the first time level 8 is reached. Setting serverStartTime here
     // also makes later upward passes skip level 5.
     if (workingLevel == 8 && serverStartTime == 0) {
      registerShutdownHook();
      performPatchOperations();
      this.serverStartTime = System.currentTimeMillis();
      logServerStart();
     }
    }
   } else {
    while (workingLevel > this.targetLevel) {
     // Level 5 is always skipped when moving down
     if (--workingLevel == 5) {
      continue;
     }
     moveAllToLevel(workingLevel, forced);
    }
   }
  } finally {
   // Cleared even when a step throws, so movers waiting at the top of moveToLevel are always
   // released.
   if (owner) {
    synchronized (LEVEL_LOCK) {
     this.targetLevel = -1;
     LEVEL_LOCK.notifyAll();
    }
   }
   // Reset security context
   if (previousContext != null) {
    IdentityService.Provider.getInstance().setContext(previousContext);
   }
  }
 }

 public void moveToLevelNonBlocking (final int level, final boolean forced) {
  if (currentLevel == level) { return; }
  // Start this in a thread to avoid the application thread from blocking
  ThreadPool.runHighPriorityJob(new CompositeRunnable("LevelChanger", -1973) {
   public void run() {
    moveToLevel(level, forced);
   }
  });
 }

 /**
  * Requires both that the level is reached and that no move in progress is heading below it. For
  * example, at level 9 while moving down to 4, checkForLevel(6) is already false.
  */
 public boolean checkForLevel (int level) {
  synchronized (LEVEL_LOCK) {
   return this.currentLevel >= level && (this.targetLevel == -1 || this.targetLevel >= level);
  }
 }

 public void waitForLevel (int level) {
  synchronized (LEVEL_LOCK) {
   while (this.currentLevel < level || (this.targetLevel != -1 && this.targetLevel < level)) {
    try {
     LEVEL_LOCK.wait();
    } catch (Exception ex) {}
   }
  }
 }

 /**
  * Copy-on-write: the module is initialized into a copy, which is then published. Iterations over
  * the old map are unaffected. If initialize throws, nothing is published.
  */
 public void addModule (CompositeModule module) {
  synchronized (MODULE_LOCK) {
   Map<String,CompositeModule> newModules = new LinkedHashMap<String, CompositeModule>();
   newModules.putAll(modules);
   if (newModules.get(module.getModuleName()) != null) {
    logger.log("Duplicate module " + module.getModuleName() + " registered.");
   }
   // A duplicate name replaces the earlier module but keeps the earlier insertion position.
   newModules.put(module.getModuleName(), module);
   module.initialize(this);
   // Now that this module is fully loaded and in the list, assign the list to the class var so that it is active
   this.modules = newModules;
  }
 }

 /**
  * Return the time (from System.currentTimeMillis()) when the server started.
  *
  * @return the start time, or 0 if the server has not started yet
  */
 public long getServerStartTime () {
  return serverStartTime;
 }

 public SystemInfo getSystemInfo () {
  if (systemInfo == null) {
   systemInfo = new SystemInfo(this);
  }
  return systemInfo;
 }

 /**
  * The fallback is cached too, so collection is not retried after a failure.
  */
 public VersionInfo getVersionInfo () {
  if (versionInfo == null) {
   String versionDir = NewConfig.getString("/server/config/files/serverConfInstallDirectory") + "/install";
   try {
    versionInfo = VersionTracker.collectVersionInfo(versionDir, "csserver");
   } catch (Exception ex) {
    logger.log(ex);
   }
   if (versionInfo == null) {
    versionInfo = new VersionInfo("csserver");
   }
  }
  return versionInfo;
 }

 public KeyStore getTrustStore () {
  // Found by the registered name; null when that module is not present.
  BasicServicesModule mod = (BasicServicesModule)this.modules.get("BasicServices");
  if (mod == null) {
   return null;
  }
  return mod.getTrustStore();
 }

 public void reloadTrustStore() {
  BasicServicesModule mod = (BasicServicesModule)this.modules.get("BasicServices");
  if (mod == null) {
   return;
  }
  mod.reloadTrustStore();
 }

 public ClusterManager getClusterManager () {
  ClusterModule mod = (ClusterModule)this.modules.get("Cluster");
  if (mod == null) {
   return null;
  }
  return mod.getClusterManager();
 }


 /** Private methods */

 private void moveAllToLevel (int level, boolean force) {
  // Don't use "modules" directly in the for loop below instead of localModules, as it is subject to changing.
  // Doing it this way plus simply assigning a new list to "modules" whenever it changes makes it very efficient
  // (and thread-safe) to iterate over this list without excessive locking.
  Map<String,CompositeModule> localModules = modules;
  for (CompositeModule module : localModules.values()) {
   try {
    if (logger.isDebug()) {logger.debug("Moving module " + module.getModuleName() + " to level " + CompositeModule.LEVEL_NAMES[level]);}
    if (level > currentLevel) {
     module.moveUpToLevel(level);
    } else if (level < currentLevel) {
     module.moveDownFromLevel(currentLevel, force);
    }
   } catch (Throwable t) {
    logger.log("Module " + module.getModuleName() + " failed to move to level " + CompositeModule.LEVEL_NAMES[level], t);
   }
  }

  if (logger.isDebug()) {logger.debug("Completed move to level " + CompositeModule.LEVEL_NAMES[level]);}

  synchronized (LEVEL_LOCK) {
   currentLevel = level;
   // Wakes waitForLevel callers and movers blocked on LEVEL_LOCK.
   LEVEL_LOCK.notifyAll();
  }
 }

 private void logServerStart() {
  logger.info("All modules loaded");
  new StatusReporter(this);
  try {
   this.startEventId = ServerEvents.logServerStart();
  } catch (Throwable e) {
   logger.log(e);
  }
 }

 private void logServerShutdown() {
  try {
   ServerEvents.logServerStop(startEventId, true);
  } catch (Throwable e) {
   logger.log(e);
  }
 }

 /**
  * The hook reads the fields when it runs, so it uses values from serverShutdown, or the defaults
  * if exit came from elsewhere.
  */
 private void registerShutdownHook() {
  Runtime.getRuntime().addShutdownHook(
      new Thread("shutdown") {
       public void run() {
        internalShutdown(shutdownDelay, shutdownTimeout, shutdownInvokingRequest);
       }
      }
  );
 }

 /**
  * Order matters: delay, then wait up to 1000 ms for the caller's request, then start the halt
  * watchdog, and only then the clean move to level 0.
  */
 private void internalShutdown(final long delayMs, final long timeoutMs, Request invokingRequest) {
  try {
   shutdownDelay(delayMs);
   waitForRequest(invokingRequest, 1000);

   logger.info("Shutting down...");

   // Start a thread before we attempt a clean shutdown so that if there is an error, the server will shutdown within the timeout.
   // It runs with the system user since there is no request context here.
   ThreadPool.runJobImmediately(
       new CompositeRunnable("Shutdown Timeout Thread", -1973) {
        // The watchdog halts after timeoutMs whether or not the clean shutdown has finished. With
        // the default 15000, the process ends about 15 s after this job starts.
        public void run() {
         try {
          Thread.sleep(timeoutMs);
          logger.info("Halting...");
          // halt ends the VM without waiting for this or any other shutdown hook to return.
          Runtime.getRuntime().halt(0);
         } catch (Throwable e) {
          logger.log("Error during clean server shutdown", e);
          Runtime.getRuntime().halt(1);
         }
        }
       }
   );
   shutdownCleanly(timeoutMs);
  } catch (Throwable t) {
   logger.log("Error during shutdown.  Will shutdown immediately.", t);
  } finally {
   logger.info( "Bye");
  }
 }

 /**
  * Sleeps for the given delay before the shutdown begins.
  */
 private void shutdownDelay(final long delayMs) {
  // A zero or negative delay starts the shutdown immediately.
  if (delayMs <= 0) {
   return;
  }

  try {
   logger.info("Shutdown will begin after " + delayMs + "ms");
   Thread.sleep(delayMs);
  } catch (InterruptedException e) {
   logger.log("Delay interrupted");
  }
 }

 /**
  * After call shutdown, wait for call request completed.
  */
 private void waitForRequest(Request request, long maxtimeMs) {
  if ( request == null || request.isClosed()) {
   return;
  }

  // negative wait times are treated as zero
  if ( maxtimeMs < 0) {
   maxtimeMs = 0;
  }

  long startTime = System.currentTimeMillis();
  // With 1000 ms, the request is polled every 50 ms; the last sleep is shortened to the time left.
  long dropDeadTime = startTime + maxtimeMs;
  long sleepTime;
  long timeleft;

  long retryTime = 50; // force some breathing...

  logger.info("Waiting at most " + maxtimeMs + "ms for shutdown requestor to complete...");
  while (true) {
   // keep checking if request finished
   if (request.isClosed()) {
    logger.debug("Requestor closed within " + (System.currentTimeMillis()-startTime) + "ms");
    break;
   }
   // if out of time, just bail and cleanup (this could be aborting shutdown...)
   timeleft = dropDeadTime - System.currentTimeMillis();
   if (timeleft < 0) {
    logger.info("Requestor took too long.");
    return;
   }

   sleepTime = timeleft < retryTime ? timeleft : retryTime;
   try {
    Thread.sleep(sleepTime);
   } catch (InterruptedException ex) {}
   continue;
  }
 }

 private void shutdownCleanly (long timeoutMs) throws Exception {
  // A zero timeout skips the clean move. The watchdog sleeps 0 ms and halts at once.
  if (timeoutMs == 0) {
   // Do not try to shutdown if timeout is zero.
   return;
  }
  CompositeRunnable job = new CompositeRunnable("Shutdown-Mover") {
   public void run() {
    try {
     logServerShutdown();
     moveToLevel(0, true);
    } catch (Throwable e) {
     RequestManager.Provider.getInstance().reportThreadFailure("shutdown cleanly", e);
     logger.log("Error during clean server shutdown", e);
    }
   }
  };
  try {
   if (timeoutMs < 0) {
    // Negative timeouts are passed on as zero.
    timeoutMs = 0;
   }

   ThreadPool.runHighPriorityJob(job);
   job.joinWithThread(timeoutMs);
  } catch (ThreadDeath td) {
   logger.log("Clean shutdown interrupted");
  }
 }
}
