/*
 * Runs one background worker that drains queued cache maintenance work: dropping auto tables,
 * deconfiguring, configuring and renaming cache metadata, periodic expiry checks, clearing old
 * cache data and reloading cache status. Callers enqueue work through addTask and
 * scheduleCleanupTask, and the run loop takes the head of the ordinary task list first, falling
 * back to the clean-up queue only when that list is empty. For each task it opens an admin session
 * and an explicit-commit transaction and runs each populated step in a fixed order. The tasks list
 * is the monitor for all shared queue state, the de-duplication sets, the auto-check flag and the
 * wait/notify traffic used by the waiter methods. Auto-table checks run on pool threads through
 * AutoCheckJob, and clearing is handed to CacheClearJob through a throttler, which then enqueues a
 * status-load task back here.
 */
package com.telrator.server.cache;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.api.ApiException;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.api.core.CacheGroupApi;
import com.telrator.server.api.core.CacheMetaInfo;
import com.telrator.server.cluster.ClusterException;
import com.telrator.server.cluster.ClusterManager;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.internal.RepositoryConcurrentModificationException;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.services.event.ServerEvents;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/* Thread performing shared tasks for cache manager.
 *
 * All tasks that DefaultCacheManager delegates to another thread are performed
 * by this thread.
 */
public final class CacheTaskThread extends CompositeRunnable {

    private static final Logger logger = Logger.getLogger(CacheTaskThread.class);

    /**
     * Ordinary tasks in arrival order. Index 0 is the task being performed, and it stays in the
     * list until the finally block in run removes it, so the waiter methods still count it as
     * pending while it runs. This list is also the lock for every other queue field.
     */
    private final List<CacheTask> tasks = new ArrayList<CacheTask>();

    /**
     * IDs queued for a status load that has not started yet. addTask drops an ID that is already
     * here, and performStatusLoad removes each ID just before loading it, so the same ID can be
     * queued again once its load is under way.
     */
    private final Set<Integer> uniqueStatusLoadIDs = new HashSet<Integer>();

    /**
     * Clean-up tasks built by scheduleCleanupTask, each carrying only a clearList. run peeks at
     * the head only when the ordinary list is empty, and the head leaves the queue only through
     * removeFirstCleanUpTask.
     */
    private final Queue<CacheTask> cleanupTasks = new LinkedList<CacheTask>();
    /**
     * IDs held by some queued clean-up task. They are released when that task is removed, so an ID
     * that expires again while its first clean-up is pending is not queued twice.
     */
    private final Set<Integer> uniqueCleanUpIDs = new HashSet<Integer>();

    /**
     * Set in run after an expire-all task completes, in milliseconds. It starts at zero, so the
     * first idle pass with a nonzero shortestExpire finds its deadline already past and runs an
     * expiry test at once.
     */
    private long lastExpireTime = 0;
    /**
     * Refreshed from DefaultCacheManager at the end of every performStatusLoad. Zero means run
     * waits untimed and never creates an expiry test by itself. Any other value is added to
     * lastExpireTime to get the next deadline, with MIN_EXPIRE_PERIOD as a floor.
     */
    private long shortestExpire = 0;
    /**
     * Guarded by the tasks monitor. It is true while one AutoCheckJob is between its claim and its
     * finally block, so auto-check jobs from different tasks run strictly one after another.
     */
    private boolean runningAutoCheck = false;

    /**
     * One minute in milliseconds (60 * 1000 = 60,000). This is the least spacing between expiry
     * tests when the shortest expire period is below it.
     */
    private static final long MIN_EXPIRE_PERIOD = 60 * 1000;

    /**
     * Decides, for each clear task, whether its CacheClearJob is delayed, runs in a bounded pool
     * or runs at once on the shared pool.
     */
    private CacheClearJobsThrottler cacheClearJobsThrottler = new CacheClearJobsThrottler();

    //----------------------------------------------------------------------
    //  Singleton instance
    //----------------------------------------------------------------------

    private static final CacheTaskThread _instance = new CacheTaskThread();

    private static final boolean enableProfiling = false;
    private final AtomicInteger numStatusLoadIDs = null;
    private final AtomicInteger numStatusLoadIDsRejected = null;
    private final AtomicInteger numClearIDs = null;
    private final AtomicInteger numClearIDsRejected = null;
    private volatile long infoDumpTime = 0;

    /**
     * Returns the single instance created during class initialisation. The constructor is private,
     * so this is the only instance.
     */
    static CacheTaskThread getSingletonInstance() {
        return _instance;
    }

    /**
     * Passes the thread name and the same -1973 value that run and the jobs hand to beginContext.
     */
    private CacheTaskThread() {
        super("Cache Task Processor", -1973);
    }

    //----------------------------------------------------------------------
    //  Public Methods to add tasks
    //----------------------------------------------------------------------

    public void addTask ( CacheTask task ) {
        // Clear work must go through scheduleCleanupTask. This assertion, checked only when
        // assertions are enabled, rejects a task that carries clear IDs.
        assert (task.clearList == null || task.clearList.isEmpty()) : "should call scheduleCleanUpTask() to invoke GC.";
        // The auto-check job is started before the task is queued and outside the lock.
        // performTask later blocks on the task until that job sets checkAutoTableList to null, so
        // the task can sit at the head of the list while its checks finish.
        if ( task.checkAutoTableList != null ) {
            Runnable job = new AutoCheckJob ( task );
            ThreadPool.getInstance().runJob(job);
        }
        synchronized ( tasks ) {
            // Removes, in place, IDs that already wait for a status load, including duplicates
            // within this list. For example, with 7 pending, [5,7,5] becomes [5]. The task is
            // still queued even when the list ends up empty.
            if ( task.loadStatusList != null ) {
                for ( int i = 0; i < task.loadStatusList.size(); i++ ) {
                    // When add fails the element is removed and i is stepped back, so the element
                    // that shifted into that slot is checked next instead of being skipped.
                    if ( !uniqueStatusLoadIDs.add(task.loadStatusList.get(i)) ) {
                        // Already in tasks
                        task.loadStatusList.remove(i--);
                    }
                }
            }
            // notifyAll wakes both the worker loop and any thread blocked in a waiter method.
            tasks.add( task );
            tasks.notifyAll();
        }
    }

    /**
     * Builds one clean-up task from the IDs that are not already in a queued clean-up task.
     * Repeats inside the input are dropped too, so [3,4,4] with 3 pending gives clearList [4]. The
     * task is queued even when the list is empty. The worker releases its IDs only after
     * performing it.
     */
    public void scheduleCleanupTask(List<Integer> resourceIds) {
        synchronized ( tasks ) {
            CacheTask ct = new CacheTask();
            ct.clearList = new ArrayList<>();
            for (int id : resourceIds) {
                // Already in clean-up input list?
                if (uniqueCleanUpIDs.add(id)) {
                    ct.clearList.add(id);
                }
            }
            cleanupTasks.add(ct);
            tasks.notifyAll();
        }
    }

