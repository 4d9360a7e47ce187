/*
 * Schedules, runs, cancels and persists background tasks for three shared manager instances, each
 * keeping an id-ordered map of ActiveTask records linked into parent/child trees and dependency
 * chains, and mirroring every change to the repository through updateTasks. Callers register task
 * types, run globalInitialize and then initialize (which reloads unfinished tasks), and schedule
 * work singly, as serial chains, as children, or as a TaskContext batch. kickOffTasks hands ready
 * tasks to the thread pool up to a concurrency limit. When a TaskRunner ends, it folds its outcome
 * into its ancestors under the manager's monitor, completes and removes finished subtrees, starts
 * more work, and only then invokes the cancel and complete callbacks. Time-remaining estimates
 * simulate the queue over that many slots, and a timer pushes scanUpdate to unfinished tasks every
 * five seconds.
 */
package com.telrator.server.task;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.api.ApiException;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.task.TaskCategory;
import com.telrator.common.task.TaskStatus;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.repository.PersistedTask;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Sequence;
import com.telrator.server.repository.TaskCriteria;
import com.lanlelix.discovery.ex.DiscoveryRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

/**
 * Main task manager.
 *
 */
public class TaskManager
{
    private static Logger logger = Logger.getLogger(TaskManager.class);

    /** temporary config values until a config entry is created */
    private static final String HACK_INTROSPECT = "INTROSPECT_TEMPORARY_HACK_UNTIL_A_CONFIG_ENTRY_IS_CREATED";
    /**
     * Both strings are compared by reference, not by equals, in getMaxConcurrentTasks and
     * cancelAll. Passing one of these exact constants to the constructor therefore selects a fixed
     * concurrency limit instead of a config lookup, and for the introspection constant it also
     * selects the chain-unlinking step on cancel.
     */
    private static final String HACK_TRANSIENT = "TRANSIENT_TEMPORARY_HACK_UNTIL_A_CONFIG_ENTRY_IS_CREATED";

    /**
     * Static initializers run in textual order, so this list must be declared above the three
     * instance fields. Each constructor appends itself here, and a later declaration would leave
     * the list null when those constructors run. The static cancelTask walks this list.
     */
    private static List<TaskManager> allTaskManagers = new ArrayList<TaskManager>();
    /**
     * The discovery instance reads its limit from this config path. The identical literal in
     * cancelAll is the same interned String, so the reference comparison there matches only this
     * instance and enables cascading cancellation to dependents.
     */
    private static TaskManager discoveryInstance = new TaskManager("/discovery/index/maximumConcurrentTasks");
    private static TaskManager introspectionInstance = new TaskManager(HACK_INTROSPECT);
    private static TaskManager transientInstance = new TaskManager(HACK_TRANSIENT);

    public static TaskManager getDiscoveryInstance() {
        return discoveryInstance;
    }

    public static TaskManager getIntrospectionInstance() {
        return introspectionInstance;
    }

    public static TaskManager getTransientInstance() {
        return transientInstance;
    }

    /** task runner **/
    private class TaskRunner extends CompositeRunnable
    {
        /**
         * The record this runner executes. It is shared with the manager, and its status and
         * counters are only changed while holding the manager's monitor.
         */
        private ActiveTask task;

        public TaskRunner(ActiveTask task) {
            // The base class receives the printable task name and the user id of the task's owner.
            super(taskToString(task.taskInstance), task.userId);
            this.task = task;
        }

        /**
         * Runs the task body under the owner's identity and turns the outcome into one of the
         * three *_WAITING statuses. It then takes the manager's monitor to record the result,
         * propagate it up the tree, complete and remove finished tasks, persist the changes and
         * start queued work. Finally, outside the lock, it fires complete callbacks.
         */
        public void run() {
            int errorCode = 0;
            String errorMessage = null;
            TaskStatus newStatus;
            try {
                // The identity context is opened before the body and cleared in the finally block
                // even when the body throws, so a pooled thread never carries this user into its
                // next job.
                IdentityService.Provider.getInstance().beginContext(task.userId);
                try {
                    if (logger.isDebug()) logger.debug("Started task " + taskToString(task.taskInstance));
                    if (logger.isDebug()) logger.debug("Started task " + taskToString(task.taskInstance));
                    task.taskInstance.run();
                    if (logger.isDebug()) {
                        if (task.isCancelled)
                            logger.debug("Cancelled task " + taskToString(task.taskInstance));
                        else
                            logger.debug("Finished task " + taskToString(task.taskInstance));
                    }
                    // pendingStatus may already have been worsened by children through
                    // propagateStatusOnFinish, and bumpStatus keeps the worse value. For example,
                    // a child failed earlier, leaving FAIL_WAITING, and this body returned
                    // normally: bumpStatus(FAIL_WAITING, FINISH_WAITING) stays FAIL_WAITING. A
                    // cancelled run with a clean pendingStatus yields CANCEL_WAITING.
                    newStatus = bumpStatus(task.pendingStatus, (task.isCancelled ? TaskStatus.CANCEL_WAITING : TaskStatus.FINISH_WAITING));
                }
                catch (DiscoveryRuntimeException t) {
                    // Warnings are logged only at debug or info level and keep just the exception
                    // message. Other discovery failures are always logged and store the full stack
                    // trace as the error message.
                    if(t.isWarning()) {
                        if(logger.isDebug())
                            logger.debug("Task failed: " + taskToString(task.taskInstance), t);
                        else if (logger.isInfo())
                            logger.info("Task failed: " + taskToString(task.taskInstance), t);
                        errorCode = t.getCode();
                        errorMessage = t.getMessage();
                    } else {
                        logger.log("Task failed: " + taskToString(task.taskInstance), t);
                        errorCode = t.getCode();
                        errorMessage = printStackTrace(t);
                    }
                    newStatus = TaskStatus.FAIL_WAITING;
                }
                catch (CompositeRuntimeException t) {
                    // Unlike the discovery branch, logging here is at debug or info whether or not
                    // it is a warning. The warning flag only decides between storing the message
                    // or the whole stack trace.
                    if(logger.isDebug())
                        logger.debug("Task failed: " + taskToString(task.taskInstance), t);
                    else if (logger.isInfo())
                        logger.info("Task failed: " + taskToString(task.taskInstance), t);
                    if(t.isWarning()) {
                        errorCode = t.getCode();
                        errorMessage = t.getMessage();
                    } else {
                        errorCode = t.getCode();
                        errorMessage = printStackTrace(t);
                    }
                    newStatus = TaskStatus.FAIL_WAITING;
                }
                catch (Throwable t) {
                    // Any other throwable, including Errors, is logged and recorded with the code
                    // -1 and its stack trace, so the task still reaches FAIL_WAITING instead of
                    // staying RUNNING.
                    logger.log("Task failed: " + taskToString(task.taskInstance), t);
                    errorCode = -1;
                    errorMessage = printStackTrace(t);
                    newStatus = TaskStatus.FAIL_WAITING;
                }
            }
            finally {
                IdentityService.Provider.getInstance().clearCurrentContext();
            }

            // The end time and the task's own row count are captured before taking the monitor, so
            // the task's rowsProcessed call runs without the manager's lock held.
            long endTime = System.currentTimeMillis();
            long rowsProcessed = task.taskInstance.rowsProcessed();

            ArrayList<ActiveTask> tasksToComplete = new ArrayList<ActiveTask>();
            synchronized (TaskManager.this) {
                TaskStatus prevStatus = task.status;
                task.status = newStatus;
                // The previous status is RUNNING or CANCEL_PENDING here, so this decrements the
                // running count and frees a slot for kickOffTasks below.
                updateNumTasksRunning(task, prevStatus);

                // During shutdown all bookkeeping is skipped. The notify wakes shutdown(), which
                // is waiting on this same monitor for numTasksRunning to reach zero.
                if (isShutdown) {
                    TaskManager.this.notify();
                    return;
                }

                // Existing values are overwritten only by a real error. A code or message already
                // copied up from a failed child is kept when this task itself succeeded.
                if (errorCode != 0) task.errorCode = errorCode;
                if (errorMessage != null) task.errorMessage = errorMessage;
                task.endTime = endTime;
                // Added rather than assigned, because propagateStatusOnFinish has already added
                // the rows of finished descendants to this task.
                task.rowsProcessed += rowsProcessed;

                HashSet<ActiveTask> tasksToUpdate = new HashSet<ActiveTask>();

                tasksToUpdate.add(task);
                // Propagation must come first: it moves waiting ancestors to worse statuses and
                // adds them to tasksToUpdate. completeTasks then decides which of this task and
                // its ancestors are fully done and collects them for removal.
                propagateStatusOnFinish(task, tasksToUpdate);
                completeTasks(task, tasksToUpdate, tasksToComplete);

                // The changes are persisted before the completed subtrees leave the maps.
                // kickOffTasks then refills the slot this task released.
                updateTaskStatus(tasksToUpdate);
                removeAll(tasksToComplete);

                kickOffTasks();
            }

            // This runs after the synchronized block has exited, so complete() implementations
            // execute without the manager's monitor held. No cancel list is passed because nothing
            // is being cancelled here.
            invokeCancelAndComplete(null, tasksToComplete);
        }

        /**
         * Renders the full stack trace, including causes, into a string that is stored as the
         * task's error message.
         */
        private String printStackTrace(Throwable t) {
            StringWriter writer = new StringWriter();
            t.printStackTrace(new PrintWriter(writer));
            return writer.toString();
        }
    }

    /** instance key used for task lookup **/
    private class TaskKey
    {
        /**
         * A key is a snapshot of the task's identifying values taken at construction. Two tasks
         * are considered the same job when the registered type name, all three resource id lists,
         * chunk number, chunk size and flags match.
         */
        private String taskType;
        private List<Integer> resourceIds;
        private List<Integer> fromResourceIds;
        private List<Integer> toResourceIds;
        private long chunkNumber;
        private long chunkSize;
        private int flags;

        /**
         * Only registered classes can form a key. For an unregistered class the type name is null
         * and construction fails with IllegalStateException.
         */
        public TaskKey(Task taskInstance) {
            taskType = reverseTaskTypes.get(taskInstance.getClass());
            if(taskType == null) throw new IllegalStateException("Unknown task type: " + taskInstance.getClass());
            resourceIds = taskInstance.getResourceIds();
            fromResourceIds = taskInstance.getFromResourceIds();
            toResourceIds = taskInstance.getToResourceIds();
            chunkNumber = taskInstance.getChunkNumber();
            chunkSize = taskInstance.getChunkSize();
            flags = taskInstance.getFlags();
        }

