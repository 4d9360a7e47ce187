/*
 * Keeps process-wide state for introspection: one cached IntrospectionHandler per data source id,
 * the tracked tasks by task id, and per data source path the list of scheduled
 * IntrospectResourcesTask objects. A new task is handed to the scheduler with its path's current
 * list so that it can run behind them. When a tracked task stops, its handler is stamped with the
 * current time and appended to an expiration queue. A timer that starts on the first stop then
 * evicts from the cache each handler idle for five minutes. Asking for a handler again takes it
 * back off that queue.
 */
package com.telrator.cdms.datasource.introspect.task;

import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.introspect.IntrospectionHandler;
import com.telrator.common.api.ApiException;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.task.TaskManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class IntrospectionHandlerManager
{
    private static Logger logger = Logger.getLogger(IntrospectionHandlerManager.class);

    private static IntrospectionHandlerManager INSTANCE;

    /**
     * Reads happen without a lock; creating a handler is serialized by locking this map.
     */
    public static Map<Integer, IntrospectionHandler> introspectionHandlerMapByDataSource = new ConcurrentHashMap<Integer, IntrospectionHandler>();
    
    /**
     * Written under the tasksPerDataSource lock in scheduling and stopping.
     */
    private static HashMap<Long, IntrospectionHandlerTask> trackedIntrospectionTasks = new HashMap<Long, IntrospectionHandlerTask>(); 

    /**
     * Handlers are stamped just before being appended, and re-added ones are removed first, so the
     * queue runs from oldest stamp to newest and holds each handler once.
     */
    private static final Queue<IntrospectionHandler> expirationQueue = new LinkedBlockingQueue<IntrospectionHandler>();

    /**
     * Both the timer's delay and period and the idle age after which a handler is evicted.
     */
    private static final long expirationPeriod = 300000L; // 5min in millis
    
    /**
     * Tasks per path in scheduling order; a path's entry is removed when its list empties.
     */
    private static Map<Path,LinkedList<IntrospectResourcesTask>> tasksPerDataSource = new HashMap<Path,LinkedList<IntrospectResourcesTask>>();
    
    private IntrospectionHandlerManager() {}

    public static IntrospectionHandlerManager getInstance()
    {
        // The second null check under the class lock stops two threads from each creating an
        // instance.
        if (INSTANCE == null)
        {
            synchronized (IntrospectionHandlerManager.class)
            {
                if (INSTANCE == null)
                {
                    INSTANCE = new IntrospectionHandlerManager();
                }
            }
        }
        return INSTANCE;
    }

    public IntrospectionHandler getIntrospectionHandler(RepositoryConnection repoConn, int dataSourceId)
        throws DataSourceException
    {
        IntrospectionHandler handler;
        boolean created = false;
        // a cached handler is found without the lock; only creation is serialized
        handler = introspectionHandlerMapByDataSource.get(dataSourceId);
        if (handler == null)
        synchronized (introspectionHandlerMapByDataSource)
        {
            // Checked again under the lock, since another thread may have created the handler
            // between the first lookup and the lock.
            handler = introspectionHandlerMapByDataSource.get(dataSourceId);
            if (handler == null)
            {
                //Create new introspection handler for this data source.
                handler = new IntrospectionHandler(repoConn, dataSourceId);

                introspectionHandlerMapByDataSource.put(dataSourceId, handler);
                created = true;
            }
        }

        // A reused handler is pulled from the expiration queue so the timer cannot evict a handler
        // that is back in use; a new one was never queued.
        if (!created)
        {
            synchronized (expirationQueue)
            {
                // Remove from the expiration queue
                if (expirationQueue.contains(handler))
                {
                    expirationQueue.remove(handler);
                }
            }
        }

        return handler;
    }
    
    /**
     * Returns the task based on the specified introspection task ID
     * @param taskId the ID of the tracked task
     * @param taskClass the expected task class, or null to accept any task
     * @return the tracked task
     */
    public static <R extends IntrospectionHandlerTask> R getTask(long taskId, Class<R> taskClass) {
        IntrospectionHandlerTask task = trackedIntrospectionTasks.get(taskId);
        
        if (task == null) {
            // An unknown id raises a NotFound ApiException carrying the id.
            throw new ApiException("NotFound", 9901612, new Object[]{taskId});
        }
        
        // A null taskClass accepts any task. On a mismatch, the expected name comes from the
        // class's public static TASK_NAME, or from the class name if that cannot be read.
        if ((taskClass != null) && !taskClass.isAssignableFrom(task.getClass())) {
            String expectedTaskName = null;
            try {
                // The field is static, so the object passed to get is ignored.
                expectedTaskName = (String) taskClass.getField("TASK_NAME").get(taskClass);
            } catch (Throwable ex) {
                logger.log("Task class '"+taskClass.getName()+"' does not have a TASK_NAME field.", ex);
            }
            if (expectedTaskName == null) {
                expectedTaskName = taskClass.getName();
            }
            throw new ApiException("IllegalArgument", 9901613, new Object[]{taskId, expectedTaskName, task.getTaskName()}); 
        }
        
        return (R) task;
    }
        
    // Tasks are tracked when they are scheduled.
    public static void startTrackingHandlerTask(IntrospectionHandlerTask task) {
    }

    public static void stopTrackingHandlerTask(long taskId) {
        IntrospectionHandlerTask task;
        // Removal shares the lock used when tasks are added in scheduling.
        synchronized (tasksPerDataSource) {
            task = trackedIntrospectionTasks.remove(taskId);
        }
        // An id that was not tracked changes nothing.
        if (task != null) {
            // record when the handler finished tracking
            IntrospectionHandler handler = ((task != null) ? task.getHandler() : null);
            if (handler != null) {
                synchronized (expirationQueue) {
                    // Remove from the expiration queue
                    if (expirationQueue.contains(handler)) {
                        expirationQueue.remove(handler);
                    }

                    // Stamping and re-appending moves the handler to the queue's tail, keeping it
                    // ordered by stamp.
                    handler.setLastFinishedTracking(System.currentTimeMillis());
                    expirationQueue.add(handler);

                    // The eviction timer starts only when the first handler is queued.
                    ExpirationTimer.initialize();
                }
            }
        }
    }

    private static void cancelAllIntrospectionTasks() {
        try {
            TaskManager taskManager = TaskManager.getTransientInstance();
            // The ids are copied into a long array because cancelTasks takes primitives; any
            // failure is logged rather than thrown.
            Set<Long> taskIds = trackedIntrospectionTasks.keySet();
            
            Long[] taskIdsToCancel = new Long[taskIds.size()];
            taskIds.toArray(taskIdsToCancel);
            
            long [] taskIdsToCancelPrimitive = new long[taskIdsToCancel.length];
            for (int i=0; i<taskIdsToCancel.length; i++) {
                taskIdsToCancelPrimitive[i] = taskIdsToCancel[i]; 
            }
            
            taskManager.cancelTasks(taskIdsToCancelPrimitive);
        } catch (Exception ex) {
            logger.log("Failure canceling session bound tasks", ex);
        }
    }
    
    // Schedules the task behind any tasks already queued for the same data source.
    public long scheduleAndCommitAndGetTaskId(Path dsPath, IntrospectResourcesTask task)
    {
        // Under the lock, the path's current list goes to the scheduler before the new task is
        // appended, so the list holds only earlier tasks. The returned id comes from the
        // scheduler, and -1 is only the starting value.
        TaskManager taskManager = TaskManager.getIntrospectionInstance();
        long taskId = -1;
        synchronized (tasksPerDataSource) {
            LinkedList<IntrospectResourcesTask> tasksForADS = tasksPerDataSource.get(dsPath);
            if (tasksForADS == null){
                tasksForADS = new LinkedList<IntrospectResourcesTask>();
            }
            
            // serialization to be defined by the tasksForADS and queueing mechanism of taskManager.
            taskId = taskManager.scheduleTasksRunInSerialIfQueueIsNotEmpty(tasksForADS, task);
            tasksForADS.add(task);
            tasksPerDataSource.put(dsPath, tasksForADS);
            // adds into active introspection tasks.. scheduleIfQueueNotEmpty doesn't take care of this.
            trackedIntrospectionTasks.put(task.getTaskId(), task);
            
        }

        return taskId;
    }
    
    public void removeTaskDependency(Path dsPath, IntrospectResourcesTask task)
    {
        // An emptied list is dropped, so the next task for that path starts with a new, empty
        // list.
        synchronized (tasksPerDataSource) {
            LinkedList<IntrospectResourcesTask> tasks = tasksPerDataSource.get(dsPath);
            if (tasks != null){
                tasks.remove(task);
                if (tasks.isEmpty()){
                    tasksPerDataSource.remove(dsPath);
                }
            }
        }
    }
    
    static class ExpirationTimer {
        static boolean initialized = false;

        /**
         * Checked again under the class lock so that only one Timer is ever created.
         */
        public static void initialize()
        {
            if (!initialized)
            {
                synchronized (ExpirationTimer.class)
                {
                    if (!initialized)
                    {
                        init();
                        initialized = true;
                    }
                }
            }
        }

        private static void init() {
            // search for expired datasource handlers
            // and remove those from the expiration queue.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run()
                {
                    for (IntrospectionHandler handler : expirationQueue)
                    {
                        // For example, with a period of 300000 and a clock at 1000000, a handler
                        // stamped 750000 stops the scan, while one stamped 650000 is evicted.
                        if (handler.getLastFinishedTracking() >= System.currentTimeMillis() - expirationPeriod)
                        {
                            // the remaining queue members are newer
                            break;
                        }
                        // remove datasource handler from list
                        introspectionHandlerMapByDataSource.remove(handler.getDataSourceId());
                        // remove handler from queue
                        expirationQueue.remove(handler);
                    }
                }
            }, expirationPeriod, expirationPeriod);
        }

    }
}