    /**
     * Drops the head clean-up task and frees its IDs for later scheduling. Queue.remove throws on
     * an empty queue, so the caller must know a task is present; run checks the size first. The
     * monitor is reentrant, so the call from run, which already holds it, is allowed.
     */
    public void removeFirstCleanUpTask() {
        synchronized ( tasks ) {
            uniqueCleanUpIDs.removeAll(cleanupTasks.remove().clearList);
        }
    }

    /**
     * Wait until all tasks have been performed.
     *
     * If the cache thread is not running when this method is called, it will
     * throw an exception.  If the cache thread is stopped while in the wait()
     * method, it will throw an exception when notified.
     */
    public void waitUntilNoTasks () {
        // Only the ordinary list is watched, so pending clean-up tasks do not hold the caller.
        // Interrupts are swallowed and the wait resumes. When the worker thread is gone, the
        // notifyAll passes the wake-up on to other waiters before this one throws.
        synchronized ( tasks ) {
            while ( tasks.size() > 0 ) {
                if ( myThread == null ) {
                    tasks.notifyAll();
                    throw new CacheException(1900010 /*Server is shutting down*/);
                }
                try {
                    tasks.wait();
                } catch (InterruptedException ex) { /*ignore*/ }
            }
        }
    }

    /**
     * Wait until any pending auto-table creation tasks complete.
     *
     * If the cache thread is not running when this method is called, it will
     * throw an exception.  If the cache thread is stopped while in the wait()
     * method, it will throw an exception when notified.
     */
    public void waitForAutoCreate() {
        // Returns as soon as no queued task still has a checkAutoTableList, even if tasks remain
        // in the list. It throws only when tasks remain and the worker thread is gone.
        synchronized ( tasks ) {
            while ( tasks.size() > 0 ) {
                if ( myThread == null ) {
                    tasks.notifyAll();
                    throw new CacheException(1900010 /*Server is shutting down*/);
                }
                boolean exists = false;
                for ( Iterator it = tasks.iterator(); it.hasNext(); ) {
                    CacheTask task = (CacheTask) it.next();
                    // Takes the same per-task lock that AutoCheckJob holds when it sets the list
                    // to null, so the read sees that write. The job then notifies tasks, which
                    // ends the wait here.
                    synchronized ( task ) {
                        if ( task.checkAutoTableList == null )
                            continue;
                        exists = true;
                        break;
                    }
                }
                if ( !exists )
                    return;
                try {
                    tasks.wait();
                } catch (InterruptedException ex) { /*ignore*/ }
            }
        }
    }

    /**
     * Wait until the auto-check jobs for the given ID are done.
     *
     * @param id the ID to wait for.
     * @return true if the ID exists in one of the task.
     * If the cache thread is not running when this method is called, it will
     * throw an exception.  If the cache thread is stopped while in the wait()
     * method, it will throw an exception when notified.
     */
    public boolean waitForAutoCreate ( Integer id ) {
        // b records whether the ID was seen in a pending check on any pass. For example, if the ID
        // is pending on the first pass, the method waits, finds no match on the next pass and
        // returns true. If the list is empty on entry, it returns false without waiting.
        boolean b = false;

        synchronized ( tasks ) {
            while ( tasks.size() > 0 ) {
                if ( myThread == null ) {
                    tasks.notifyAll();
                    throw new CacheException(1900010 /*Server is shutting down*/);
                }
                boolean exists = false;
                for ( Iterator it = tasks.iterator(); it.hasNext(); ) {
                    CacheTask task = (CacheTask) it.next();
                    synchronized ( task ) {
                        if ( task.checkAutoTableList == null || !task.checkAutoTableList.contains(id) )
                            continue;
                        exists = true;
                        b = true;
                        break;
                    }
                }
                if ( !exists )
                    return b;
                try {
                    tasks.wait();
                } catch (InterruptedException ex) { /*ignore*/ }
            }
            return b;
        }
    }

    //----------------------------------------------------------------------
    //  Thread loop
    //----------------------------------------------------------------------

    public void run() {
        // Loops forever. A fresh -1973 identity context is begun on every iteration, so a context
        // changed while a task ran does not carry over to the next task.
        while ( true ) {
            // run each iteration with the internal cache user context
            IdentityService
                    .Provider.getInstance()
                        .beginContext(-1973);

            CacheTask task = null;
            long nextExpireTime = 0;
            boolean isCleanupTask = false;
            boolean retryTask = false;
            try {
                synchronized ( tasks ) {
                    // Derives the next expiry deadline. For example, with lastExpireTime T,
                    // shortestExpire 30,000 gives T+60,000 because of the floor, and 300,000 gives
                    // T+300,000. Zero disables timed expiry tests.
                    if (shortestExpire == 0) {
                        nextExpireTime = 0;
                    } else if (shortestExpire < MIN_EXPIRE_PERIOD) {
                        // Make sure not constantly stuck checking expires
                        nextExpireTime = lastExpireTime + MIN_EXPIRE_PERIOD;
                    } else {
                        nextExpireTime = lastExpireTime + shortestExpire;
                    }
                    // Waits only while both queues are empty. Once the deadline has passed, a
                    // synthetic expire-all task is appended to the ordinary list, which ends the
                    // loop. The sleepTime > 0 check matters because wait(0) would block with no
                    // timeout.
                    while ( tasks.isEmpty() && cleanupTasks.isEmpty() ) {
                        if ( nextExpireTime == 0 ) {
                            logger.debug("Cache task thread going to sleep until next task");
                            try {
                                tasks.wait();
                            } catch (InterruptedException ex) { /*ignore*/ }
                        } else {
                            if (System.currentTimeMillis() > nextExpireTime) {
                                task = new CacheTask();
                                task.testExpireAll = true;
                                tasks.add(task);
                            } else {
                                long sleepTime = nextExpireTime - System.currentTimeMillis();
                                logger.debug("Cache task thread going to sleep for " + sleepTime);
                                try {
                                    if (sleepTime > 0){
                                        tasks.wait(sleepTime);
                                    }
                                } catch (InterruptedException ex) { /*ignore*/ }
                            }
                        }
                    }

                    // Ordinary tasks take priority over clean-up tasks. Both are only read here,
                    // not removed, so the task stays visible to waiters until the finally block.
                    if (tasks.size() > 0) {
                        task = tasks.get(0);
                    } else {
                        task = cleanupTasks.peek();
                        isCleanupTask = true;
                    }
                }
                logger.debug("Cache task thread starting task");
                performTask ( task );
                // Only an expire-all task moves the expiry base. The next deadline is therefore
                // measured from when the test finished, not from when it was due.
                if ( task.testExpireAll ) {
                    lastExpireTime = System.currentTimeMillis();
                }
            } catch ( RepositoryConcurrentModificationException ex ) {
                // retry (do nothing here)
                retryTask = true;
            } catch ( RepositoryException ex ) {
                // Error code 1900365 is handled like a concurrent modification: the task is
                // retried. Any other repository error is logged and the task is discarded.
                if ( ex.getCode() == 1900365 ) {
                    retryTask = true;
                } else {
                    logger.log ( ex );
                }
            } catch ( ClusterException ex ) {
                // Only cluster code 1900101 is logged. Other cluster exceptions pass without a log
                // entry, and the task is still removed.
                if (ex.getCode() == 1900101) {
                    logger.log("Error in CacheTaskThread: " + ex.getMessage());
                }
            } catch ( Throwable t ) {
                // The log entry is skipped during shutdown, but the failure is still reported
                // through reportThreadFailure. The task is then removed like a finished one.
                if (!DefaultCacheManager.getInstance().isShutdown()) {
                    logger.log("Cache task thread encountered a problem", t);
                }
                RequestManager.Provider.getInstance().reportThreadFailure("Cache task thread encountered a problem", t);
            } finally {
                // only need to remove the task if it is not retry task
                if ( !retryTask ) {
                    // A retried task stays at its queue head and runs again from its first step
                    // after a one-second pause; performTask has already rolled back its
                    // transaction.
                    synchronized ( tasks ) {
                        // Uses the flag chosen when the task was taken rather than re-checking the
                        // queues. Ordinary tasks can arrive while a clean-up task runs, and
                        // removing index 0 then would drop a task that never ran.
                        if (!isCleanupTask) {
                            if ( tasks.size() > 0 )
                                tasks.remove(0);
                        } else if (cleanupTasks.size() > 0) {
                            removeFirstCleanUpTask();
                        }
                        tasks.notifyAll();
                    }
                } else {
                    // sleep some time before retrying
                    try {
                        // The pause before a retry keeps a repeating concurrent-modification
                        // failure from spinning the loop.
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        /*ignore*/
                    }
                }
            }
        }
    }