        @Override
        public int hashCode() {
            // Sums the component hashes, so equal keys produce equal hashes as equals requires; a
            // null list contributes 0. Each long is folded by XOR of its value with itself shifted
            // right by 32, for example a chunkNumber of 5 contributes 5.
            return taskType.hashCode() +
                (resourceIds != null ? resourceIds.hashCode() : 0) +
                (fromResourceIds != null ? fromResourceIds.hashCode() : 0) +
                (toResourceIds != null ? toResourceIds.hashCode() : 0) +
                (int) (chunkNumber ^ (chunkNumber >> 32)) +
                (int) (chunkSize ^ (chunkSize >> 32)) +
                flags;
        }

        @Override
        public boolean equals(Object obj) {
            if(obj instanceof TaskKey) {
                TaskKey other = (TaskKey) obj;
                // The comparisons use exactly the fields that feed hashCode, and the resource
                // lists are compared element by element in order, so [1,2] and [2,1] are different
                // keys.
                return taskType.equals(other.taskType) &&
                    equals(resourceIds, other.resourceIds) &&
                    equals(fromResourceIds, other.fromResourceIds) &&
                    equals(toResourceIds, other.toResourceIds) &&
                    chunkNumber == other.chunkNumber &&
                    chunkSize == other.chunkSize &&
                    flags == other.flags;
            }
            else {
                return false;
            }
        }

        /**
         * Null-tolerant list comparison: two nulls are equal, null never equals a non-null list
         * (even an empty one), and otherwise List.equals decides.
         */
        private boolean equals(List<Integer> list1, List<Integer> list2) {
            if (list1 == null && list2 == null) {
                return true;
            }
            if (list1 != null && list2 != null) {
                return list1.equals(list2);
            }
            return false;
        }
    }

    /**
     * Static and shared by all three managers, so ids drawn for any manager come from this single
     * sequence object. It is set by globalInitialize and nulled by globalShutdown, and every
     * scheduling path calls getNextValue on it.
     */
    private static Sequence taskIdSequence;
    /**
     * Passed to every repository updateTasks and clearTasks call made by any manager.
     */
    private static Sequence taskCidSequence;
    /**
     * Registration maps keyed by exact class. Lookups use getClass(), so a subclass of a
     * registered task class is unknown unless it is registered itself.
     */
    private ConcurrentHashMap<String,Class> taskTypes;
    private ConcurrentHashMap<Class, String> reverseTaskTypes;
    private ConcurrentHashMap<Class, TaskCategory> taskCategories;
    private ConcurrentHashMap<String,Integer> taskIndentLevels;
    /**
     * Ordered by task id. kickOffTasks therefore starts the lowest eligible ids first, and the
     * time estimates walk tasks in id order.
     */
    private TreeMap<Long,ActiveTask> taskMap;
    /**
     * Keyed by the Task object itself, so duplicate detection relies on the Task class's equals
     * and hashCode. A task leaves this map together with its id entry in removeAll.
     */
    private HashMap<Task,Long> reverseTaskMap;
    /**
     * Counts tasks that are RUNNING or CANCEL_PENDING. It is changed only through
     * updateNumTasksRunning and read under the monitor by kickOffTasks and shutdown.
     */
    private int numTasksRunning;
    private Timer taskScanTimer;
    private static final int SCAN_UPDATE_INTERVAL = 5000;
    private boolean isShutdown;
    private final String maxConcurrentTasksConfigEntry;

    /**
     * Only the three static instances are ever constructed. Each one owns its own maps, and they
     * share only the static sequences and the allTaskManagers list.
     */
    private TaskManager(String maxConcurrentTasksConfigEntry) {
        this.maxConcurrentTasksConfigEntry = maxConcurrentTasksConfigEntry;
        taskTypes = new ConcurrentHashMap<String,Class>();
        reverseTaskTypes = new ConcurrentHashMap<Class, String>();
        taskCategories = new ConcurrentHashMap<Class, TaskCategory>();
        taskIndentLevels = new ConcurrentHashMap<String,Integer>();
        taskMap = new TreeMap<Long,ActiveTask>();
        reverseTaskMap = new HashMap<Task,Long>();
        numTasksRunning = 0;
        allTaskManagers.add(this);
    }

    /**
     * Initialize the global task manager for all instances of task managers.
     */
    public static void globalInitialize() {
        // Must run before any scheduling or initialize call, since those dereference both
        // sequences.
        Repository repository = RepositoryManager.Provider.getInstance().getRepository();
        taskIdSequence = repository.getSequence("task.id", 1000, 1);
        taskCidSequence = repository.getSequence("task.cid", 200, 1);
    }

    /**
     * Initialize the task manager.
     */
    public synchronized void initialize() {
        // Requires globalInitialize and type registration first: the repository query and the
        // transient purge both read taskTypes. Loading happens in three passes: read the records,
        // link parents and dependents by id, and then repair statuses left by an interrupted run.
        isShutdown = false;
        Repository repository = RepositoryManager.Provider.getInstance().getRepository();

        // Transient tasks are cleared from the repository before the active set is read, so none
        // of them are reloaded.
        purgeTransientTasks();

        List<PersistedTask> persistedTasks = repository.getActiveTasks(taskTypes.keySet());
        for (PersistedTask persistedTask : persistedTasks) {
            try {
                // A record that cannot be rebuilt into an ActiveTask is logged and skipped. The
                // rest of the load continues.
                enqueueMaps(new ActiveTask(persistedTask, taskTypes));
            }
            catch (Throwable ex) {
                logger.log(ex);
            }
        }

        // Linking needs a second pass because a parent or dependent may have a higher id than the
        // task that refers to it. A referenced id that was not loaded is ignored, leaving that
        // link absent.
        for (ActiveTask task : taskMap.values()) {
            if (task.parentTaskId != 0) {
                task.parent = taskMap.get(task.parentTaskId);
                if (task.parent != null) {
                    if (task.parent.children == null)
                        task.parent.children = new ArrayList<ActiveTask>();
                    task.parent.children.add(task);
                }
            }

            // dependentIds lists the tasks waiting on this one. Each dependent that was loaded
            // gets one more dependency to wait for and is added to this task's in-memory
            // dependents list.
            if(task.dependentIds != null) {
                for(long id : task.dependentIds) {
                    ActiveTask dependent = taskMap.get(id);
                    if(dependent != null) {
                        dependent.waitingOnDependenciesCount++;
                        if(task.dependents == null)
                            task.dependents = new ArrayList<ActiveTask>();
                        task.dependents.add(dependent);
                    }
                }
            }
        }

        HashSet<ActiveTask> tasksToUpdate = new HashSet<ActiveTask>();
        ArrayList<ActiveTask> tasksToComplete = new ArrayList<ActiveTask>();
        long endTime = System.currentTimeMillis();

        // A task stored as RUNNING was interrupted by the previous shutdown and is queued again.
        // One stored as CANCEL_PENDING is treated as cancelled as of now, and is then propagated
        // and completed like a runner finishing.
        for (ActiveTask task : taskMap.values()) {
            if (task.status == TaskStatus.RUNNING) {
                task.status = TaskStatus.RUN_PENDING;
                tasksToUpdate.add(task);
            } else if (task.status == TaskStatus.CANCEL_PENDING) {
                // enqueueMaps reset pendingStatus to FINISH_WAITING, so this yields CANCEL_WAITING
                // unless pendingStatus was already FAIL_WAITING.
                task.status = bumpStatus(task.pendingStatus, TaskStatus.CANCEL_WAITING);
                task.endTime = endTime;
                tasksToUpdate.add(task);
                propagateStatusOnFinish(task, tasksToUpdate);
                completeTasks(task, tasksToUpdate, tasksToComplete);
            }

            updateNumTasksRunning(task, null);
        }

        updateTaskStatus(tasksToUpdate);
        removeAll(tasksToComplete);
        invokeCancelAndComplete(null, tasksToComplete);
        kickOffTasks();

        // A new timer is created on every initialize, and shutdown cancels it. Its first scan
        // fires one interval after start.
        taskScanTimer = new Timer("TaskManager Scan Update");
        taskScanTimer.schedule(new ScanUpdate(), SCAN_UPDATE_INTERVAL, SCAN_UPDATE_INTERVAL);
    }

    /**
     * Globally shutdown the task manager for all instances of the task managers.
     */
    public static synchronized void globalShutdown() {
        // Until globalInitialize runs again, any call that draws an id or writes through
        // updateTasks receives a null sequence.
        taskIdSequence  = null;
        taskCidSequence = null;
    }

    /**
     * Shutdown the local task manager.
     *
     * This waits for MAX_SHUTDOWN_WAIT_MILLIS and then is forced
     * to shutdown.
     */
    public synchronized void shutdown() {
        // Set first so that runners finishing from now on only decrement the count and notify, and
        // kickOffTasks starts nothing. Requires a prior initialize, because the timer is
        // dereferenced next.
        isShutdown = true;
        taskScanTimer.cancel();
        taskScanTimer = null;

        // Only RUNNING tasks are asked to cancel. Their runners then report back through the
        // notify path, and RUN_PENDING tasks are left in the repository to be reloaded later.
        for (ActiveTask task : taskMap.values()) {
            if (task.status == TaskStatus.RUNNING) {
                task.taskInstance.cancel();
            }
        }

        // Waits at most ten seconds in total. wait releases the monitor so finishing runners can
        // enter and decrement the count. After a wake-up, or an interruption that is swallowed,
        // the remaining time is recomputed; for example, waking after 4000 ms leaves 6000.
        final long MAX_SHUTDOWN_WAIT_MILLIS = 10 * 1000;
        long startTime = System.currentTimeMillis();
        while (numTasksRunning > 0) {
            long remaining = MAX_SHUTDOWN_WAIT_MILLIS - (System.currentTimeMillis() - startTime);
            if (remaining <= 0) break;
            try {
                wait(remaining);
            }
            catch (InterruptedException ex) {
                // retry
            }
        }

        // The in-memory maps are emptied even if some runners are still executing. The repository
        // keeps their records, so the next initialize reloads them.
        taskMap.clear();
        reverseTaskMap.clear();
    }

    /**
     * Return all the task managers.
     */
    public static List<TaskManager> getAllTaskManagers() {
        return Collections.unmodifiableList(allTaskManagers);
    }

    /**
     * Clear completed tasks.
     * 
     * @param typesToPreserve   types to preserve
     */
    public void clearCompletedTasks(Set<String> typesToPreserve) {
        // Registered types not named in typesToPreserve form the purge set. typesToPreserve must
        // be non-null. Completed tasks of both sets are cleared with two repository calls that
        // differ only in the type set and the boolean flag passed.
        Set<String> purgeTaskTypes = new HashSet<String>();
        for(String taskType: taskTypes.keySet()) {
            if(!typesToPreserve.contains(taskType)) {
                purgeTaskTypes.add(taskType);
            }
        }

        RepositoryManager.Provider.getInstance()
            .getRepository().clearTasks(
                new TaskCriteria(TaskStatus.getCompletedStatuses(), typesToPreserve), false, taskCidSequence);

        RepositoryManager.Provider.getInstance()
            .getRepository().clearTasks(
                new TaskCriteria(TaskStatus.getCompletedStatuses(), purgeTaskTypes), true, taskCidSequence);
    }