    private void performTask ( CacheTask task ) {
        Session session = null;
        TransactionContext tcontext = null;
        try {
            // Pause this task until any auto create
            // checks (in AutoCheckJob) have completed.
            synchronized ( task ) {
                // AutoCheckJob sets this field to null and notifies in its finally block, so the
                // wait ends even when the checks failed. Interrupts are ignored so the task never
                // runs before its auto tables are validated.
                while ( task.checkAutoTableList != null ) {
                    try {
                        task.wait();
                    } catch (InterruptedException ex) {
                        // ignore
                    }
                }
            }

            // Admin session
            session = SessionManager.Provider.getInstance().createAdminSession();
            tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
            // The bypass is set on the transaction's read connection here. performDrop sets it
            // again on the writable connection it uses.
            tcontext.getRepositoryConnection().setBypassClusterCheck(true);
        
            // The steps run in a fixed order: drop, deconfigure, configure, path change, expire
            // test, clear, status load, join clean-up. Most steps catch per-item failures
            // themselves, but an uncaught exception skips the later steps and the single commit.
            if ( task.dropList != null )
                performDrop(task,session,tcontext);
            if ( task.deconfigureList != null )
                performDeconfigure(task,session);
            if ( task.getConfigureListWithCid() != null ) {
                performConfigure(task,session,tcontext);
            }
            if ( task.pathChangeList != null ) {
                performPathChange(task,session,tcontext);
            }
            // The expire test does not clear anything itself. It only queues the expired IDs as a
            // clean-up task for a later loop iteration.
            if ( task.testExpireAll ) {
                performExpireTest(task,session);
            }
            // Clearing is handed to the throttler and runs on another thread. It does not share
            // this transaction and may start before the commit below.
            if ( task.clearList != null ) {
                performClear(task,session,tcontext);
            }
            if ( task.loadStatusList != null ) {
                performStatusLoad(task,tcontext);
            }
            if ( task.clearDsSet != null ) {
                performCleanupForJoin(task, session, tcontext);
            }

            tcontext.commit();

        } finally {
            // Rolls back only when the commit was not reached. A rollback failure is logged at
            // info level and not rethrown, so the session is still closed.
            if ( tcontext != null && !tcontext.isFinished() ) {
                try {
                    tcontext.rollback();
                } catch (Exception e) {
                    logger.info(e);
                }
            }
            if ( session != null ) {
                session.close(Session.REASON_DISCONNECTED);
            }
        }
    }

    /**
     * Each entry holds the status table, the resource path and the auto table path, in that order.
     * Each table drop and status clear catches its own failures, so one entry's failure does not
     * stop the others.
     */
    private void performDrop ( CacheTask task, Session session, TransactionContext tcontext ) {
        for ( int i = 0; i < task.dropList.size(); i++ ) {
            String[] entry = task.dropList.get(i);
            String dsStatusTable = entry[0];
            String resourcePath = entry[1];
            String table = entry[2];
            // Drop table
            {
                Path p = null;
                try {
                    // A table path that fails to parse is logged only at debug level. The drop is
                    // skipped, but the status clearing below still runs for the entry.
                    p = new Path(table);
                } catch(Exception ex){
                    logger.debug(ex);
                }
                if(p != null) {
                    // Resolves the table with type argument (short) 2. Its data source is then
                    // found through getDatasourceId, and a missing table or data source only
                    // produces a debug message.
                    Metadata meta = tcontext.getWritableRepositoryConnection().getResource( p, (short) 2 );
                    tcontext.getWritableRepositoryConnection().setBypassClusterCheck(true); // bypass cluster check
                    if ( meta != null ) {
                        int id = meta.getDatasourceId();
                        Metadata ds = tcontext.getRepositoryConnection().getResource(id);
                        if ( ds != null ) {
                            Path dsPath = ds.getPath();
                            Path metaPath = meta.getPath();
                            if (logger.isDebug()) logger.debug("(drop) Dropping auto table " + table);
                            try {
                                meta.setUserId(-1973);
                                // The table name is taken relative to its data source. For
                                // example, with a two-part source path and a four-part table path,
                                // parts 2 up to 4 are passed as the table's SQL name.
                                CacheSql.CacheDataSql.TargetSql.dropTable(tcontext, dsPath.toSqlString(), 
                                             metaPath.subpath(dsPath.getNumParts(),metaPath.getNumParts()).toSqlString() );
                            } catch (Throwable t) {
                                if ( !DefaultCacheManager.getInstance().isShutdown() ) {
                                    logger.log("Cache task problem dropping table " + table, t);
                                }
                            }
                        } else {
                            if (logger.isDebug()) logger.debug("(drop) Unnable to drop auto table " + table + " because data source missing.");
                        }
                    } else {
                        if (logger.isDebug()) logger.debug("(drop) Unnable to drop auto table " + table + " because it doesn't exist.");
                    }
                } else {
                    if (logger.isDebug()) logger.debug("(drop) Unnable to drop auto table " + table + " because the path is invalid.");
                }
            }
            // Clear cache in status table
            if ( dsStatusTable != null ) {
                try {
                    // The status table's cleartime column selects the SQL form. A base type of 267
                    // sets the flag, and a missing table or column leaves it false.
                    Table t = (Table)(tcontext.getRepositoryConnection().getResource( new Path(dsStatusTable), (short) 2 ));
                    boolean isClearTimeVarchar = false;
                    if (t!=null && t.getColumn("cleartime")!=null)
                        isClearTimeVarchar = 267==t.getColumn("cleartime").getDataType().getBaseType();
                    CacheSql.CacheMetadata.StatusSql.clearStatusTable(session, dsStatusTable, resourcePath,isClearTimeVarchar);
                } catch (Throwable t) {
                    if ( !DefaultCacheManager.getInstance().isShutdown() ) {
                        logger.log("Cache task problem clearing status for dropped table " + table, t);
                    }
                }
                // The clear event for all keys is logged even when clearing the status table
                // failed.
                ServerEvents.logCacheClear (resourcePath, "(all)");
            }
        }
    }

    /**
     * Runs the auto-table validations of one queued task on a pool thread, loads that task's
     * status and commits. In its finally block it releases the task to performTask, even if the
     * work failed.
     */
    class AutoCheckJob implements Runnable {
        private final CacheTask task;

        AutoCheckJob ( CacheTask task ) {
            this.task = task;
        }

        public void run ()  {
            // Run only one at a time.
            synchronized ( tasks ) {
                // Waits on tasks, so it is woken by any notifyAll there, including the one a
                // finishing job sends. It re-checks the flag before claiming it.
                while ( runningAutoCheck ) {
                    try {
                        tasks.wait();
                    } catch (InterruptedException ex) {
                        // ignore
                    }
                }
                runningAutoCheck = true;
            }

            SecurityContext currContext = null;
            Session session = null;
            TransactionContext tcontext = null;
            try {
                // Start this thread with the internal cache user context
                currContext = IdentityService.Provider.getInstance().beginContext(-1973);

                // Admin session
                session = SessionManager.Provider.getInstance().createAdminSession();

                // Wait for the repository module manager to reach module level 8
                // before creating the cache metadata tables.
                RepositoryManager repoManager = RepositoryManager.Provider.getInstance();
                // Blocks until the repository module manager reaches level 8, so no auto table is
                // validated before then.
                repoManager.getModuleManager().waitForLevel( 8 );

                tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
                RepositoryConnection repoConn = tcontext.getRepositoryConnection();
                repoConn.setBypassClusterCheck(true);

                if (logger.isDebug()) logger.debug("(autoCheck) Performing tasked auto-checks");

                for (int i = 0; i < task.checkAutoTableList.size(); i++) {
                    int id = task.checkAutoTableList.get(i).intValue();
                    try {
                        // check and create the table if needed
                        DefaultCacheManager.getInstance().ensureAutoTableValid(tcontext, id);
                    }
                    catch (Throwable t) {
                        if (!DefaultCacheManager.getInstance().isShutdown()) {
                            logger.log("Cache task problem validating auto table", t);
                        }
                    }
                    CacheStatus cs = DefaultCacheManager.getInstance().getCacheStatus(repoConn, id);
                    if (cs != null) {
                        cs.removeAutoCheck();
                    }
                }
                // Loads status within this job's transaction. This also releases the IDs from
                // uniqueStatusLoadIDs and refreshes shortestExpire from this pool thread.
                CacheTaskThread.this.performStatusLoad(task, tcontext);
                tcontext.commit();
            }

            catch( RepositoryConcurrentModificationException ce ) {
                // Only concurrent modification is caught here. Any other exception leaves run
                // after the finally block has cleaned up and released the task.
                logger.info( "Cache auto check job failed: " + ce.getMessage() );
            }
            finally {
                if ( currContext != null ) {
                    // Restores the security context that was current before beginContext, so the
                    // pool thread gets its prior identity back.
                    IdentityService.Provider.getInstance().setContext(currContext);
                }
                if (tcontext != null && !tcontext.isFinished()) {
                    try {
                        tcontext.rollback();
                    } catch (Exception e) {
                        logger.info(e);
                    }
                }
                if (session != null) {
                    session.close(Session.REASON_DISCONNECTED);
                }
                // Any problems/exceptions that cause above to fail should not prevent the below from working
                synchronized (task) {
                    // Setting the list to null lets performTask proceed. The status list is
                    // cleared only when the task has no clear, configure, deconfigure, drop or
                    // path-change work; otherwise it is kept, so performTask loads those IDs again
                    // after its own steps.
                    task.checkAutoTableList = null;
                    if (task.clearList == null &&
                        task.getConfigureListWithCid() == null &&
                        task.deconfigureList == null &&
                        task.dropList == null &&
                        task.pathChangeList == null)
                        task.loadStatusList = null;
                    task.notifyAll();
                }
                synchronized ( tasks ) {
                    // Releases the auto-check slot and wakes the next job as well as the waiter
                    // methods that scan for pending checks.
                    runningAutoCheck = false;
                    tasks.notifyAll();
                }
            }
        }
    }