    /**
     * Purge transient tasks.
     */
    private void purgeTransientTasks() {
        // Collects the simple class names of registered classes that implement TransientTask. All
        // of their tasks are then cleared whatever their status, since the criteria carry a null
        // status set and no sequence is passed.
        Set<String> transientTaskTypes = new HashSet<String>();
        for(Class taskType : taskTypes.values()) {
            if(TransientTask.class.isAssignableFrom(taskType))
                transientTaskTypes.add(taskType.getSimpleName());
        }
        RepositoryManager.Provider.getInstance()
            .getRepository().clearTasks(
                new TaskCriteria(null, transientTaskTypes), true, null);
    }

    /**
     * Enqueue local map tasks to active task list.
     */
    private void enqueueMaps(ActiveTask task) {
        // pendingStatus starts at FINISH_WAITING, the mildest outcome. bumpStatus can only move it
        // toward CANCEL_WAITING or FAIL_WAITING as descendants finish.
        taskMap.put(task.taskId, task);
        reverseTaskMap.put(task.taskInstance, task.taskId);
        task.pendingStatus = TaskStatus.FINISH_WAITING;
    }

    /**
     * Update the number of tasks currently running.
     */
    private void updateNumTasksRunning(ActiveTask task, TaskStatus prevStatus) {
        // Adjusts the running count for one status transition. Entering RUNNING from anything else
        // adds one. Entering any waiting or terminal status from RUNNING or CANCEL_PENDING removes
        // one. Other transitions change nothing; for example RUNNING to CANCEL_PENDING keeps
        // counting the task until its runner returns, and RUN_PENDING to CANCELLED never counted
        // it.
        switch (task.status) {
            case RUNNING:
                if (prevStatus != TaskStatus.RUNNING)
                    ++numTasksRunning;
                break;
            case FINISH_WAITING:
            case FINISHED:
            case CANCEL_WAITING:
            case CANCELLED:
            case FAIL_WAITING:
            case FAILED:
                if (prevStatus == TaskStatus.RUNNING || prevStatus == TaskStatus.CANCEL_PENDING)
                    --numTasksRunning;
                break;
        }
    }

    /**
     * Propagate status on task finished.
     */
    private void propagateStatusOnFinish(ActiveTask task, HashSet<ActiveTask> tasksToUpdate) {
        // Precondition: the finishing task must be in one of the three waiting statuses. Anything
        // else throws IllegalStateException before any ancestor is touched.
        switch (task.status) {
            case FINISH_WAITING:
            case CANCEL_WAITING:
            case FAIL_WAITING:
                break;
            default:
                throw new IllegalStateException();
        }

        // Every ancestor up to the root is visited, not just the parent. Ancestors still running
        // or pending remember the outcome in pendingStatus, which TaskRunner applies when their
        // own body ends. Ancestors whose own run already ended change status directly and are
        // queued for persistence; for example, a FAIL_WAITING child turns a FINISH_WAITING parent
        // into FAIL_WAITING.
        for (ActiveTask parent = task.parent; parent != null; parent = parent.parent) {
            switch (parent.status) {
                case RUNNING:
                case CANCEL_PENDING:
                case RUN_PENDING:
                    parent.pendingStatus = bumpStatus(parent.pendingStatus, task.status);
                    break;
                case FINISH_WAITING:
                case CANCEL_WAITING:
                case FAIL_WAITING:
                    TaskStatus newStatus = bumpStatus(parent.status, task.status);
                    if (newStatus != parent.status) {
                        parent.status = newStatus;
                        tasksToUpdate.add(parent);
                    }
                    break;
                case FINISHED:
                case CANCELLED:
                case FAILED:
                    // should never happen
                    throw new IllegalStateException();
            }

            // Each ancestor's end time becomes the latest of its descendants' times, and every
            // ancestor gains this task's rows. The first non-zero error code and first non-null
            // message reaching an ancestor are kept, and later ones do not replace them.
            parent.endTime = Math.max(parent.endTime, task.endTime);
            parent.rowsProcessed += task.rowsProcessed;

            if (parent.errorCode == 0) parent.errorCode = task.errorCode;
            if (parent.errorMessage == null) parent.errorMessage = task.errorMessage;
        }
    }

    /**
     * Bump to the more severe of the two statuses.
     *
     * The order is:
     *      FAIL_WAITING - 0;
     *      CANCEL_WAITING - 1;
     *      FINISH_WAITING - 2
     *
     * @param currentStatus     current status
     * @param bumpStatus        bump status
     *
     * @return new error status
     */
    private TaskStatus bumpStatus(TaskStatus currentStatus, TaskStatus bumpStatus) {
        // Severity order is FAIL_WAITING, then CANCEL_WAITING, then FINISH_WAITING. A
        // FINISH_WAITING bump or a current FAIL_WAITING leaves the current value. Otherwise the
        // result is FAIL_WAITING for a failing bump and CANCEL_WAITING for anything else. For
        // example, (CANCEL_WAITING, FAIL_WAITING) gives FAIL_WAITING, and (FINISH_WAITING,
        // CANCEL_WAITING) gives CANCEL_WAITING.
        if (bumpStatus == TaskStatus.FINISH_WAITING || currentStatus == TaskStatus.FAIL_WAITING)
            return currentStatus;

        return (bumpStatus == TaskStatus.FAIL_WAITING ? TaskStatus.FAIL_WAITING : TaskStatus.CANCEL_WAITING);
    }

    /**
     * Get the max concurrent tasks.
     *
     * @return max concurrent tasks
     */
    public int getMaxConcurrentTasks() {
        // Reference comparison against the sentinel constants gives fixed limits of 100 and 10000.
        // Any other entry is read from NewConfig on every call, so a changed value applies at the
        // next kickOffTasks or estimate.
        if(maxConcurrentTasksConfigEntry == HACK_INTROSPECT) return 100;
        if(maxConcurrentTasksConfigEntry == HACK_TRANSIENT)  return 10000;
        return NewConfig.getInteger(maxConcurrentTasksConfigEntry);
    }

    /**
     * Kick off tasks.
     */
    private synchronized void kickOffTasks() {
        // Synchronized, and Java monitors are reentrant, so callers already holding the monitor
        // can invoke it. It returns immediately during shutdown or when the running count has
        // already reached the limit.
        if (isShutdown) return;

        int maxConcurrentTasks = getMaxConcurrentTasks();
        if (numTasksRunning >= maxConcurrentTasks)
            return;

        ArrayList<PersistedTask> ptasks = new ArrayList<PersistedTask>();
        Iterator<Map.Entry<Long,ActiveTask>> entries = taskMap.entrySet().iterator();
        // Scans tasks in ascending id order and stops as soon as the count reaches the limit. With
        // a limit of 3 and 2 running, at most one more task starts per call.
        while (numTasksRunning < maxConcurrentTasks && entries.hasNext()) {
            Map.Entry<Long,ActiveTask> entry = entries.next();
            ActiveTask task = entry.getValue();
            if (task.readyToRun()) {
                // The job is submitted before the status is set to RUNNING. The runner can only
                // record its own outcome under this same monitor, which this thread holds until
                // the call returns, so the two updates cannot interleave.
                ThreadPool.runNormalPriorityJob(new TaskRunner(task));
                task.startTime = System.currentTimeMillis();
                task.status = TaskStatus.RUNNING;

                // A partial record carrying only id, status and start time, so that the update
                // touches just those columns of the stored task.
                PersistedTask ptask = new PersistedTask();
                ptask.task_id = task.taskId;
                ptask.status = task.status.name();
                ptask.start_time = task.startTime;
                ptasks.add(ptask);

                // Passing RUN_PENDING as the previous status makes this count the newly RUNNING
                // task.
                updateNumTasksRunning(task, TaskStatus.RUN_PENDING);
            }
        }

        // One batched repository call covers every task started in this pass. It is made even when
        // nothing started.
        RepositoryManager.Provider.getInstance()
            .getRepository().updateTasks(ptasks, taskCidSequence);
    }

    /**
     * Mark the task complete once all of its children are complete,
     * then complete its parent in turn.
     *
     * @param task            task to complete
     * @param tasksToUpdate   tasks to update
     * @param tasksToComplete tasks to complete
     */
    private void completeTasks(ActiveTask task, HashSet<ActiveTask> tasksToUpdate, ArrayList<ActiveTask> tasksToComplete) {
        // A task is complete when it has no children or when every child is already complete. Its
        // own waiting status then becomes the matching terminal one; other statuses, such as the
        // CANCELLED given to a child of a cancelled parent, are left unchanged.
        if (task.children != null) {
            task.isComplete = true;
            for (ActiveTask childTask : task.children) {
                if (!childTask.isComplete) {
                    task.isComplete = false;
                    break;
                }
            }
        } else {
            task.isComplete = true;
        }

        if (task.isComplete) {
            switch (task.status) {
                case FINISH_WAITING:
                    task.status = TaskStatus.FINISHED;
                    break;
                case CANCEL_WAITING:
                    task.status = TaskStatus.CANCELLED;
                    break;
                case FAIL_WAITING:
                    task.status = TaskStatus.FAILED;
                    break;
            }

            // A completed task is both persisted and later removed from the maps. The caller does
            // this after its synchronized work, and the callbacks run afterward.
            tasksToUpdate.add(task);
            tasksToComplete.add(task);
            // Releases one dependency for each task waiting on this one. This applies to cancelled
            // and failed completions as well as to successful ones.
            if(task.dependents != null) {
                for(ActiveTask dependent : task.dependents) {
                    dependent.waitingOnDependenciesCount--;
                }
            }
            // Completion climbs upward only when the parent's own run has ended. A parent still
            // running or pending is completed later, once its own runner finishes.
            if (task.parent != null && task.parent.isFinished())
                completeTasks(task.parent, tasksToUpdate, tasksToComplete);
        }
    }

    /**
     * Remove all the task (completed).
     *
     * @param task  task to remove
     */
    private void removeAll(ActiveTask task) {
        // Drops the task and its entire subtree from both maps. A complete task's children are all
        // complete, so the whole subtree is done.
        taskMap.remove(task.taskId);
        reverseTaskMap.remove(task.taskInstance);

        if (task.children != null) {
            for (ActiveTask childTask : task.children)
                removeAll(childTask);
        }
    }