    /**
     * Each record holds the tracking table, the status table, the resource path and an incremental
     * flag string. Three independent phases follow, selected by that flag and by the node's
     * primary and event-server roles.
     */
    private void performDeconfigure ( CacheTask task, Session session ) {
        if (logger.isDebug()) logger.debug("(deconfigure) Performing tasked deconfigure");
        for (String[] rec : task.deconfigureList) {
            String dsTrackingTable = rec[0];
            String dsStatusTable = rec[1];
            String resourcePath = rec[2];
            // Boolean.valueOf accepts "true" in any case. Null or any other text gives false,
            // which takes the non-incremental path.
            boolean isCacheIncremental = Boolean.valueOf(rec[3]);

            if (isCacheIncremental && DefaultCacheManager.getInstance().isPrimary()) {
                // Clear the cache properties of the cached resource.
                RepositoryConnection connection = RepositoryManager.Provider.getInstance()
                        .getReadWriteConnection();
                // For an incremental cache on the primary, the two cache attributes are cleared
                // and committed by close(true). If the resource is missing or an exception occurs,
                // the finally block closes without committing, and the exception is not caught in
                // this method.
                try {
                    Resource cachedResource = connection
                            .getResource(new Path(resourcePath), (short) 2);

                    if (cachedResource != null) {
                        cachedResource.clearAttribute("cacheEnabled");
                        cachedResource.clearAttribute("cacheIncremental");
                        connection.close(true);
                    }
                }
                finally {
                    if (connection != null && !connection.isClosed()) {
                        connection.close(false);
                    }
                }
            }

            // Tracking and status clean-up runs on any node for non-incremental caches, but for
            // incremental ones only on a node that is both event server and primary. Blank table
            // names are skipped.
            if(!isCacheIncremental || (DefaultCacheManager.getInstance().isEventServer() && DefaultCacheManager.getInstance().isPrimary())) {
                if ( dsTrackingTable != null && dsTrackingTable.trim().length() > 0 ) {
                    try {
                        CacheSql.CacheMetadata.TrackingSql.clearTrackingTable(session, dsTrackingTable, resourcePath);
                    } catch (Throwable t) {
                        if (!DefaultCacheManager.getInstance().isShutdown()) {
                            logger.log("Cache task failed to deconfigure " + resourcePath + " in tracking table " + dsTrackingTable, t);
                        }
                    }
                }
                if ( dsStatusTable != null && dsStatusTable.trim().length() > 0 ) {
                    RepositoryConnection connection = null;
                    try {
                        connection = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
                        Table t = (Table)(connection.getResource( new Path(dsStatusTable), (short) 2 ));
                        boolean isTimestampVarchar = false;
                        // Status rows are marked obsolete rather than deleted. The finishtime
                        // column's base type of 267 selects the SQL form, as cleartime does in
                        // performDrop.
                        if (t!=null && t.getColumn("finishtime")!=null)
                            isTimestampVarchar = 267==t.getColumn("finishtime").getDataType().getBaseType();
                        CacheSql.CacheMetadata.StatusSql.obsoleteStatusRows(session, dsStatusTable, resourcePath, "caching is deconfigured",isTimestampVarchar);
                    } catch (Throwable t) {
                        if (!DefaultCacheManager.getInstance().isShutdown()) {
                            logger.log("Cache task failed to deconfigure " + resourcePath + " in status table " + dsStatusTable, t);
                        }
                    } finally {
                        if (connection != null) {
                            connection.close(false);
                        }
                    }
                }
            }

            if ( !isCacheIncremental ) {
                RepositoryConnection connection = null; 
                try {
                    connection = RepositoryManager.Provider.getInstance().getReadWriteConnection();
                    // cache is deconfigured. clear bootstrapped
                    Resource cachedResource = connection.getResource(new Path(resourcePath), (short) 2);
                    if (cachedResource == null) {
                        // Falls back to a lookup with type argument (short) 3 when the (short) 2
                        // lookup finds nothing. Only a found resource has its bootstrapped flag
                        // reset.
                        cachedResource = connection.getResource(new Path(resourcePath), (short) 3);
                    }
                    if (cachedResource != null) {
                        DefaultCacheManager.getInstance().setCacheBootStrapped(cachedResource.getId(), false);
                    }
                } catch (Exception e) {
                    if (!DefaultCacheManager.getInstance().isShutdown()) {
                        logger.log("Cache task failed to clear bootstrapped flag for " + resourcePath, e);
                    }
                }finally {
                    if (connection != null) {
                        // commit is not necessary
                        connection.close(false);
                    }
                }
            }
        }
    }

    private void performConfigure ( CacheTask task, Session session, TransactionContext tcontext ) {
        if (logger.isDebug()) logger.debug("(configure) Performing tasked configure");

        RepositoryConnection connection = null;

        try {
            // The left value of the pair selects the read-only connection used for lookups. The
            // right value lists the resource IDs to configure, and missing IDs are only logged at
            // debug level.
            int cid = task.getConfigureListWithCid().getLeft();
            List<Integer> configureList = task.getConfigureListWithCid().getRight();

            //get the connection that corresponds to how this was configured
            connection = RepositoryManager.Provider.getInstance().getReadOnlyConnection(cid);
            for (int id : configureList) {
                Metadata meta = connection.getResource(id);
                if ( meta != null ) {
                	boolean incremental = CacheApi.isCacheIncremental(meta);
                	
                    // Incremental caches are configured only on a node that is both primary and
                    // event server. Other nodes skip them without a log entry.
                    if(incremental && (!DefaultCacheManager.getInstance().isPrimary() || !DefaultCacheManager.getInstance().isEventServer())) {
                        continue;
                    }
                    
                    CacheMetaInfo info = new CacheMetaInfo(meta);
                    // A non-incremental auto cache that is already bootstrapped is skipped. A
                    // second configure of the same resource therefore does nothing until
                    // deconfigure resets the flag.
                    if (info.isAuto && !incremental) {
                        if (DefaultCacheManager.getInstance().isCacheBootStrapped(info.resourceId)) {
                            // auto cache and already bootstrapped
                            continue;
                        }
                    }

            		
                    // Existing status rows are deleted first, with !info.isAuto as the last
                    // argument. If that fails, tracking setup and the later steps are skipped for
                    // this resource.
                    if ( info.dsStatusTable != null && info.dsStatusTable.trim().length() > 0 ) {
                        try {
                            // Delete existing status entries for the resource.
                            CacheSql.CacheMetadata.StatusSql.deleteFromStatusTable(session, info.dsStatusTable, 
                                                                     info.resourcePath, !info.isAuto);
                        } catch (Throwable t) {
                            if (!DefaultCacheManager.getInstance().isShutdown()) {
                                logger.log("Cache task failed to configure " + info.resourcePath + " in status table " + info.dsStatusTable, t);
                            }
                            continue;
                        }
                    }

                    // A failed tracking setup skips the resource. A missing tracking table is only
                    // logged, and the steps below still run.
                    if ( info.dsTrackingTable != null && info.dsTrackingTable.trim().length() > 0 ) {
                        try {
                            // Configure tracking for the resource.
                            CacheSql.CacheMetadata.TrackingSql.configureTracking(session, info);
                        } catch (Throwable t) {
                            if (!DefaultCacheManager.getInstance().isShutdown()) {
                                logger.log("Cache task failed to configure " + info.resourcePath + " in tracking table " + info.dsTrackingTable, t);
                            }
                            continue;
                        }
                    } else {
                        if (logger.isDebug()) logger.debug("Skipping configure of "+info.resourcePath+" because tracking table is null");
                    }
                    // An incremental cache gets its initial refresh in this transaction. A
                    // non-incremental auto cache is marked bootstrapped only after the status and
                    // tracking steps above have succeeded.
                    if (CacheApi.isCacheIncremental(meta)) {
                    	//this is the first load
                        try {
                            DefaultCacheManager.getInstance().refreshCache(tcontext, id, null, "Initial load for incremental cache.");
                        }
                        catch (Throwable t) {
                            logger.log("Cache task failed to refresh incremental cache for " + info.resourcePath);
                            continue;
                        }
                    } else {
                        if (info.isAuto) {
                            DefaultCacheManager.getInstance().setCacheBootStrapped(meta.getId(), true);
                        }
                    }
                } else {
                    if (logger.isDebug()) logger.debug("Skipping configure of "+id+" because not found");
                }
            }
        }
        finally {
            if ( connection != null ) {
                connection.close(false);
            }
        }
    }

    /**
     * Each record maps a resource ID to its old name, and the new name is read from the current
     * metadata. Resources that no longer exist are skipped without a log entry, and the rename
     * needs both a status and a tracking table.
     */
    private void performPathChange ( CacheTask task, Session session, TransactionContext tcontext ) {
        if (logger.isDebug()) logger.debug("(rename) Performing tasked rename");
        for ( int i = 0; i < task.pathChangeList.size(); i++ ) {
            PathChangeRecord rec = task.pathChangeList.get(i);
            Metadata meta = tcontext.getRepositoryConnection().getResource(rec.resourceId);
            if ( meta != null ) {
                CacheMetaInfo info = new CacheMetaInfo(meta);
                if ( info.dsStatusTable == null || info.dsTrackingTable == null ) {
                    if (logger.isDebug()) logger.debug("(rename) Not performing rename because no status table");
                } else {
                    if (logger.isDebug()) logger.debug("(rename) Renaming from " + rec.oldName + " to " + meta.getPath());
                    try {
                        CacheSql.CacheMetadata.renameResource(session, info.dsStatusTable, info.dsTrackingTable,
                                                            rec.oldName, info.resourcePath);
                    } catch (Throwable t) {
                        if (!DefaultCacheManager.getInstance().isShutdown()) {
                            logger.log("Cache task failed to rename " + rec.oldName + " to " + info.resourcePath + " in status table " + info.dsStatusTable, t);
                        }
                    }
                }
            }
        }
    }

    /**
     * Expired IDs are not cleared here. They become a clean-up task, which run picks up once the
     * ordinary list is empty.
     */
    private void performExpireTest(CacheTask task, Session session) {
        List<Integer> expired = DefaultCacheManager.getInstance().checkAllExpired(session);
        if ( expired != null ) {
            scheduleCleanupTask(expired);
        }
    }

    private void performClear( CacheTask task, Session session, TransactionContext tcontext ) {
        ClusterManager cm = RepositoryManager.Provider.getInstance().getModuleManager().getClusterManager();
        
        // Clearing is submitted when there is no cluster manager, no server node, or the node is
        // operational. Otherwise this task's clear list is dropped, and its IDs are freed when run
        // removes the task.
        if ((cm == null) || (cm.getServerNode() == null) || cm.getServerNode().isOperational()) {
            cacheClearJobsThrottler.addJob(task);
        }
    }

    /**
     * On each call it reads two configuration values. A positive delay spaces jobs through a
     * single scheduled executor, a positive maximum runs jobs in a bounded pool, and otherwise the
     * job runs at once on the shared pool. Choosing one mode shuts down the executor of any other
     * mode.
     */
    class CacheClearJobsThrottler {
        /**
         * Planned start time of the last scheduled job, in milliseconds. It is the base for
         * spacing the next one.
         */
        private long m_lastJobSubmissionTimestamp;
        private ScheduledExecutorService m_scheduleExecutor = null;
        private ThreadPool m_maxConcurrentJobsThreadPool = null;

        public synchronized void addJob(CacheTask task) {
            int intvlBtwJobsSec = 0;
            int maxJobs = 0;
            CacheClearJob job = null;
            

            // With a 5-second interval, a last start at T and the current time T+2000, the job is
            // scheduled for T+5000 with a 3000 ms delay. The following submission is then aimed at
            // T+10000; a negative delay is raised to zero.
            if((intvlBtwJobsSec = scheduleRequired()) > 0) {
                long currentTimestamp = 0;
                long delayMilliSec = 0;
                long schedule = 0;
            
                // Jobs in both throttled modes sleep 100 ms before each ID, and unthrottled jobs
                // do not sleep.
                job = new CacheClearJob(task, 100);
                
                if(m_scheduleExecutor == null) {
                    m_scheduleExecutor = Executors.newSingleThreadScheduledExecutor();
                }
                
                currentTimestamp = System.currentTimeMillis();
                schedule = m_lastJobSubmissionTimestamp + (intvlBtwJobsSec * 1000);
                delayMilliSec = schedule - currentTimestamp;
                
                if(delayMilliSec < 0) {
                    delayMilliSec = 0;
                }
                
                try {
                    m_scheduleExecutor.schedule(job, delayMilliSec, TimeUnit.MILLISECONDS);
                }
                catch(RejectedExecutionException e) {
                    // If the scheduler rejects the job, it runs at once on the shared pool, and
                    // the delay is reset so spacing is measured from now.
                    logger.warn("Cache clear job failure, failed to submit job to ScheduledExecutorService" + e);
                    ThreadPool.getInstance().runJob(job);
                    delayMilliSec = 0;
                }
                
                m_lastJobSubmissionTimestamp = currentTimestamp + delayMilliSec;
                
                shutdownMaxConcurrentJobsThreadPoolIfActive();
            }
            else if((maxJobs = limitMaxConcurrentJobs()) > 0) {
                job = new CacheClearJob(task, 100);
                
                if(m_maxConcurrentJobsThreadPool == null) {
                    // The pool size is fixed from the value read when the pool is first made. A
                    // later change to the setting takes effect only after a mode switch shuts the
                    // pool down.
                    m_maxConcurrentJobsThreadPool = new ThreadPool("CacheClearJobsPool", maxJobs);
                }
                
                m_maxConcurrentJobsThreadPool.runJob(job);
                
                shutdownSchedulerIfActive();
            }
            else {
                job = new CacheClearJob(task, 0);
                ThreadPool.getInstance().runJob(job);
                
                shutdownSchedulerIfActive();
                shutdownMaxConcurrentJobsThreadPoolIfActive();
            }
        }
        
        /**
         * Returns -1 when the setting cannot be read, so addJob falls through to the next mode.
         */
        private int scheduleRequired() {
            int ret = -1;

            try {
                ret = NewConfig.getInteger("/server/config/debug/delayBetweenCacheGarbageCollectionJobs");
            } catch (Throwable t) {
                logger.warn("Invalid value set for configuration parameter: /server/config/debug/delayBetweenCacheGarbageCollectionJobs",t);
            }
            
            return ret;
        }
        
        private void shutdownSchedulerIfActive() {
            if(m_scheduleExecutor != null) {
                try {
                    // ExecutorService.shutdown lets jobs already submitted still run while
                    // refusing new ones. The field is set to null so the next scheduled submission
                    // creates a fresh executor.
                    m_scheduleExecutor.shutdown();
                    m_scheduleExecutor = null;
                }
                catch (Exception e) {
                    logger.info(e);
                }
            }
        }
        
        /**
         * Returns -1 when the setting cannot be read, so addJob falls back to the shared pool.
         */
        private int limitMaxConcurrentJobs() {
            int ret = -1;

            try {
                ret = NewConfig.getInteger("/server/config/debug/maxConcurrentCacheGarbageCollectionJobs");
            } catch (Throwable t) {
                logger.warn("Invalid value set for configuration parameter: /server/config/debug/maxConcurrentCacheGarbageCollectionJobs",t);
            }
            
            return ret;
        }