    /**
     * Remove all the task (completed).
     *
     * @param tasksToRemove  tasks to remove
     */
    private void removeAll(ArrayList<ActiveTask> tasksToRemove) {
        // Callers remove only after finishing their iteration over taskMap, which avoids a
        // ConcurrentModificationException from the TreeMap.
        for (ActiveTask task : tasksToRemove)
            removeAll(task);
    }

    /**
     * Reached out and cancel all task downstream.
     * 
     * @param curTask         current task
     * @param tasksToUpdate   tasks to update
     * @param tasksToCancel   cancelled tasks
     * @param tasksToComplete tasks to complete
     */
    private void cancelAll(ActiveTask curTask, HashSet<ActiveTask> tasksToUpdate,
            ArrayList<ActiveTask> tasksToCancel, ArrayList<ActiveTask> tasksToComplete) {
        // The flag is set first, whatever the status, so a runner that is still executing reports
        // CANCEL_WAITING when its body returns. Terminal and CANCEL_PENDING tasks are otherwise
        // left unchanged.
        curTask.isCancelled = true;

        switch (curTask.status) {
            // A running task cannot be stopped here. It moves to CANCEL_PENDING, still counts as
            // running, and is queued so its cancel() can be called after the lock is released.
            // Callers that pass a null cancel list skip that callback.
            case RUNNING:
                if (tasksToCancel != null) tasksToCancel.add(curTask);
                curTask.status = TaskStatus.CANCEL_PENDING;
                tasksToUpdate.add(curTask);
                break;
            // The task's own run has ended but children are still open. It becomes CANCEL_WAITING
            // and completes once its children are complete.
            case FINISH_WAITING:
                curTask.status = TaskStatus.CANCEL_WAITING;
                tasksToUpdate.add(curTask);
                break;
            // A task that never started is completed on the spot when it has no open children. It
            // never counted as running, so the count update leaves numTasksRunning unchanged.
            case RUN_PENDING:
                curTask.status = TaskStatus.CANCEL_WAITING;
                tasksToUpdate.add(curTask);
                completeTasks(curTask, tasksToUpdate, tasksToComplete);
                updateNumTasksRunning(curTask, TaskStatus.RUN_PENDING);
                break;
        }

        // Children are cancelled after their parent has been marked, recursively through the whole
        // subtree.
        if (curTask.children != null) {
            for (ActiveTask childTask : curTask.children)
                cancelAll(childTask, tasksToUpdate, tasksToCancel, tasksToComplete);
        }

        // True only on the discovery instance, because its constructor received this same interned
        // literal. Only there does cancelling also cascade along dependency links.
        if(maxConcurrentTasksConfigEntry == "/discovery/index/maximumConcurrentTasks") {
            //for discovery, also cancel any tasks that depend on this one
            if(curTask.dependents != null) for(ActiveTask dep : curTask.dependents) {
                cancelAll(dep, tasksToUpdate, tasksToCancel, tasksToComplete);
            }
        }

        // On the introspection instance, the task whose first dependent is the cancelled one takes
        // over the cancelled task's dependents. Chain A→B→C, cancelling B: A's dependents become
        // [C], and C gains one wait count, so C still waits on A after B's completion releases it.
        // A's new dependent list is persisted, and only the first matching task is changed.
        if (maxConcurrentTasksConfigEntry == HACK_INTROSPECT) {
            //unlink the cancelled task from its serial chain: the task it waits on takes over its dependents
            for(ActiveTask iterTask : taskMap.values()) {
                if(iterTask.dependents != null) {
                    if (iterTask.dependents.get(0).taskId == curTask.taskId) {
                        iterTask.dependents = curTask.dependents;

                        if(iterTask.taskId != curTask.taskId) {
                            if(curTask.dependents != null) {
                                curTask.dependents.get(0).waitingOnDependenciesCount++;
                            }

                            ArrayList<PersistedTask> ptasks = new ArrayList<PersistedTask>();
                            PersistedTask pCurTask = new PersistedTask();
                            pCurTask.task_id = iterTask.taskId;
                            pCurTask.dependent_task_ids = getDependentIds(iterTask);
                            ptasks.add(pCurTask);
                            RepositoryManager.Provider.getInstance()
                                .getRepository().updateTasks(ptasks, taskCidSequence);
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * Update task status.
     *
     * @param tasksToUpdate tasks to update
     */
    private void updateTaskStatus(HashSet<ActiveTask> tasksToUpdate) {
        // Builds partial records for the repository. End time and processing time are sent only
        // for complete tasks. Processing time is at least 1 ms once an end time exists (start
        // 1000, end 1000 gives 1) and 0 when no end time was set. Completed tasks also send a
        // one-byte byteArrayData.
        ArrayList<PersistedTask> ptasks = new ArrayList<PersistedTask>();
        for (ActiveTask task : tasksToUpdate) {
            PersistedTask ptask = new PersistedTask();
            ptask.task_id = task.taskId;
            ptask.status = task.status.name();
            if (task.isComplete) {
                ptask.end_time = task.endTime;
                ptask.processing_millis = (task.endTime == 0 ? 0 : Math.max(1, task.endTime - task.startTime));
                ptask.byteArrayData = new byte[]{0};
            }
            ptask.rows_processed = task.rowsProcessed;
            ptask.error_code = task.errorCode;
            ptask.error_message = task.errorMessage;
            ptasks.add(ptask);
        }
        RepositoryManager.Provider.getInstance()
            .getRepository().updateTasks(ptasks, taskCidSequence);
    }

    /**
     * Invoke cancelled and complete for tasks that are cancelled or completed.
     *
     * @param tasksToCancel         task to cancelled
     * @param tasksToComplete       tasks to completed
     */
    private void invokeCancelAndComplete(ArrayList<ActiveTask> tasksToCancel, ArrayList<ActiveTask> tasksToComplete) {
        // Cancel callbacks run before complete callbacks. Each call is wrapped so that one
        // throwing task is logged and does not stop the others. Either list may be null.
        if (tasksToCancel != null) {
            for (ActiveTask task : tasksToCancel) {
                try {
                    task.taskInstance.cancel();
                }
                catch (Throwable t) {
                    logger.log(t);
                }
            }
        }

        if (tasksToComplete != null) {
            for (ActiveTask task : tasksToComplete) {
                try {
                    task.taskInstance.complete(task.status);
                }
                catch (Throwable t) {
                    logger.log(t);
                }
            }
        }
    }

    /**
     * Create the task context, use for some server side logic when
     * establish hierarchal and depend tasks.
     *
     * @return a task context
     */
    public TaskContext createTaskContext() {
        // The context captures the user id in effect on the calling thread. Tasks scheduled
        // through it are later committed by scheduleAndCommit.
        return new TaskContext(this, IdentityService.Provider.getInstance().getUserIdInContext());
    }

    /**
     * Register task type.
     */
    public void registerTaskType(String name, Class cls, TaskCategory category, int indentLevel) {
        // Fills the four lookup maps, and registering the same name or class again overwrites the
        // earlier entry. Types must be registered before initialize, since loading filters by
        // these names.
        taskTypes.put(name, cls);
        reverseTaskTypes.put(cls, name);
        taskCategories.put(cls, category);
        taskIndentLevels.put(name, indentLevel);
    }

    /**
     * Return the indent level.
     */
    public int getTaskIndentLevel(String name) {
        // Names never registered get indent level 0.
        Integer indentLevel = taskIndentLevels.get(name);
        return (indentLevel != null ? indentLevel : 0);
    }

    /**
     * Schedule independent task.
     *
     * @param taskInstance  task instance
     * @return the task id
     */
    public long scheduleTask(Task taskInstance) {
        // The type check runs before taking the monitor, because the registration maps are
        // concurrent. Duplicate detection inside the lock uses Task equality, and an equal
        // instance already active is rejected.
        String taskType = reverseTaskTypes.get(taskInstance.getClass());
        if (taskType == null) {
            throw new IllegalArgumentException("Unknown task type " + taskInstance.getClass().getName());
        }

        synchronized (this) {
            if (reverseTaskMap.containsKey(taskInstance))
                throw new IllegalArgumentException("Task already scheduled");

            ActiveTask task = new ActiveTask(
                IdentityService.Provider.getInstance().getUserIdInContext(), taskInstance, taskIdSequence.getNextValue());
            enqueueMaps(task);
            updateNumTasksRunning(task, null);

            ArrayList<PersistedTask> ptasks = new ArrayList<PersistedTask>();
            // The new task is persisted as a full insert record before any task is started.
            // kickOffTasks may start it immediately if a slot is free.
            ptasks.add(insertTask(task));
            RepositoryManager.Provider.getInstance()
                .getRepository().updateTasks(ptasks, taskCidSequence);

            kickOffTasks();
            // The scheduled callback runs while this manager's monitor is still held.
            taskInstance.taskScheduled();

            return task.taskId;
        }
    }

    /**
     * Schedule independent task if absent.
     * Schedule the independent task if no other tasks that is considered
     * equal is currently running.
     *
     * @param taskInstance      task instance
     * @return if the task was added, the task id, otherwise -1
     */
    public long scheduleTaskIfAbsent(Task taskInstance) {
        String taskType = reverseTaskTypes.get(taskInstance.getClass());
        if (taskType == null) {
            throw new IllegalArgumentException("Unknown task type " + taskInstance.getClass().getName());
        }

        synchronized (this) {
            // Only active tasks of the same class are keyed. The check and the scheduleTask call
            // happen under one monitor hold, and since monitors are reentrant no other thread can
            // add an equal task between them. A match returns -1.
            HashSet<TaskKey> activeTasks = new HashSet<TaskKey>();
            for (ActiveTask t : taskMap.values()) {
                if (t.taskInstance.getClass() == taskInstance.getClass()) {
                    activeTasks.add(new TaskKey(t.taskInstance));
                }
            }

            if (activeTasks.contains(new TaskKey(taskInstance))) {
                return -1;
            } else {
                return scheduleTask(taskInstance);
            }
        }
    }

    /**
     * Schedule tasks that runs in serial order using a dependency.
     *
     * @param previousQueue     previous queue
     * @param appendedTask      appended task
     */
    public long scheduleTasksRunInSerialIfQueueIsNotEmpty(LinkedList<? extends Task> previousQueue, Task appendedTask) {
        // Appends a task that should start only after the last task of previousQueue. Queue
        // entries not active on this manager are ignored. When the queue is empty, or none of its
        // entries is still active, this falls back to plain scheduleTask.
        String appendedTaskType = reverseTaskTypes.get(appendedTask.getClass());
        if (appendedTaskType == null) {
            throw new IllegalArgumentException("Unknown task type \"" + appendedTask.getClass().getName()
                + "\" for task \"" + taskToString(appendedTask) + "\"");
        }

        if(previousQueue == null || previousQueue.size() == 0) {
            return scheduleTask(appendedTask);
        }

        synchronized (this) {
            LinkedList<Long> taskIdQueue = new LinkedList<Long>();
            for(Task task : previousQueue) {
                Long taskId = reverseTaskMap.get(task);
                if (taskId != null)
                    taskIdQueue.addLast(taskId);
            }

            if (reverseTaskMap.containsKey(appendedTask))
                throw new IllegalArgumentException("Appended task \"" + taskToString(appendedTask) + "\" already scheduled");

            if (taskIdQueue.size() == 0)
                return scheduleTask(appendedTask);

            ActiveTask newTask = new ActiveTask(
                IdentityService.Provider.getInstance().getUserIdInContext(), appendedTask, taskIdSequence.getNextValue());
            enqueueMaps(newTask);
            updateNumTasksRunning(newTask, null);

            // The new task always attaches to the last active queue entry, but only if some entry
            // in the queue is neither finished nor cancelled. For example, with queue [A finished,
            // B running], the new task depends on B. The contains check keeps a repeated call from
            // counting the same dependency twice.
            ActiveTask lastExistingTask = taskMap.get(taskIdQueue.getLast());
            for (Long taskId : taskIdQueue) {
                ActiveTask existingTask = taskMap.get(taskId);
                if (existingTask.isFinished() || existingTask.isCancelled) continue;

                if (lastExistingTask.dependents == null)
                    lastExistingTask.dependents = new ArrayList<ActiveTask>();

                if (!lastExistingTask.dependents.contains(newTask)) {
                    lastExistingTask.dependents.add(newTask);
                    newTask.waitingOnDependenciesCount++;
                }
                break;
            }

            ArrayList<PersistedTask> ptasks = new ArrayList<PersistedTask>();

            // The last entry's dependent list is persisted only when a link was actually added.
            // That update is placed ahead of the new task's insert in the same batch.
            if (newTask.waitingOnDependenciesCount > 0) {
                PersistedTask pLastTaskInQueue = new PersistedTask();
                pLastTaskInQueue.task_id = lastExistingTask.taskId;
                pLastTaskInQueue.dependent_task_ids = getDependentIds(lastExistingTask);
                ptasks.add(pLastTaskInQueue);
            }

            ptasks.add(insertTask(newTask));

            RepositoryManager.Provider.getInstance()
                .getRepository().updateTasks(ptasks, taskCidSequence);

            kickOffTasks();

            return newTask.taskId;
        }
    }

    /**
     * Schedule child task.
     *
     * @param parent            parent task to attach to
     * @param child             child task
     */
    public void scheduleChildTask(Task parent, Task child) {
        // A null parent makes this an independent schedule. Otherwise the parent must already be
        // active on this manager, and the child must not be.
        String childTaskType = reverseTaskTypes.get(child.getClass());
        if (childTaskType == null) {
            throw new IllegalArgumentException("Unknown task type \"" + child.getClass().getName()
                + "\" for task \"" + taskToString(child) + "\"");
        }

        if (parent == null) {
            scheduleTask(child);
            return;
        }

        synchronized (this) {
            Long parentId = reverseTaskMap.get(parent);
            if (parentId == null)
                throw new IllegalArgumentException("Parent task \"" + taskToString(parent) + "\" not scheduled");
            if (reverseTaskMap.containsKey(child))
                throw new IllegalArgumentException("Child task \"" + taskToString(child) + "\" already scheduled");

            ActiveTask childTask = new ActiveTask(
                IdentityService.Provider.getInstance().getUserIdInContext(), child, taskIdSequence.getNextValue());

            ActiveTask parentTask = taskMap.get(parentId);
            childTask.parent = parentTask;
            // A child added under a cancelled parent is born cancelled and complete, so it is
            // never started. It is still inserted and persisted, and leaves the maps with its
            // parent's subtree.
            if (parentTask.isCancelled) {
                childTask.isCancelled = true;
                childTask.status = TaskStatus.CANCELLED;
                childTask.isComplete = true;
            }

            enqueueMaps(childTask);
            updateNumTasksRunning(childTask, null);

            if (parentTask.children == null)
                parentTask.children = new ArrayList<ActiveTask>();
            parentTask.children.add(childTask);

            ArrayList<PersistedTask> ptasks = new ArrayList<PersistedTask>();
            ptasks.add(insertTask(childTask));
            RepositoryManager.Provider.getInstance()
                .getRepository().updateTasks(ptasks, taskCidSequence);

            kickOffTasks();
        }
    }

    /**
     * Cancel all active tasks on this task manager.
     */
    public void cancelActiveTasks() {
        // The ids are copied under the lock, but cancelTasks takes the lock again separately.
        // Tasks removed in between are skipped by its null check.
        if(hasActiveTasks()) {
            ArrayList<Long> taskIdsList;
            synchronized (this) {
                taskIdsList = new ArrayList<Long>(taskMap.keySet());
            }
            long[] taskIds = new long[taskIdsList.size()];
            for(int i = 0; i < taskIdsList.size(); i++) {
                taskIds[i] = taskIdsList.get(i);
            }
            cancelTasks(taskIds);
        }
    }

    /**
     * Cancel the tasks with the given ids on this task manager.
     *
     * @param taskIds       list of task ids to cancel
     */
    public void cancelTasks(long[] taskIds) {
        // Ids unknown to this manager are ignored. Status persistence and removal happen under the
        // lock, and cancel and complete callbacks run after it is released.
        HashSet<ActiveTask> tasksToUpdate = new HashSet<ActiveTask>();
        ArrayList<ActiveTask> tasksToCancel = new ArrayList<ActiveTask>();
        ArrayList<ActiveTask> tasksToComplete = new ArrayList<ActiveTask>();
        synchronized (this) {
            for (long id : taskIds) {
                ActiveTask task = taskMap.get(id);
                if (task != null)
                    cancelAll(task, tasksToUpdate, tasksToCancel, tasksToComplete);
            }
            updateTaskStatus(tasksToUpdate);
            removeAll(tasksToComplete);
        }
        invokeCancelAndComplete(tasksToCancel, tasksToComplete);
    }

    /**
     * Cancels the task with the given id on every task manager in the
     * system that holds it. No exception is thrown if it is not found.
     */
    public static void cancelTask(long taskId) {
        // Locks each manager in turn rather than all at once. Callbacks for one manager run before
        // the next manager is locked, and a manager that lacks the id still issues an empty
        // update.
        for(TaskManager taskManager : getAllTaskManagers()) {
            HashSet<ActiveTask> tasksToUpdate = new HashSet<ActiveTask>();
            ArrayList<ActiveTask> tasksToCancel = new ArrayList<ActiveTask>();
            ArrayList<ActiveTask> tasksToComplete = new ArrayList<ActiveTask>();
            synchronized (taskManager) {
                ActiveTask task = taskManager.taskMap.get(taskId);
                if (task != null)
                    taskManager.cancelAll(task, tasksToUpdate, tasksToCancel, tasksToComplete);
                taskManager.updateTaskStatus(tasksToUpdate);
                taskManager.removeAll(tasksToComplete);
            }
            taskManager.invokeCancelAndComplete(tasksToCancel, tasksToComplete);
        }
    }

    /**
     * Cancel active tasks of the given type and for the given set
     * of resource ids.
     *
     * @param taskType          task type to cancel
     * @param resourceIds       list of resources id or null
     */
    public void cancelTasks(Class taskType, List<Integer> resourceIds) {
        HashSet<ActiveTask> tasksToUpdate = new HashSet<ActiveTask>();
        ArrayList<ActiveTask> tasksToCancel = new ArrayList<ActiveTask>();
        ArrayList<ActiveTask> tasksToComplete = new ArrayList<ActiveTask>();
        synchronized (this) {
            for (ActiveTask task : taskMap.values()) {
                // The class must match exactly, subclasses are excluded. A null resourceIds
                // matches every task of that class; otherwise the lists must be equal in order.
                // Removals wait until after the loop, so the iteration over taskMap is not
                // disturbed.
                if (task.taskInstance.getClass() == taskType && (
                    (resourceIds == null) ||
                    (resourceIds.equals(task.taskInstance.getResourceIds())))) {
                    cancelAll(task, tasksToUpdate, tasksToCancel, tasksToComplete);
                }
            }
            updateTaskStatus(tasksToUpdate);
            removeAll(tasksToComplete);
        }
        invokeCancelAndComplete(tasksToCancel, tasksToComplete);
    }

    /**
     * Find active tasks of the given type and for the given set
     * of resource ids.
     *
     * @param taskType          task type to look up
     * @param resourceIds       list of resources id or null
     * @return list of matching tasks
     */
    public List<Long> lookupTasks(Class taskType, List<Integer> resourceIds) {
        // Same matching rules as cancelTasks. The ids come back in ascending order because taskMap
        // is sorted by id.
        ArrayList<Long> matchingTasks = new ArrayList<Long>();
        synchronized (this) {
            for (ActiveTask task : taskMap.values()) {
                if (task.taskInstance.getClass() == taskType && (
                    (resourceIds == null) ||
                    (resourceIds.equals(task.taskInstance.getResourceIds())))) {
                    matchingTasks.add(task.taskId);
                }
            }
        }
        return matchingTasks;
    }

    /**
     * Find active tasks inherited of the given type and for the given set
     * of resource ids.
     *
     * @param baseTaskType      base task types
     * @param resourceIds       list of resources id or null
     * @return list of matching tasks
     */
    public List<Long> lookupInheritedTasks(Class baseTaskType, List<Integer> resourceIds) {
        // Like lookupTasks, but any subclass of the base type also matches.
        ArrayList<Long> matchingTasks = new ArrayList<Long>();
        synchronized (this) {
            for (ActiveTask task : taskMap.values()) {
                if (baseTaskType.isAssignableFrom(task.taskInstance.getClass()) && (
                    (resourceIds == null) ||
                    (resourceIds.equals(task.taskInstance.getResourceIds())))) {
                    matchingTasks.add(task.taskId);
                }
            }
        }
        return matchingTasks;
    }

    /**
     * Return the parent task of the given child task.
     *
     * @param child         child task
     * @return parent task or null if the task has no parent
     */
    public Task getParentTask(Task child) {
        // Returns null both when the child is not active on this manager and when it has no
        // parent.
        Task parentTask = null;
        Long childId = reverseTaskMap.get(child);
        ActiveTask childTask = (childId != null ? taskMap.get(childId) : null);
        if (childTask != null && childTask.parent != null)
            parentTask = childTask.parent.taskInstance;
        return parentTask;
    }

    /**
     * Get a specific task for the given taskId.  If the taskId
     * does not belong to a current task an exception is thrown.
     *
     * @param id            task id
     * @return task that is still active
     */
    public Task getTask(long id) {
        // Only tasks still held in the map are found; completed subtrees have already been
        // removed. A missing id raises an ApiException that carries the id as its argument.
        ActiveTask task = taskMap.get(id);

        if ( task == null )
            throw new ApiException(
                "NotFound", 9901612, new Object[]{id});

        return task.taskInstance;
    }

    /**
     * Are there any active tasks
     * @return true if actively task are present
     */
    public boolean hasActiveTasks() {
        // Counts every entry, including tasks whose own run has ended but whose children are still
        // open.
        return taskMap.size() > 0;
    }

    /**
     * Schedule and commit the given task context.
     *
     * @param taskContext       task context to schedule
     */
    void scheduleAndCommit(TaskContext taskContext) {
        // Commits a TaskContext in phases under one monitor hold. The first pass validates
        // everything before anything changes, so a bad context throws and leaves the manager
        // untouched. Placeholders stand for tasks already scheduled here; new tasks must not be
        // scheduled yet.
        ArrayList<ActiveTask> tasksToCancel = new ArrayList<ActiveTask>();
        ArrayList<ActiveTask> tasksToComplete = new ArrayList<ActiveTask>();

        synchronized (this) {
            for (ActiveTask task : taskContext.taskMap.values()) {
                String taskType = reverseTaskTypes.get(task.taskInstance.getClass());
                if (taskType == null) {
                    throw new IllegalArgumentException("Unknown task type " + task.taskInstance.getClass().getName());
                }

                boolean alreadyExists = reverseTaskMap.containsKey(task.taskInstance);

                if (alreadyExists && !task.isPlaceholder) {
                    throw new IllegalStateException("Task \"" + taskToString(task.taskInstance) + "\" already scheduled");
                }
                if (!alreadyExists && task.isPlaceholder) {
                    if (task.children != null)
                        throw new IllegalStateException("Parent task \"" + taskToString(task.taskInstance) + "\" not scheduled");
                    else throw new IllegalStateException("Task \"" + taskToString(task.taskInstance) + "\" not scheduled");
                }
            }

            HashSet<ActiveTask> tasksToUpdate = new HashSet<ActiveTask>();
            // Built lazily from taskMap when the first ifAbsent task is seen. It holds keys of
            // every active task at that moment, whatever its class.
            HashSet<TaskKey> activeTasks = null;

            for (ActiveTask task : taskContext.taskMap.values()) {
                if (!task.isPlaceholder) {
                    boolean doAdd = true;

                    if (task.isCancelled) {
                        doAdd = false;
                    } else if (task.ifAbsent) {
                        if (activeTasks == null) {
                            activeTasks = new HashSet<TaskKey>();
                            for (ActiveTask t : taskMap.values()) {
                                activeTasks.add(new TaskKey(t.taskInstance));
                            }
                        }

                        if (activeTasks.contains(new TaskKey(task.taskInstance))) {
                            doAdd = false;
                        }
                    }

                    // A kept task gets its real id, and ifAbsent is cleared so the linking passes
                    // below treat it as present. Its insert record is produced in the persistence
                    // pass.
                    if (doAdd) {
                        task.taskId = taskIdSequence.getNextValue();
                        task.ifAbsent = false;
                        enqueueMaps(task);
                        task.needInsert = true;
                        tasksToUpdate.add(task);
                    } else {
                        // A skipped task is marked cancelled along with its context children. It
                        // keeps ifAbsent set, which makes the linking passes drop it from other
                        // tasks' child and dependent lists.
                        task.isCancelled = true;
                        if (task.children != null) {
                            for (ActiveTask child : task.children)
                                child.isCancelled = true;
                        }
                    }
                }
            }

            for (ActiveTask task : taskContext.taskMap.values()) {
                // A placeholder marked cancelled in the context cancels the real scheduled task
                // and its subtree.
                if (task.isCancelled && task.isPlaceholder) {
                    ActiveTask realTask = taskMap.get(reverseTaskMap.get(task.taskInstance));
                    cancelAll(realTask, tasksToUpdate, tasksToCancel, tasksToComplete);
                    continue;
                }

                // New children are attached to the real parent, and their persisted record is
                // flagged to carry the parent id. A child linked under an already cancelled parent
                // is cancelled right away, without a cancel callback.
                if (task.isPlaceholder) {
                    ActiveTask realTask = taskMap.get(reverseTaskMap.get(task.taskInstance));
                    if (task.children != null) {
                        if (realTask.children == null)
                            realTask.children = new ArrayList<ActiveTask>();
                        for (ActiveTask childTask : task.children) {
                            if (!childTask.ifAbsent) {
                                ActiveTask realChildTask = taskMap.get(reverseTaskMap.get(childTask.taskInstance));
                                if (!realTask.children.contains(realChildTask)) {
                                    realTask.children.add(realChildTask);
                                    realChildTask.parent = realTask;
                                    if (realTask.isCancelled)
                                        cancelAll(realChildTask, tasksToUpdate, null, tasksToComplete);
                                    realChildTask.needParentUpdate = true;
                                    tasksToUpdate.add(realChildTask);
                                }
                            }
                        }
                    }
                    // Newly listed dependents are attached to the existing task. Each gains one
                    // wait count, and the existing task's dependent id list is flagged for
                    // persistence.
                    if(task.dependents != null && realTask != null) {
                        if(realTask.dependents == null)
                            realTask.dependents = new ArrayList<ActiveTask>();
                        for(ActiveTask dependentTask : task.dependents) {
                            if(!dependentTask.ifAbsent) {
                                ActiveTask realDependentTask = taskMap.get(reverseTaskMap.get(dependentTask.taskInstance));
                                if(!realTask.dependents.contains(realDependentTask)) {
                                    realTask.dependents.add(realDependentTask);
                                    realDependentTask.waitingOnDependenciesCount++;
                                    realTask.needDependentsUpdate = true;
                                    tasksToUpdate.add(realTask);
                                }
                            }
                        }
                    }
                } else {
                    // Skipped entries are removed by walking backward, so removing an index never
                    // shifts entries not yet visited. For example, children [a, b skipped, c]
                    // become [a, c]. Each kept dependent gains one wait count for this task.
                    if(task.children != null) {
                        for(int i = task.children.size()-1; i >= 0; i--) {
                            if(task.children.get(i).ifAbsent) {
                                task.children.remove(i);
                            }
                        }
                    }
                    if(task.dependents != null) {
                        for(int i = task.dependents.size()-1; i >= 0; i--) {
                            if(task.dependents.get(i).ifAbsent) {
                                task.dependents.remove(i);
                            } else {
                                task.dependents.get(i).waitingOnDependenciesCount++;
                            }
                        }
                    }
                }
            }

            ArrayList<PersistedTask> ptasks = new ArrayList<PersistedTask>();
            for (ActiveTask task : tasksToUpdate) {
                if (task.needInsert) {
                    // Only new tasks are counted here. Existing tasks get partial records holding
                    // status plus any flagged parent or dependent list, and the flags are reset so
                    // they are not sent again.
                    updateNumTasksRunning(task, null);
                    ptasks.add(insertTask(task));
                } else {
                    PersistedTask ptask = new PersistedTask();
                    ptask.task_id = task.taskId;
                    ptask.status = task.status.name();
                    if (task.needParentUpdate)
                        ptask.parent_task_id = task.parent.taskId;
                    if (task.needDependentsUpdate)
                        ptask.dependent_task_ids = getDependentIds(task);
                    ptasks.add(ptask);
                }
                task.needInsert = false;
                task.needParentUpdate = false;
                task.needDependentsUpdate = false;
            }

            RepositoryManager.Provider.getInstance()
                .getRepository().updateTasks(ptasks, taskCidSequence);

            // Subtrees completed by cancellations in this commit leave the maps before
            // kickOffTasks runs. Callbacks follow once the monitor is released.
            removeAll(tasksToComplete);
            kickOffTasks();
        }

        invokeCancelAndComplete(tasksToCancel, tasksToComplete);
    }

    /**
     * Insert the given active task.
     *
     * @param task          active task to add
     * @return the new persistent task
     */
    private PersistedTask insertTask(ActiveTask task) {
        // Builds the full insert record. List fields are rendered by collectionToString, and
        // parent and dependent links are written as ids, with 0 meaning no parent. The class must
        // be registered, because both its category and its type name are looked up.
        PersistedTask ptask = new PersistedTask();
        ptask.isInsert = true;
        ptask.task_id = task.taskId;
        ptask.task_category = taskCategories.get(task.taskInstance.getClass()).name();
        ptask.task_type = reverseTaskTypes.get(task.taskInstance.getClass());
        if(ptask.task_type == null) throw new IllegalStateException("Unknown task type: " + task.taskInstance.getClass());
        ptask.task_name = task.taskInstance.getTaskName();
        ptask.resource_ids = collectionToString(task.taskInstance.getResourceIds());
        ptask.from_resource_ids = collectionToString(task.taskInstance.getFromResourceIds());
        ptask.to_resource_ids = collectionToString(task.taskInstance.getToResourceIds());
        ptask.user_id = task.userId;
        ptask.parent_task_id = (task.parent != null ? task.parent.taskId : 0);
        ptask.dependent_task_ids = getDependentIds(task);
        ptask.status = task.status.name();
        ptask.start_time = task.startTime;
        ptask.end_time = 0;
        ptask.processing_millis = 0;
        ptask.scan_id = task.taskInstance.getScanId();
        ptask.chunk_number = task.taskInstance.getChunkNumber();
        ptask.chunk_size = task.taskInstance.getChunkSize();
        ptask.flags = task.taskInstance.getFlags();

        GZIPOutputStream zos = null;
        try{
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The task's payload object is Java-serialized through gzip into memory. Closing the
            // object stream first finishes the gzip trailer, so the byte array is complete. Any
            // IOException, including NotSerializableException, leaves the payload null and is only
            // logged at debug level.
            zos = new GZIPOutputStream(bos);
            ObjectOutput out = new ObjectOutputStream(zos);
            out.writeObject(task.taskInstance.getObjUsedInTask());
            out.close();
            ptask.byteArrayData = bos.toByteArray();
        }catch (IOException e){
            if (logger.isDebug()) {
                logger.debug("Exception when serializing an object: " + task.taskInstance.getObjUsedInTask());
            }
            ptask.byteArrayData = null;
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return ptask;
    }

    /**
     * Turn the collection into a string.
     * 
     * @param collection    collection to serialize
     * @return serialized string
     */
    private static <T> String collectionToString(Collection<T> collection) {
        // Renders like AbstractCollection.toString but without spaces. [1, 2, 3] becomes
        // "[1,2,3]", an empty collection becomes "[]", and null stays null. A collection
        // containing itself prints a marker instead of recursing.
        if (collection == null) {
            return null;
        }

        Iterator<T> i = collection.iterator();
        if (!i.hasNext())
            return "[]";

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (; ; ) {
            T e = i.next();
            sb.append(e == collection ? "(this Collection)" : e);
            if (!i.hasNext())
                return sb.append(']').toString();
            sb.append(',');
        }
    }

    /**
     * Gets a comma-delimited string of dependent task IDs.
     *
     * @param task          task whose dependents are listed
     * @return comma-delimited dependent task ids, or null if there are none
     */
    private String getDependentIds( ActiveTask task ) {
        // Lists dependents in their list order, for example "101,102". Returns null rather than an
        // empty string when there are none.
        String dependentTaskIds;

        if (task.dependents != null && task.dependents.size() != 0) {
            StringBuilder buf = new StringBuilder();
            for( ActiveTask dependent : task.dependents ) {
                if(buf.length() > 0) buf.append(",");
                buf.append(dependent.taskId);
            }
            dependentTaskIds = buf.toString();
        } else {
            dependentTaskIds = null;
        }

        return dependentTaskIds;
    }

    /**
     * Construct a reasonable long looking task name.
     *
     * @param task              task to name
     * @return a long name
     */
    private String taskToString(Task task) {
        // Registered type name followed by the task name when one exists. An unregistered class
        // yields null when the task name is also null.
        String str = reverseTaskTypes.get(task.getClass());
        String name = task.getTaskName();
        if (name != null) str += " " + name;
        return str;
    }

    /**
     * A mutable counter passed by reference, so that recursive completeTimeTasks calls can
     * decrement one shared value.
     */
    class IntHolder {
        public int value;

        public IntHolder(int value) {
            this.value = value;
        }
    }

    /**
     * Get all time remaining for all tasks.
     */
    public TaskTime getAllTimeRemaining() {
        // A null array tells getTimeRemaining to report on every task in the map.
        return getTimeRemaining((long[])null);
    }

    /**
     * Get time remaining for the given task ids.
     *
     * @param taskIds       task ids
     * @return time remaining
     */
    public TaskTime getTimeRemaining(long ... taskIds) {
        // Works in three steps. Under the lock it resolves ids, collects unfinished subtree tasks
        // and lists all incomplete tasks. It then asks each task for its own estimate and rows
        // without holding the lock. Finally, under the lock again, it rolls rows up the tree and
        // simulates scheduling to get per-task and aggregate figures.
        TaskTime taskTime = new TaskTime();
        TreeSet<ActiveTask> processingList = new TreeSet<ActiveTask>(new ActiveTaskComparator());
        HashMap<Long, ActiveTask> processingMap = new HashMap<Long, ActiveTask>();
        ArrayList<ActiveTask> totalList = new ArrayList<ActiveTask>();

        synchronized (this) {
            if (taskIds == null) {
                taskIds = new long[taskMap.size()];
                Iterator<ActiveTask> iter = taskMap.values().iterator();
                for (int i = 0; i < taskIds.length; i++)
                    taskIds[i] = iter.next().taskId;
            }

            taskTime.taskIds = taskIds;
            taskTime.rowsProcessed = new long[taskIds.length];
            taskTime.processingTimeRemaining = new long[taskIds.length];
            taskTime.totalTimeRemaining = new long[taskIds.length];

            for (long taskId : taskIds) {
                ActiveTask task = taskMap.get(taskId);
                if (task != null) {
                    processingMap.put(taskId, task);
                    addAll(task, processingList);
                    task.timeRemainingMillis = 0;
                    task.rowsProcessedSnapshot = 0;
                    task.rowsProcessedRollup = 0;
                }
            }

            // When none of the requested tasks has unfinished work, the result arrays stay
            // zero-filled and no simulation runs.
            if (processingList.size() == 0) {
                return taskTime;
            }

            for (ActiveTask task : taskMap.values()) {
                if (!task.isComplete) {
                    totalList.add(task);
                }
            }
        }

        for (ActiveTask task : totalList) {
            if (task.isFinished()) {
                task.timeRemainingMillis = 0;
                task.rowsProcessedSnapshot = 0;
            } else {
                task.timeRemainingMillis = task.taskInstance.timeRemainingMillis();
                task.rowsProcessedSnapshot = task.taskInstance.rowsProcessed();
            }

            task.rowsProcessedRollup = 0;
        }

        HashMap<Long, Integer> idIndexMap = new HashMap<Long, Integer>();
        for (int i = 0; i < taskIds.length; i++)
            idIndexMap.put(taskIds[i], i);

        int maxConcurrentTasks = getMaxConcurrentTasks();

        synchronized (this) {
            for (ActiveTask task : totalList) {
                task.isTimeFinished = false;
                task.isTimeComplete = false;
                task.timeDependencyCount = task.waitingOnDependenciesCount;
                task.timeDependencyOffsetMillis = 0;
                // A live task's current row count is added to itself and to every ancestor. For
                // example, a child at 50 rows gives both the child and its parent a rollup of 50,
                // so the parent reports its stored rows plus 50.
                if (!task.isFinished() && task.rowsProcessedSnapshot > 0) {
                    long timeToAdd = task.rowsProcessedSnapshot;
                    for (; task != null; task = task.parent)
                        task.rowsProcessedRollup += timeToAdd;
                }
            }

            for (int t = 0; t < taskIds.length; t++) {
                ActiveTask task = processingMap.get(taskIds[t]);
                if (task != null) {
                    TreeSet<ActiveTask> taskSet = new TreeSet<ActiveTask>(new ActiveTaskComparator());
                    addAll(task, taskSet);
                    // Each requested task gets its own estimate over just its subtree. Ids not
                    // active here report 0 processing time.
                    taskTime.processingTimeRemaining[t] = calculateProcessingTimeRemaining(taskSet, maxConcurrentTasks);
                    taskTime.rowsProcessed[t] = task.rowsProcessed + task.rowsProcessedRollup;
                } else {
                    taskTime.processingTimeRemaining[t] = 0;
                }
            }

            // The processing aggregate ignores dependencies. The total aggregate also simulates
            // dependency waits across all incomplete tasks and fills the per-task totals as it
            // goes.
            taskTime.aggregateProcessingTimeRemaining = calculateProcessingTimeRemaining(processingList, maxConcurrentTasks);
            taskTime.aggregateTotalTimeRemaining = calculateTotalTimeRemaining(totalList, processingList, taskTime, idIndexMap, maxConcurrentTasks);
        }

        return taskTime;
    }

    /**
     * Add all the active tasks to the sorted list.
     *
     * @param task          task to add to the queue
     * @param taskSet       queue of tasks in run order
     */
    private void addAll(ActiveTask task, TreeSet<ActiveTask> taskSet) {
        // Unfinished tasks are added, but the walk still descends through finished ones so that
        // their open children are included.
        if (!task.isFinished()) {
            taskSet.add(task);
        }

        if (task.children != null) {
            for (ActiveTask child : task.children) {
                addAll(child, taskSet);
            }
        }
    }

    /**
     * Calculate the time processing remaining for the given set of active tasks.
     *
     * @param processingSet         processing set
     * @param maxConcurrentTasks    maximum number of concurrent tasks
     * @return time processing remaining for the active set of tasks
     */
    private long calculateProcessingTimeRemaining(TreeSet<ActiveTask> processingSet, int maxConcurrentTasks) {
        // Greedy list scheduling over maxConcurrentTasks slots, with the buckets kept in ascending
        // order. The first tasks fill empty slots; later tasks go onto the earliest slot, which is
        // then bubbled into place. With 2 slots and times 5, 3, 4: [5], then [3,5], then [7,5]
        // becomes [5,7], giving 7. Any unknown estimate (-1) makes the whole result -1.
        long[] buckets = new long[maxConcurrentTasks];
        int bucketCounter = 0;

        for (ActiveTask task : processingSet) {
            if (task.timeRemainingMillis == -1)
                return -1;

            if(bucketCounter < buckets.length) {
                for (int i = bucketCounter; i >= 0; i--) {
                    if (i <= 0 || buckets[i-1] <= task.timeRemainingMillis) {
                        buckets[i] = task.timeRemainingMillis;
                        break;
                    }

                    buckets[i] = buckets[i-1];
                    buckets[i-1] = 0;
                }

                bucketCounter++;
            } else {
                buckets[0] += task.timeRemainingMillis;
                for (int i = 0; i < buckets.length-1; i++) {
                    if (buckets[i] > buckets[i+1]) {
                        long temp = buckets[i];
                        buckets[i] = buckets[i+1];
                        buckets[i+1] = temp;
                    } else {
                        break;
                    }
                }
            }
        }

        long timeRemaining = 0;
        for(int i = 0; i < bucketCounter; i++) timeRemaining = Math.max(timeRemaining, buckets[i]);
        return timeRemaining;
    }

    /**
     * Calculate the total time remaining including dependencies.
     */
    private long calculateTotalTimeRemaining(ArrayList<ActiveTask> timeRemainingList, TreeSet<ActiveTask> processingSet,
            TaskTime taskTime, HashMap<Long,Integer> idIndexMap, int maxConcurrentTasks)
    {
        // One simulated slot. millis is when it becomes free, millisWeCareAbout is the end time of
        // the last requested task placed in it, and task is the task waiting to be marked done.
        class Bucket {
            long millis;
            long millisWeCareAbout;
            ActiveTask task;
        }

        // An event-style simulation in task-id order. Before each placement, the task in the
        // earliest-ending slot is marked done at that slot's time, which can release dependents
        // into dependencySet with that time as their earliest start. Once no tasks remain,
        // completionIndex advances to drain the other slots. It stops when every requested task is
        // done or nothing is left.
        Bucket[] buckets = new Bucket[maxConcurrentTasks];
        int bucketCounter = 0;
        int completionIndex = 0;
        IntHolder awaitingCompletion = new IntHolder(processingSet.size());
        TreeSet<ActiveTask> dependencySet = new TreeSet<ActiveTask>(new ActiveTaskComparator());
        int index = 0;

        while(true) {
            if(dependencySet.size() <= 0 && index >= timeRemainingList.size() && completionIndex >= bucketCounter) {
                long timeRemaining = 0;
                for(int i = 0; i < bucketCounter; i++) timeRemaining = Math.max(timeRemaining, buckets[i].millisWeCareAbout);
                return timeRemaining;
            }

            if(buckets[completionIndex] != null && buckets[completionIndex].task != null) {
                buckets[completionIndex].task.isTimeFinished = true;
                completeTimeTasks(buckets[completionIndex].task, dependencySet, processingSet,
                    awaitingCompletion, buckets[completionIndex].millis, taskTime, idIndexMap);
                buckets[completionIndex].task = null;

                if(awaitingCompletion.value == 0) {
                    long timeRemaining = 0;
                    for(int i = 0; i < bucketCounter; i++) timeRemaining = Math.max(timeRemaining, buckets[i].millisWeCareAbout);
                    return timeRemaining;
                }
            }

            ActiveTask task;
            // Released dependents and unvisited tasks are interleaved by id. A list task that
            // still waits on dependencies is skipped here and re-enters later through
            // dependencySet.
            if(dependencySet.size() > 0 && (index == timeRemainingList.size() || dependencySet.first().taskId < timeRemainingList.get(index).taskId)) {
                task = dependencySet.first();
                dependencySet.remove(task);
                completionIndex = 0;
            } else if (index < timeRemainingList.size()) {
                task = timeRemainingList.get(index);
                index++;
                if(task.timeDependencyCount > 0) continue;
                completionIndex = 0;
            } else if(completionIndex < bucketCounter) {
                completionIndex++;
                continue;
            } else {
                throw new IllegalStateException();
            }

            // One unknown estimate makes the total unknown. Every requested task not yet done, in
            // reality or in the simulation, is reported as -1.
            if (task.timeRemainingMillis == -1) {
                for(ActiveTask t : timeRemainingList) {
                    if(!t.isComplete && !t.isTimeComplete) {
                        Integer i = idIndexMap.get(t.taskId);
                        if(i != null) taskTime.totalTimeRemaining[i] = -1;
                    }
                }

                return -1;
            }

            if(bucketCounter < buckets.length) {
                Bucket bucket = new Bucket();
                // A fresh slot starts the task at its dependency offset. For example, an offset of
                // 2000 and 500 remaining gives 2500.
                bucket.millis = task.timeDependencyOffsetMillis + task.timeRemainingMillis;
                if(processingSet.contains(task)) bucket.millisWeCareAbout = bucket.millis;
                bucket.task = task;
                for(int i = bucketCounter; i >= 0; i--) {
                    if(i <= 0 || buckets[i-1].millis <= bucket.millis) {
                        buckets[i] = bucket;
                        break;
                    }

                    buckets[i] = buckets[i-1];
                    buckets[i-1] = null;
                }
                bucketCounter++;
            } else {
                // In a full set of slots, the task joins the earliest-ending one and starts at the
                // later of that slot's end and its own offset. A slot ending at 3000, an offset of
                // 2000 and 500 remaining give 3500.
                buckets[0].millis = Math.max(buckets[0].millis, task.timeDependencyOffsetMillis) + task.timeRemainingMillis;
                if(processingSet.contains(task)) buckets[0].millisWeCareAbout = buckets[0].millis;
                buckets[0].task = task;
                for(int i = 0; i < buckets.length-1; i++) {
                    if(buckets[i].millis > buckets[i+1].millis) {
                        Bucket temp = buckets[i];
                        buckets[i] = buckets[i+1];
                        buckets[i+1] = temp;
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Complete the task that are waiting.
     */
    private void completeTimeTasks(ActiveTask task, TreeSet<ActiveTask> dependencySet,
        TreeSet<ActiveTask> processingSet, IntHolder awaitingCompletion, long timeDependencyOffsetMillis,
        TaskTime taskTime, HashMap<Long,Integer> idIndexMap)
    {
        // Mirrors completeTasks on simulation flags. A child counts as done when it is really
        // complete or complete in the simulation. On completion, the finish time is recorded for
        // requested ids, the pending counter drops for requested tasks, dependents whose count
        // reaches zero are released at this time, and completion climbs to a parent whose own run
        // is simulated as ended.
        if (task.children != null) {
            task.isTimeComplete = true;
            for (ActiveTask childTask : task.children) {
                if (!childTask.isComplete && !childTask.isTimeComplete) {
                    task.isTimeComplete = false;
                    break;
                }
            }
        } else {
            task.isTimeComplete = true;
        }

        if(task.isTimeComplete) {
            Integer index = idIndexMap.get(task.taskId);
            if(index != null) taskTime.totalTimeRemaining[index] = timeDependencyOffsetMillis;
            if(processingSet.contains(task)) awaitingCompletion.value--;

            if(task.dependents != null) {
                for(ActiveTask dependent : task.dependents) {
                    dependent.timeDependencyCount--;
                    if(dependent.timeDependencyCount == 0) {
                        dependencySet.add(dependent);
                        dependent.timeDependencyOffsetMillis = timeDependencyOffsetMillis;
                    }
                }
            }

            if(task.parent != null && task.parent.isTimeFinished) {
                completeTimeTasks(task.parent, dependencySet, processingSet, awaitingCompletion, timeDependencyOffsetMillis,
                    taskTime, idIndexMap);
            }
        }
    }

    /**
     * Trace all the processing times.
     *
     * @param curTask       task that has finished or null to ignore
     * @param curStatus     status of the finished task
     */
    public synchronized void traceAllProcessingTimes(ActiveTask curTask, TaskStatus curStatus) {
        // Holds the monitor for the whole trace, including the unlocked middle step of each
        // getTimeRemaining call, since the monitor is reentrant. Each task is first estimated
        // alone and then all together. curTask only adds a header line.
        StringBuilder buf = new StringBuilder();
        buf.append("TIME REMAINING:");

        if (curTask != null) {
            buf.append("FINISHED id=" + curTask.taskId + " status=" + curStatus + " " + taskToString(curTask.taskInstance));
        }

        buf.append("\n");
        long[] taskIds = new long[taskMap.size()];
        ActiveTask[] tasks = new ActiveTask[taskMap.size()];
        int taskCounter = 0;
        for(ActiveTask task : taskMap.values()) {
            TaskTime taskTime = getTimeRemaining(task.taskId);
            buf.append("    TASK id=" + task.taskId + " status=" + task.status + " " + taskToString(task.taskInstance) + "\n");
            // Index 0 because that call was given a single id.
            buf.append("        processing=" + taskTime.processingTimeRemaining[0] + " total="+taskTime.totalTimeRemaining[0] + "\n");
            buf.append("        aggregateProcessingTime="+taskTime.aggregateProcessingTimeRemaining+"\n");
            buf.append("        aggregateTotalTime="+taskTime.aggregateTotalTimeRemaining+"\n");

            taskIds[taskCounter] = task.taskId;
            tasks[taskCounter] = task;
            taskCounter++;
        }

        TaskTime taskTime = getTimeRemaining(taskIds);
        for(int t = 0; t < taskIds.length; t++) {
            buf.append("    TASK id=" + taskIds[t] + " status=" + tasks[t].status + " " + taskToString(tasks[t].taskInstance) + "\n");
            buf.append("        processing=" + taskTime.processingTimeRemaining[t] + " total="+taskTime.totalTimeRemaining[t] + "\n");
        }

        buf.append("    aggregateProcessingTime="+taskTime.aggregateProcessingTimeRemaining+"\n");
        buf.append("    aggregateTotalTime="+taskTime.aggregateTotalTimeRemaining);
        logger.debug(buf.toString());
    }

    /** statistics */
    public class Stats implements Cloneable {
        /**
         * All counts come from repository statistics, not from the in-memory maps, so they include
         * every stored status.
         */
        public int totalTasks;
        public int runningTasks;
        public int pendingTasks;

        public int totalIndexingTasks;
        public int runningIndexingTasks;
        public int pendingIndexingTasks;

        public int totalRelationshipTasks;
        public int runningRelationshipTasks;
        public int pendingRelationshipTasks;
    }

    /**
     * Get the stats about the number of running tasks.
     *
     * @return task statistics
     */
    public Stats getStats() {
        // Registered types are split by category into indexing and relationship sets, and other
        // categories are not counted. One criteria object is reused with its type set swapped
        // between the two queries.
        Set<String> indexingTypes = new HashSet<String>();
        Set<String> relationshipTypes = new HashSet<String>();

        for ( Map.Entry<Class, TaskCategory> entry : taskCategories.entrySet() ) {
            String taskType = reverseTaskTypes.get(entry.getKey());
            if ( entry.getValue() == TaskCategory.INDEXING ) indexingTypes.add(taskType);
            else if ( entry.getValue() == TaskCategory.RELATIONSHIP ) relationshipTypes.add(taskType);
        }

        Stats stats = new Stats();

        TaskCriteria criteria = new TaskCriteria();

        criteria.types = indexingTypes;
        Map<String, Integer> indexingCounts = RepositoryManager.Provider.getInstance()
            .getRepository().getTaskStatistics(criteria);
        for (Map.Entry<String, Integer> entry : indexingCounts.entrySet()) {
            // Statuses other than RUNNING and RUN_PENDING add only to the total.
            if (entry.getKey().equals(TaskStatus.RUNNING.name()))
                stats.runningIndexingTasks = entry.getValue();
            else if (entry.getKey().equals(TaskStatus.RUN_PENDING.name()))
                stats.pendingIndexingTasks = entry.getValue();
            stats.totalIndexingTasks += entry.getValue();
        }

        criteria.types = relationshipTypes;
        Map<String, Integer> relationshipCounts = RepositoryManager.Provider.getInstance()
            .getRepository().getTaskStatistics(criteria);
        for (Map.Entry<String, Integer> entry : relationshipCounts.entrySet()) {
            if (entry.getKey().equals(TaskStatus.RUNNING.name()))
                stats.runningRelationshipTasks = entry.getValue();
            else if (entry.getKey().equals(TaskStatus.RUN_PENDING.name()))
                stats.pendingRelationshipTasks = entry.getValue();
            stats.totalRelationshipTasks += entry.getValue();
        }

        stats.runningTasks = stats.runningIndexingTasks + stats.runningRelationshipTasks;
        stats.pendingTasks = stats.pendingIndexingTasks + stats.pendingRelationshipTasks;
        stats.totalTasks = stats.totalIndexingTasks + stats.totalRelationshipTasks;

        return stats;
    }

    /**
     * Periodic updates for active tasks.
     */
    private class ScanUpdate extends TimerTask
    {
        @Override
        public void run() {
            // Unfinished tasks are snapshotted under the monitor, and their scanUpdate methods are
            // called after it is released. This runs on the timer thread every five seconds.
            ArrayList<Task> activeTasks = new ArrayList<Task>();
            synchronized (TaskManager.this) {
                for (ActiveTask task : taskMap.values()) {
                    if (!task.isFinished())
                        activeTasks.add(task.taskInstance);
                }
            }
            for (Task task : activeTasks)
                task.scanUpdate();
        }
    }
}