        private void shutdownMaxConcurrentJobsThreadPoolIfActive() {
            // The field is set to null only if shutdown returns normally, so the next bounded
            // submission builds a new pool.
            if(m_maxConcurrentJobsThreadPool != null) {
                try {
                    m_maxConcurrentJobsThreadPool.shutdown();
                    m_maxConcurrentJobsThreadPool = null;
                }
                catch (Exception e) {
                    logger.info(e);
                }
            }
        }
    }

    /**
     * Clears old cache data for each ID in the task's clear list. It then queues a status reload
     * for the same IDs on the cache task thread.
     */
    class CacheClearJob implements Runnable {
        private CacheTask task;
        private long throttleMiliSecs;
        
        CacheClearJob(CacheTask task, long throttleMSecs) {
            this.task = task;
            this.throttleMiliSecs = throttleMSecs;
        }

        public void run()  {
            SecurityContext priorContext = null;
            Session session = null;
            RepositoryConnection repoConn = null;
            try {
                // start the thread with the cache-user identity
                priorContext = IdentityService
                        .Provider.getInstance()
                            .beginContext(-1973);

                // Admin session
                session = SessionManager.Provider.getInstance().createAdminSession();

                repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();

                for ( int i = 0; i < task.clearList.size(); i++ ) {
                    int id = task.clearList.get(i);
                    // The throttle sleep comes before each ID, including the first, so ten IDs at
                    // 100 ms take at least one second.
                    if(throttleMiliSecs > 0) {
                        try {
                            Thread.sleep(throttleMiliSecs);
                        }
                        catch(InterruptedException e) {
                            /*ignore*/
                        }
                    }
                    Metadata meta = repoConn.getResource(id);

                    if ( meta != null ) {

                        // Run through the cache status again to determine if there
                        // is any clearing needed (perform the clearing in our
                        // clear data code)
                        String metaPath = meta.getPath().toString();
                        if (logger.isDebug()) logger.debug("(clear) Clearing old data for " + metaPath);
                        CacheMetaInfo info = new CacheMetaInfo(meta);
                        CacheStatus cs = DefaultCacheManager.getInstance().getCacheStatus(repoConn, id);
                        boolean addedCacheClearer = false;
                        try{
                            // If no cache status data exists then assume that there is nothing
                            // else to do.
                            if( cs != null && cs.loadInformation(repoConn) ) {
                                    if (logger.isDebug()) logger.debug("(clear) " + cs.getResourcePath() + " loading status");
                                    // If addCacheClearer returns false, the ID is skipped, and
                                    // removeCacheClearer is not called for it.
                                    if (cs.addCacheClearer()) {
                                        addedCacheClearer=true;
                                        TransactionContext tcontext2 = null;
                                        try{
                                            tcontext2 = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
                                            // A failed status load is logged, and clearing
                                            // continues with whatever status the object already
                                            // holds.
                                            cs.loadStatus(tcontext2, true, null);
                                        }
                                        catch( CompositeRuntimeException cre ) {
                                            logger.warn( "Cache Clear of " + cs.getResourcePath() + " failed with error: " + cre.getMessage(), cre );
                                        }
                                        finally {
                                            if (tcontext2 != null) {
                                                // Don't need to commit anything from above
                                                tcontext2.rollback();
                                            }
                                        }
                                        List<Integer> keysInUse = null;
                                        List<Integer> keysNotInUse = null;
                                        try {
                                            // The key lists are read under both the manager's
                                            // status lock and the status object's monitor, so the
                                            // two lists come from one consistent state.
                                            DefaultCacheManager.getInstance().acquireCacheStatus();
                                            synchronized(cs) { 
                                                keysInUse = cs.getActiveAndInUseCacheKeys();
                                                keysNotInUse = cs.getInactiveCacheKeys();
                                            }
                                        } finally {
                                            DefaultCacheManager.getInstance().releaseCacheStatus();
                                        }
                                        
                                        if (keysNotInUse != null && keysNotInUse.size() > 0) {
                                            if (logger.isDebug()) {
                                                StringBuilder sb = new StringBuilder();
                                                for (int j = 0; j < keysNotInUse.size(); j++) {
                                                    if (j != 0) { sb.append(","); }
                                                    sb.append(keysNotInUse.get(j));
                                                }
                                                logger.debug("inactive  :" + sb.toString());
                                                sb = new StringBuilder();
                                                for (int j = 0; j < keysInUse.size(); j++) {
                                                    if (j != 0) { sb.append(","); }
                                                    sb.append(keysInUse.get(j));
                                                }
                                                logger.debug(" -  inuse:" + sb.toString());
                                            }

                                            // Keep only inactive keys that are not in use
                                            List<Integer> tmpList = new ArrayList<Integer>(keysNotInUse.size());
                                            for ( Integer k : keysNotInUse) {
                                                if (!keysInUse.contains(k)) {
                                                    tmpList.add(k);
                                                }
                                            }
                                            keysNotInUse = tmpList;

                                            List<Integer> obsoleteKeys = null;
                                            // For non-auto caches, only keys the cluster approves
                                            // are kept, in their original order. For example,
                                            // [1,3] with approval for 3 leaves [3]. Auto caches
                                            // use the filtered list unchanged.
                                            if (!info.isAuto) {
                                                // ask the cluster if it is ok to clear data for keysNotInUse
                                                Collection<Integer> canDelete = DefaultCacheManager
                                        				                          .getInstance()
                                        				                              .askClusterClearData (
                                        				                                  info.resourcePath, info.resourceType, keysNotInUse);
                                                for (int j = 0; j < keysNotInUse.size(); j++) {
                                                    Integer k = keysNotInUse.get(j);
                                                    if (canDelete.contains(k)) {
                                                        if(obsoleteKeys==null) {
                                                            obsoleteKeys = new ArrayList<Integer>();
                                                        }
                                                        obsoleteKeys.add(k);
                                                    }
                                                }
                                            } else {
                                                // for auto table: obsoleteKeys==keysNotInUse
                                                obsoleteKeys = keysNotInUse;
                                            }

                                            if (obsoleteKeys != null && obsoleteKeys.size() > 0) {
                                                try {
                                                    // In OTPS mode the buckets are truncated before the
                                                    // status rows are cleared, in the same try, so a
                                                    // truncate failure skips the status clear. The data
                                                    // clear below is attempted even if the status clear
                                                    // failed.
                                                    if ( info.isInOTPSMode() ) {
                                                        CacheSql.CacheDataSql.TargetSql.truncateOTPSBuckets(session, obsoleteKeys, info);
                                                    }
                                                    CacheSql.CacheMetadata.StatusSql.clearOldCacheStatus(session, info.dsStatusTable, info.resourcePath, obsoleteKeys);
                                                } catch (Throwable t) {
                                                    if (!DefaultCacheManager.getInstance().isShutdown()) {
                                                        if (!DefaultCacheManager.getInstance().isShutdown()) {
                                                            logger.log("Cache task failed to clear old cache status for " + metaPath, t);
                                                        }
                                                    }
                                                }

                                                // With no storage targets there is no data to clear,
                                                // so the gap is logged unless the resource is a
                                                // cache policy.
                                                if ( info.storageTargets == null || info.storageTargets.isEmpty() ) {
                                                    if(!CacheGroupApi.isCachePolicy(meta)) {
                                                        logger.log("Cannot clear cache for '" + metaPath + "' " +
                                                                "because it is misconfigured.  No storage targets are " +
                                                                "defined.");
                                                    }
                                                } else {
                                                    try {
                                                        if ( ! info.isInOTPSMode() ) {
                                                            CacheSql.CacheDataSql.TargetSql.clearOldCacheData(session, info.storageTargets, obsoleteKeys);
                                                        }
                                                    } catch (Throwable t) {
                                                        if (!DefaultCacheManager.getInstance().isShutdown()) {
                                                            logger.log("Cache task failed to clear old cache data for " + metaPath, t);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // clear orphan cache data
                                        if (info.storageTargets != null && 
                                            ! info.isInOTPSMode() &&
                                            ! info.storageTargets.isEmpty() &&
                                              !NewConfig.getBoolean("/server/config/debug/disableCacheOrphanGarbageCollection")) {
                                            // Orphan clearing runs whenever the clearer was
                                            // claimed, even with no obsolete keys. It is skipped
                                            // in OTPS mode, with no targets, or when disabled by
                                            // configuration, and its failures are logged only at
                                            // debug level.
                                            try {
                                                CacheSql.CacheDataSql.TargetSql.clearOrphanCacheData(session, repoConn, info.storageTargets, info.dsStatusTable, metaPath);
                                            } catch (Throwable t) {
                                                if (!DefaultCacheManager.getInstance().isShutdown()) {
                                                    logger.debug("Cache task failed to clear orphan cache data for " + metaPath, t);
                                                }
                                            }
                                        }
                                    }
                            }
                        }finally {
                            // The clearer is released only by the job that claimed it, including
                            // when an exception escapes.
                            if(addedCacheClearer) {
                                cs.removeCacheClearer();
                            }
                        }
                    } else {
                        if (logger.isDebug()) logger.debug("(clear) Unable to clearing old data for " + id + " because resource doesn't exist.");
                    }
                }

                // Schedule a reload of the status of the cleared resources
                CacheTask loadStatusTask = new CacheTask();
                // The reload task shares this task's clearList object, so addTask may remove
                // already pending IDs from it in place. This step is reached only if the loop
                // completed without an uncaught exception.
                loadStatusTask.loadStatusList = task.clearList;
                CacheTaskThread.this.addTask(loadStatusTask);
            }
            finally {
                // Cleanup runs in reverse order of acquisition: the connection is closed, then the
                // session, and the prior identity is restored last.
                if ( repoConn != null ) {
                    try {
                        repoConn.close(false);
                    } catch (Exception e) {
                        logger.info(e);
                    }
                }
                if ( session != null ) {
                    session.close(Session.REASON_DISCONNECTED);
                }
                if ( priorContext != null ) {
                    IdentityService.Provider.getInstance().setContext(priorContext);
                }
            }
        }
    }

    private void performStatusLoad (CacheTask task, TransactionContext tcontext) {
        if (logger.isDebug()) {
        }

        // The null check in the condition lets the loop handle a task whose status list is absent,
        // which ends it at once.
        for ( int i = 0; task.loadStatusList != null && i < task.loadStatusList.size(); i++ ) {
            Integer id = task.loadStatusList.get(i);
            synchronized(tasks) {
                // The ID is released before its load starts, so a request that arrives during the
                // load queues a new load instead of being dropped as a duplicate.
                uniqueStatusLoadIDs.remove(id);
            }
            // replaceIfExist is passed through from the task to the manager's lookup.
            CacheStatus cs = DefaultCacheManager.getInstance().getCacheStatus(tcontext.getRepositoryConnection(), id.intValue(), task.replaceIfExist);
            if ( cs != null ) {
                try {
                    if (logger.isDebug()) logger.debug("(status) Loading status for resource " + cs.getResourcePath());
                    if (cs.loadInformation(tcontext.getRepositoryConnection())) {
                            if (logger.isDebug()) logger.debug("(status) " + cs.getResourcePath() + " loading status");                        	
                        cs.loadStatus(tcontext, true, null);
                    }
                }
                catch( CompositeRuntimeException cre ) {
                    logger.warn( "Cache status load of " + cs.getResourcePath() + " failed with error: " + cre.getMessage(), cre );
                }
                finally {
                    // Any problems/exceptions that cause above to fail should not prevent the below from working
                    synchronized( cs ) {
                        cs.notifyAll();
                    }
                }
            }
        }

        // Refreshes the expiry spacing after loading. For example, a change from 0 to 120,000
        // makes run switch from untimed waits to a deadline two minutes after the last expiry
        // test.
        long newExpire = DefaultCacheManager.getInstance().getShortestExpire();
        if (logger.isDebug() && newExpire != shortestExpire) {
            logger.debug("Shortest expire time changed to "+newExpire);
        }
        shortestExpire = newExpire;
    }

    /**
     * For each data source path in the set, the resource is looked up with arguments (short) 8 and
     * 1. Its status and tracking tables are then cleared through clearIdJoinCluster, and a path
     * that fails to parse is logged.
     */
    private void performCleanupForJoin(CacheTask task, Session session, TransactionContext tcontext) {
        if (logger.isDebug()) {
            logger.debug("Cleaning up entries in status and tracking tables due to join cluster event.");
        }
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        for (Iterator it = task.clearDsSet.iterator(); it.hasNext();) {
            String dsPath = (String) it.next();
            if (logger.isDebug()) {
                logger.debug("Cleaning up entries for datasource " + dsPath);
            }
            Path p = null;
            Exception dsFailure;
            try {
                p = new Path(dsPath);
            }catch(java.lang.RuntimeException ex){
                dsFailure = new ApiException("IllegalState", 9901151, new Object[] {dsPath});
                logger.log(dsFailure);
            }
            Resource ds = repoConn.getResource(p, (short) 8, 1);
            if (ds != null) {
                String dsStatusTable = CacheApi.getDataSourceStatusTable(ds);
                String dsTrackingTable = CacheApi.getDataSourceTrackingTable(ds);
                CacheSql.CacheMetadata.clearIdJoinCluster(session, dsStatusTable, dsTrackingTable);
            }
        }
    }

}
