package com.telrator.server.trigger;

import com.telrator.common.api.ApiException;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.api.Schedule;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.config.NewConfig;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.cluster.ClusterException;
import com.telrator.server.cluster.ClusterManager;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.repository.ClusterMember;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.TimerEntry;
import com.telrator.server.repository.Trigger;
import com.telrator.server.repository.User;
import com.telrator.server.repository.internal.RepositoryConcurrentModificationException;
import com.telrator.server.request.RequestEnvironment;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.services.event.ServerEvents;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class DefaultTriggerManager implements TriggerManager {

    private static DefaultTriggerManager instance;  // TriggerManager implementation for listening to repository

    public static Logger logger = Logger.getLogger(TriggerManager.class.getName());
    static Logger taskLogger = Logger.getLogger("task." + TriggerManager.class.getName());

    static ThreadPool workerPool;

    private static final Integer CORE_THREAD_POOL_SIZE = 1;

    /**
     * conditionTypes and actionTypes are keyed by getName(). A type registered with an existing
     * name replaces the earlier one.
     */
    static Map conditionTypes = new HashMap();  // Map KEY:CONDITION_TYPE -> TriggerCondition
    static Map actionTypes = new HashMap();     // Map KEY:ACTION_TYPE -> TriggerAction
    /**
     * Reads and writes of triggers go through its own monitor. eventQueue and inProgress are both
     * guarded by the eventQueue monitor.
     */
    static Map triggers = new HashMap();        // Map KEY:ID -> TriggerInfo
    static LinkedList eventQueue = new LinkedList(); // Linked List of TriggerQueueEntry
    /**
     * Holds at most one entry per trigger id: the one currently being run.
     */
    static Map inProgress = new HashMap();      // Map KEY:ID -> TriggerQueueEntry

    /**
     * Totals across all triggers and direct actions since startup. Each TriggerInfo keeps its own
     * counts as well.
     */
    static int runCount = 0;                    // Total number of invocations of any action
    static int failureCount = 0;                // Total number of failured actions
    static int successCount = 0;                // Total number of successful actions

    /**
     * Initialize the trigger manager at server startup.
     */
    public static void initialize() {
        //  Register the rep impl
        instance = new DefaultTriggerManager();
        // Registering before the types are added is harmless; the type maps are static and filled
        // on the same object just after.
        TriggerManager.Provider.register(instance);

        // Register the condition types.
        instance.registerConditionType(new UserDefinedCondition());
        instance.registerConditionType(new SystemEventCondition());
        instance.registerConditionType(new TimerCondition());
        instance.registerConditionType(new JMSCondition());

        // Register the trigger action types.
        instance.registerActionType(new EMailAction());
        instance.registerActionType(new ProcedureAction());
        instance.registerActionType(new ReintrospectAction());
        instance.registerActionType(new StatisticsAction());

        // Create the worker pool.
        workerPool = new ThreadPool("Trigger Worker",
                                    CORE_THREAD_POOL_SIZE.intValue(),
                                    NewConfig.getInteger("/server/processing/triggers/threadPoolSize"),
                                    1);
        // Uncaught errors from trigger worker jobs go to the request manager's error listener.
        workerPool.setErrorListener(RequestManager.Provider.getInstance()
                .getErrorListener());

        //  Retrieve the triggers and make sure the scheduler goes.
        RepositoryConnection repoConn = null;
        // The listener registered below is a second instance. Every field is static, so it works
        // on the same maps as instance. Mask 7 is 1|2|4, the create, modify and delete codes
        // handled in changeEvent.
        try {
            repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
            // Every resource of this type is cast to Trigger, and each gets a fresh TriggerInfo,
            // since info is null.
            List metaTriggers = repoConn.getResourcesByType((short) 12);    //  All trigger resources
            if (logger.isDebug()) logger.debug("Initializing " + metaTriggers.size() + " triggers.");
            for (Iterator ii = metaTriggers.iterator(); ii.hasNext();) {
                Trigger t = (Trigger) ii.next();
                instance.updateTriggerInfo(t, null);
            }

            //  Initialize the trigger times from the timer table
            List entries = RepositoryManager.Provider.getInstance()
                    .getRepository().getTimerEntries();
            for (Iterator ii = entries.iterator(); ii.hasNext();) {
                TimerEntry te = (TimerEntry) ii.next();
                // Timer rows whose id has no TriggerInfo, for example an ignored trigger, are
                // skipped.
                Integer id = new Integer(te.id);
                TriggerInfo ti = (TriggerInfo) triggers.get(id);
                if (ti != null && ti.schedule != null) {                
                    if (logger.isDebug()) logger.debug("Loaded last times for " + ti.path + " as " +
                        new Date(te.lastRunTime) + " and " + new Date(te.lastScheduledTime));
                    // Only timer triggers carry a schedule, so the condition registered under this
                    // type is the TimerCondition.
                    TimerCondition tc = (TimerCondition) conditionTypes.get(ti.conditionType);
                    if (ti.enabled) {
                        // The timer is unregistered before the restored times are set and
                        // registered again after, so it is scheduled from the stored last run and
                        // scheduled times. A disabled trigger was never registered, so only its
                        // schedule is updated.
                        tc.unregister(id);      //  Unregister if it need to be reregistered
                    }
                    ti.schedule.setLastRunTime(te.lastRunTime);
                    ti.schedule.setLastScheduledTime(te.lastScheduledTime);
                    if (ti.enabled) {
                        tc.register(id, ti.path, ti.type, ti.schedule);
                    }
                }
            }

            //  Register for trigger change events to handle creation, modification, deletion.
            DefaultTriggerManager tm = new DefaultTriggerManager();
            RepositoryManager.Provider.getInstance().getRepository()
                .registerChangeListener(tm,
                                        (short) 12,
                                        (short) 32100,
                                        7,                      //  Create, modify and delete events
                                        "TriggerManager");

            //  Register for changes to configuration properties
            NewConfig.addPropertyChangeListener(tm);
        } finally {
            if (repoConn != null) {     //  This is always a read-only connection
                repoConn.close(true);
            }
        }

        //  Finally, start the scheduler after all triggers read.
        TimerCondition tc = (TimerCondition) conditionTypes.get("TIMER");
        // The scheduler starts only after every trigger and its stored timer times are registered,
        // so no timer fires with unrestored times.
        tc.initialize();
    }


    /**
     * Get the worker thread pool.
     * @return the thread pool used by worker threads
     */
    @Override
    public ThreadPool getWorkerPool() { return workerPool; }


    /**
     * Update the trigger information in the trigger map.  Updates the trigger condition as well.
     *
     * @param t the trigger from which to build the TriggerInfo information
     * @param info the current trigger information to modify (if null, a new one is created)
     */
    private TriggerInfo updateTriggerInfo(Trigger t, TriggerInfo info) {
        // Builds the new state on ti, obtained from clone() or constructed, and only replaces the
        // map entry at the end. Returning null leaves the map unchanged, so on a modify the
        // previous entry is kept. Disabled, impacted, unknown-action and failed-registration
        // triggers are still stored, just not registered.
        Integer id = new Integer(t.getId());
        boolean skip = false;

        TriggerInfo ti;
        if (info != null) {
            // The map entry is swapped for the clone at the end, never edited through info here.
            ti = (TriggerInfo) info.clone();
        } else {
            ti = new TriggerInfo(id);
        }

        // Later unregister calls go only to the new condition type, so the id is removed from the
        // old type here when the type changes.
        if (ti.conditionType != t.getConditionType()) {
            TriggerCondition tcOld = (TriggerCondition) conditionTypes.get(ti.conditionType);
            if (tcOld != null) {
                //  Unregister the condition so it can be re-registered with the new definition
                tcOld.unregister(id);
            }
        }

        ti.conditionType = t.getConditionType();
        ti.actionType = t.getActionType();

        //  Trigger's user ID and name
        ti.userId = t.getUserId();
        // A user that no longer exists leaves an empty user name instead of failing the trigger.
        User u = t.getConnection().getUser(t.getUserId());
        if (u != null) {
            ti.userName = u.getName();
        } else {
            ti.userName = "";
        }

        //  Max queued events count
        ti.maxEventsQueued = t.getMaxEventsQueued();
        // Zero or negative selects a one-slot blocking queue for this trigger. A positive value
        // means the shared eventQueue is used, with that value as the per-trigger cap in
        // generateEvent.
        if (ti.maxEventsQueued <= 0) {
            ti.blockingQueue = new LinkedBlockingQueue(1);
        } else {
            ti.blockingQueue = null;
        }

        //  Trigger's path and type
        ti.path = t.getPath().toString();
        ti.type = t.getType();


        // A trigger without a parent cannot be tied to a resource, so it is left out of the map
        // entirely.
        if (t.getParent() == null) {
            logger.log("Found trigger " + ti.id + " at path " + ti.path + 
                " that has a null parent.  Ignoring this trigger.");
            return null;            
        }
        
        // A trigger under any other parent type is kept only when it is the parent's own child
        // trigger or the parent has type 8. Otherwise the event could not be tied to a single
        // resource name and id.
        if (t.getParent().getType() != 1) {
            Metadata parentChild = t.getParent().getTrigger(false);
            // The trigger takes the parent's type but keeps its own path, so timer and cluster
            // events name the parent resource's type.
            if (parentChild != null && parentChild.getId() == t.getId()) {
                //  If resource given trigger for trigger resources, use
                //  resource path as if it were on the resource itself.
                ti.type = t.getParent().getType();            
            } else if (t.getParent().getType() != 8) {
                //  Log a message and don't include this trigger since it is not linked to
                //  any resource, which means we can't disambiguate the name and id for the event
                logger.log("Found trigger " + ti.id + " at path " + ti.path +
                    " that appears to be unparented.  It's parent's child trigger is " + 
                    (parentChild != null ? parentChild.getId() : null) + 
                    ".  Ignoring this trigger.");
                // Returning here stores nothing, but any unregister from the old condition type
                // above has already happened.
                return null;
            }
        }

        ti.enabled = t.isEnabled();

        ti.impacted = (t.getImpactMessage() != null);

        // Only timer triggers read a schedule and frequency description. Other types get an empty
        // frequency.
        if ("TIMER".equals(ti.conditionType)) {
            ti.schedule = t.getConditionSchedule();
            ti.frequency = ti.schedule.getFrequencyDescription();
        } else {
            ti.frequency = "";
        }

        TriggerCondition tc = (TriggerCondition) conditionTypes.get(ti.conditionType);
        if (tc == null) {
            logger.log("Unknown trigger condition type " + ti.conditionType);
            return null;           //  Cannot register a condition that doesn't exist.
        }

        // The condition is unregistered, not just skipped, because a trigger just disabled or
        // impacted may still be registered from before.
        if (! t.isEnabled()) {
            if (logger.isDebug()) logger.debug("Skipping disabled trigger " + t.getId() + " " + t.getPath());
            tc.unregister(id);      // Remove any current registration (eg. if just disabled)
            skip = true;
        } else if (t.getImpactMessage() != null) {
            //  Skip impacted triggers since they might reference things that don't exist.
            if (logger.isDebug()) logger.debug("Skipping impacted trigger " + t.getPath() + ": " + t.getImpactMessage());
            tc.unregister(id);
            skip = true;
        }

        TriggerAction ta = (TriggerAction) actionTypes.get(ti.actionType);
        if (ta == null) {
            logger.log("Unknown trigger action type " + ti.actionType);
            tc.unregister(id);
            skip = true;
        }

        //  Handle and parse the condition and action definitions.
        ti.actionDef = t.getActionDefinition();
        // Timer conditions register with path, type and schedule, the others with their definition
        // map. A registration failure is logged, and the trigger is kept as skipped.
        if (! "TIMER".equals(ti.conditionType)) {
            Map conditionDef = t.getConditionDefinition();
            try {
                if (! skip) {
                    tc.register(id, conditionDef);
                }
            } catch (Exception ex) {
                logger.log(ex);
                skip = true;
            }
        } else {
            try {
                if (! skip) {
                    ((TimerCondition) tc).register(id, ti.path, ti.type, ti.schedule);
                }
            } catch (Exception ex) {
                logger.log(ex);
                skip = true;
            }
        }
        if (logger.isDebug()) logger.debug("Created TriggerInfo for " + id + " " + t.getPath() + " = " + ti.conditionType + " -> " + ti.actionType);

        synchronized (triggers) {
            triggers.put(id, ti);
        }
        return ti;
    }

    /**
     * Register a trigger condition type.
     *
     * @param tc the trigger condition type
     */
    @Override
    public void registerConditionType(TriggerCondition tc) {
        // The type registries are not locked, so registration is expected during initialize before
        // events flow.
        conditionTypes.put(tc.getName(), tc);
    }

    /**
     * Register a trigger action type.
     *
     * @param ta the trigger action type
     */
    @Override
    public void registerActionType(TriggerAction ta) {
        actionTypes.put(ta.getName(), ta);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getConditionTypes() {
        // The order follows HashMap iteration, not registration order.
        List types = new ArrayList(conditionTypes.size());
        for (Iterator ii = conditionTypes.values().iterator(); ii.hasNext();) {
            TriggerCondition tc = (TriggerCondition) ii.next();
            types.add(new TriggerTypeDef(tc.getName(), tc.getDisplayName(), tc.getAnnotation()));
        }
        return types;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getActionTypes() {
        List types = new ArrayList(actionTypes.size());
        for (Iterator ii = actionTypes.values().iterator(); ii.hasNext();) {
            TriggerAction ta = (TriggerAction) ii.next();
            types.add(new TriggerTypeDef(ta.getName(), ta.getDisplayName(), ta.getAnnotation()));
        }
        return types;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getConditionDisplayName(String conditionType) {
        // An unknown type yields an empty name, while the property-definition lookups below yield
        // null.
        TriggerCondition tc = (TriggerCondition) conditionTypes.get(conditionType);
        if (tc == null) {
            return "";
        } else {
            return tc.getDisplayName();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DsPropertyDef[] getConditionPropertyDefs(String conditionType) {
        TriggerCondition tc = (TriggerCondition) conditionTypes.get(conditionType);
        if (tc == null) {
            return null;
        } else {
            return tc.getPropertyDefs();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DsPropertyDef[] getActionPropertyDefs(String actionType) {
        TriggerAction ta = (TriggerAction) actionTypes.get(actionType);
        if (ta == null) {
            return null;
        } else {
            return ta.getPropertyDefs();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String validateConditionDefinition(RepositoryConnection repoConn, String conditionType, Map definition) {
        // An unknown type returns a message instead of throwing.
        TriggerCondition tc = (TriggerCondition) conditionTypes.get(conditionType);
        if (tc == null) {
            return ApiResources.getBundleMessage(9901100, new Object[]{conditionType});
        }
        return tc.validate(repoConn, definition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String validateActionDefinition(RepositoryConnection repoConn, String actionType, Map definition) {
        TriggerAction ta = (TriggerAction) actionTypes.get(actionType);

        if (ta == null) {
            return ApiResources.getBundleMessage(9901101, new Object[]{actionType});
        }
        return ta.validate(repoConn, definition);
    }
    

    /**
     * Tests the config properties for Email.
     * Throws runtime exception if the two properties are not specified.
     */
    @Override
    public void testEMailConfig() {
        // A missing or blank from-address and a missing or blank SMTP host raise the same error
        // code.
        String fromAddress = NewConfig.getString("/server/config/email/messageFromAddress");
        if (fromAddress == null || fromAddress.trim().length() == 0) {
            throw new ApiException("IllegalState", 9901103);
        }

        String smtpServer = NewConfig.getString("/server/config/email/smtpHost");
        if (smtpServer == null || smtpServer.trim().length() == 0) {
            throw new ApiException("IllegalState", 9901103);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getDependencies(RepositoryConnection repoConn, Trigger t) {
        // The result is null when neither type is known or neither returns a list. Action
        // dependencies are appended into the list the condition returned, so that list must be
        // mutable.
        List deps = null;

        String conditionType = t.getConditionType();
        TriggerCondition tc = (TriggerCondition) conditionTypes.get(conditionType);
        if (tc != null) {
            deps = tc.getDependencies(repoConn, t.getConditionDefinition());
        }

        String actionType = t.getActionType();
        TriggerAction ta = (TriggerAction) actionTypes.get(actionType);
        if (ta != null) {
            if (deps == null) {
                deps = ta.getDependencies(repoConn, t.getActionDefinition());
            } else {
                List moreDeps = ta.getDependencies(repoConn, t.getActionDefinition());
                if (moreDeps != null) {
                    deps.addAll(moreDeps);
                }
            }
        }

        return deps;
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public void rebind(Trigger t, Map mdrMap) {
        String conditionType = t.getConditionType();
        TriggerCondition tc = (TriggerCondition) conditionTypes.get(conditionType);
        if (tc != null) {
            Map m = tc.rebind(t.getConnection(), t.getConditionDefinition(), mdrMap);
            // A null from rebind leaves the stored definition unchanged.
            if (m != null) t.setConditionDefinition(m);
        }

        String actionType = t.getActionType();
        TriggerAction ta = (TriggerAction) actionTypes.get(actionType);
        if (ta != null) {
            Map m = ta.rebind(t.getConnection(), t.getActionDefinition(), mdrMap);
            if (m != null) t.setActionDefinition(m);
        }
    }


    /**
     * Generate an event for the trigger manager
     *
     * @param id the id of the trigger to handle the event
     * @param event the trigger event
     * @return the thread used to handle this job
     */
    @Override
    public TriggerWorkerThread generateEvent(Object id, TriggerEvent event) {
        // When triggers are disabled by configuration, the event is dropped, not queued, and null
        // is returned.
        if( ConfigValue.get( "/server/processing/triggers/disabled" ).getBoolean() ) {
            logger.warn( "Trigger invocation has been disabled. Ignored trigger event: " + event.type + ", " + event.name + ", " + event.value );
            return null;
        }
        
        if (logger.isDebug()) logger.debug("Event generated: " + event.type + ", " + event.name + ", " + event.value);
        TriggerInfo ti = null;
        synchronized (triggers) {
            ti = (TriggerInfo) triggers.get(id);
        }

        // The trigger may have been deleted, or skipped during updateTriggerInfo and never stored,
        // after the condition raised the event.
        if (ti == null) {
            logger.debug("Skipping event that no longer has a trigger.");
            return null;
        }

        // With maxEventsQueued <= 0 the trigger bypasses eventQueue and inProgress: put() waits
        // while the single slot is occupied, and a worker job is started for every accepted event.
        if (ti.blockingQueue != null) {
            TriggerQueueEntry entry = new TriggerQueueEntry(ti, event);
            try {
                ti.blockingQueue.put(entry);
            } catch (InterruptedException e) {
                logger.log(e);
                return null;
            }
            TriggerWorkerThread job = new TriggerWorkerThread(entry);
            workerPool.runJob(job);
            return job;                         //  Return immediately to say event was queued.
        }

        //  If the trigger has a max number of queued events, and it's already queue it,
        //  Then reject the attempt to queue another.
        synchronized (eventQueue) {
            // Entries for this id are counted only while they wait in eventQueue; one taken by
            // getNextEntry no longer counts. With maxEventsQueued = 2 and two waiting, the second
            // match reaches 2 and the new event is dropped, so at most maxEventsQueued wait per
            // trigger.
            int numAlreadyQueued = 0;
            for (Iterator ii = eventQueue.iterator(); ii.hasNext();) {
                TriggerQueueEntry entry = (TriggerQueueEntry) ii.next();
                if (entry.ti != null && entry.ti.id.equals(id)) {
                    numAlreadyQueued++;
                    if (numAlreadyQueued >= ti.maxEventsQueued) {
                        if (logger.isDebug()) logger.debug("Skipping event because exceeded max queued on id=" + ti.id
                                + ".  Limit is " + ti.maxEventsQueued);
                        return null;            //  This event has already been queued too many times,
                                                //  so skip this event without queueing it.
                    }
                }
            }

            eventQueue.addLast(new TriggerQueueEntry(ti, event));
            if (logger.isDebug()) logger.debug("Event queue length now " + eventQueue.size());
        }
        // This may return an older entry for a different trigger rather than the one just added,
        // or null when every waiting entry's trigger is in progress. The new entry then stays
        // queued for a later getNextEntry call.
        TriggerQueueEntry entry = getNextEntry();
        if (entry != null) {
            TriggerWorkerThread job = new TriggerWorkerThread(entry);
            workerPool.runJob(job);                 //  Run the job now
            return job;
        }

        return null;
    }


    /**
     * Directly perform an action for the same user and type as a trigger but without the trigger
     * @param userId the id of the user to perform the action
     * @param actionType the type of the action to perform
     * @param actionDef the action definition to perform
     * @param event the event that triggered this action
     */
    @Override
    public void performAction(int userId, String actionType, Map actionDef, TriggerEvent event) {
        if (logger.isDebug()) logger.debug("Event inserted directly: " + event.type + ", " + event.name + ", " + event.value);
        synchronized (eventQueue) {
            // Direct actions go to the head of the queue, ahead of waiting trigger events. With no
            // TriggerInfo they are never held back by inProgress.
            eventQueue.addFirst(new TriggerQueueEntry(userId, actionType, actionDef, event));
            if (logger.isDebug()) logger.debug("Event queue length now " + eventQueue.size());
        }
        TriggerQueueEntry entry = getNextEntry();
        if (entry != null) {
            Runnable job = new TriggerWorkerThread(entry);
            workerPool.runJob(job);                 //  Run the job now
        }
    }


    /**
     * Notify the trigger manager that a worker has started.
     *
     * @param entry the event queue entry that is being started
     */
    @Override
    public void workerStart(TriggerQueueEntry entry) {
        // runTime recorded here is reused as successTime or failureTime and as the cluster
        // startTime in doAction.
        synchronized (DefaultTriggerManager.class) {
            ++runCount;
        }
        if (entry.ti != null) {
            synchronized (entry.ti) {
                ++entry.ti.runCount;
                entry.ti.runTime = System.currentTimeMillis();
                entry.ti.runServerId = NewConfig.getString("/server/config/info/serverId");
            }
        }
    }


    /**
     * Notify the trigger manager that a worker has finished.
     *
     * @param entry the event queue entry that has finished
     */
    @Override
    public void workerEnd(TriggerQueueEntry entry) {
        if (entry.ti != null) {
            // Clears the cluster claim recorded by a STARTED notification, under the same lock
            // notifyClusterEventStatus uses.
            synchronized (entry.ti) {
                entry.ti.handlingServer = null;
            }

            // Removing the id under the eventQueue lock makes the next waiting event for this
            // trigger eligible in getNextEntry. For blocking-queue triggers the id was never
            // added, so this is a no-op.
            synchronized (eventQueue) {
                inProgress.remove(entry.ti.id);
            }
        }
    }


    /**
     * Get the next event queue entry from the queue and mark it in progress.
     *
     * @return the next queue entry, or null if none to run
     */
    @Override
    public TriggerQueueEntry getNextEntry() {
        synchronized (eventQueue) {
            // Entries are scanned oldest first, skipping any whose trigger already has an entry in
            // inProgress, so at most one event per trigger id runs at a time. Entries without
            // TriggerInfo (direct actions) are never tracked and always eligible.
            for (Iterator ii = eventQueue.iterator(); ii.hasNext();) {
                TriggerQueueEntry e = (TriggerQueueEntry) ii.next();
                if (e.ti == null || inProgress.get(e.ti.id) == null) {
                    ii.remove();
                    if (e.ti != null) {
                        inProgress.put(e.ti.id, e);
                    }
                    if (logger.isDebug()) {
                        logger.debug("Event queue length now " + eventQueue.size() +
                            " in progress count is " + inProgress.size());
                    }
                    return e;
                }
            }

            return null;
        }
    }

    
    /**
     * Perform the action.
     *
     * @param userId the user id to run the action
     * @param actionType the type of action to perform
     * @param actionDef the action definition
     * @param event the event the caused the trigger (or event based direction call)
     * @param ti the trigger info or null if calling directly
     */                                                                                     
    @Override
    public void doAction(int userId, String actionType, Map actionDef, TriggerEvent event, TriggerInfo ti) {
        Session session = null;
        TransactionContext tcontext = null;
        RepositoryConnection repoConn = null;
        long eventId = -1L;
        try {
            IdentityService.Provider.getInstance().beginContext(userId);

            TriggerAction ta = (TriggerAction) actionTypes.get(actionType);
            if (ta == null) {
                logger.debug("Skipping event because action type not found.");
                return;
            }

            repoConn = RepositoryManager.Provider.getInstance().getRepository().getConnection(true);
            User user = repoConn.getUser(userId);
            session = SessionManager.Provider.getInstance().startSession(user,
                    5,
                    -1,
                    "localhost",
                    -1,
                    null, null, null, null, null);
            if (ti != null) {
                session.setTaskResourcePath(ti.path);                   //  For entry in audit log.
            }
            repoConn.close(false);
            // The repository connection was used only to look up the user, and it is closed
            // uncommitted before the action's transaction is created.
            tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);

            //  Notify event that a trigger (or event action) is starting.
            //  Send notification to cluster, if one is defined.
            eventId = ServerEvents.logTriggerStart(eventId, event.name, event.type, actionType);

            // Only triggered events flagged as cluster events are reported. A direct action has no
            // TriggerInfo and is never reported.
            if (ti != null && event.isCluster) {
                ClusterManager cm = RepositoryManager.Provider.getInstance().getModuleManager().getClusterManager();
                ServerNode sn = cm != null ? cm.getServerNode() : null;
                if (sn != null && sn.getClusterDefinition() != null) {
                    Map<String,String> eventInfo = new HashMap<String,String>();
                    eventInfo.put("serverId", NewConfig.getString("/server/config/info/serverId"));
                    eventInfo.put("path", ti.path);
                    eventInfo.put("type", ConvertApi.convertMetadataTypeToTypeString(ti.type) );
                    // Always TIMER, because notifyClusterEventStatus rejects any other action
                    // value with IllegalArgumentException.
                    eventInfo.put("action", "TIMER");
                    eventInfo.put("startTime", Long.toString(ti.runTime));
                    eventInfo.put("status", "STARTED");

                    if (logger.isDebug()) {
                        logger.debug("Notifying cluster of start of trigger " + ti.path + " at time " + ti.runTime);
                    }
                    try {
                        // doAction first calls this class's own notifyClusterEventStatus, then the
                        // cluster node. Locally, STARTED sets handlingServer to this server's id.
                        // SUCCESS and FAILED are ignored locally because serverId matches, so the
                        // counts are not applied twice on top of the ones updated here.
                        notifyClusterEventStatus(eventInfo);
                        sn.notifyTriggerEventStatus(eventInfo);
                    } catch (Throwable ex) {
                        logger.log("Exception notifying cluster", ex);
                    }
                }
            }

            RequestEnvironment env = tcontext.getRequestEnvironment();
            if (ti != null) {
                env.setTriggerPath(ti.path);
            }
            env.setTriggerType(event.type);
            env.setTriggerName(event.name);
            env.setTriggerValue(event.value);

            ta.performAction(tcontext, actionDef, event);

            // The action may already have committed or rolled back the transaction itself.
            // Committing only when unfinished avoids finishing it twice.
            if (!tcontext.isFinished()) {
                tcontext.commit();
            }
            session.close(Session.REASON_CLOSED);

            synchronized (DefaultTriggerManager.class) {
                ++successCount;
            }
            if (ti != null) {
                synchronized (ti) {
                    ++ti.successCount;
                }
                // successTime is the start time set in workerStart, not the end time.
                ti.successTime = ti.runTime;
                ti.endTime = System.currentTimeMillis();
                ti.failureMessage = null;
            }

            //  Notify event that a trigger (or event action) has finished.
            //  Send notification to cluster, if one is defined.
            ServerEvents.logTriggerEnd(eventId, event.name, event.type, actionType);

            if (ti != null && event.isCluster) {
                ClusterManager cm = RepositoryManager.Provider.getInstance().getModuleManager().getClusterManager();
                ServerNode sn = cm != null ? cm.getServerNode() : null;
                if (sn != null && sn.getClusterDefinition() != null) {
                    Map<String,String> eventInfo = new HashMap<String,String>();
                    eventInfo.put("serverId", NewConfig.getString("/server/config/info/serverId"));
                    eventInfo.put("path", ti.path);
                    eventInfo.put("type", ConvertApi.convertMetadataTypeToTypeString(ti.type) );
                    eventInfo.put("action", "TIMER");
                    eventInfo.put("currentTime", Long.toString(ti.endTime));
                    eventInfo.put("startTime", Long.toString(ti.runTime));
                    eventInfo.put("endTime", Long.toString(ti.endTime));
                    eventInfo.put("status", "SUCCESS");

                    if (logger.isDebug()) {
                        logger.debug("Notifying cluster of success of trigger " + ti.path + " at time " + ti.runTime);
                    }
                    try {
                        notifyClusterEventStatus(eventInfo);
                        sn.notifyTriggerEventStatus(eventInfo);
                    } catch (Throwable ex) {
                        logger.log("Exception notifying cluster", ex);
                    }
                }
            }
        } catch (Throwable ex) {
            // This also counts failures thrown after the action committed, such as from session
            // close or event logging. Cluster notification errors are caught separately and do not
            // land here.
            synchronized (DefaultTriggerManager.class) {
                ++failureCount;
            }
            if (ti != null) {
                synchronized (ti) {
                    ++ti.failureCount;
                }
                ti.failureTime = ti.runTime;
                ti.endTime = System.currentTimeMillis();
                ti.failureMessage = ex.getMessage();
                // Exceptions without a message, e.g. a bare NullPointerException, record the
                // exception class name instead.
                if (ti.failureMessage == null) {
                    ti.failureMessage = ex.getClass().getName();
                }
            }

            //  Notify event that a trigger (or event action) has failed.
            //  Send notification to cluster, if one is defined.
            ServerEvents.logTriggerFail(eventId, event.name, event.type, actionType, ex);

            if (ti != null && event.isCluster) {
                ClusterManager cm = RepositoryManager.Provider.getInstance().getModuleManager().getClusterManager();
                ServerNode sn = cm != null ? cm.getServerNode() : null;
                if (sn != null && sn.getClusterDefinition() != null) {
                    Map<String,String> eventInfo = new HashMap<String,String>();
                    eventInfo.put("serverId", NewConfig.getString("/server/config/info/serverId"));
                    eventInfo.put("path", ti.path);
                    eventInfo.put("type", ConvertApi.convertMetadataTypeToTypeString(ti.type) );
                    eventInfo.put("action", "TIMER");
                    eventInfo.put("currentTime", Long.toString(ti.endTime));
                    eventInfo.put("startTime", Long.toString(ti.runTime));
                    eventInfo.put("endTime", Long.toString(ti.endTime));
                    eventInfo.put("status", "FAILED");
                    eventInfo.put("message", ti.failureMessage);

                    if (logger.isDebug()) {
                        logger.debug("Notifying cluster of failure of trigger " + ti.path + " at time " + ti.runTime);
                    }
                    try {
                        notifyClusterEventStatus(eventInfo);
                        sn.notifyTriggerEventStatus(eventInfo);
                    } catch (Throwable ex2) {
                        logger.log("Exception notifying cluster", ex2);
                    }
                }
            }

            // If shutting down, don't log exceptions in the task log, since
            // threads can be interrupted that cause stack traces and errors.
            if ( !RequestManager.Provider.getInstance().isShutdown() ) {
                taskLogger.log(ex);
            }
        } finally {
            // Still open only when a failure happened before the early close after the user
            // lookup.
            if (repoConn != null && !repoConn.isClosed()) {
                try {
                    repoConn.close(false);                              //  Close uncommitted.
                } catch (Throwable t) {
                    // If shutting down, don't log exceptions, since
                    // threads can be interrupted that cause stack traces and errors.
                    if ( !RequestManager.Provider.getInstance().isShutdown() ) {
                        logger.log(t);
                    }
                }
            }
            // Rolls back a transaction the action left unfinished, whether it failed or returned
            // early.
            if (tcontext != null && !tcontext.isFinished()) {
                try {
                    tcontext.rollback();
                } catch (Throwable t) {
                    // If shutting down, don't log exceptions, since
                    // threads can be interrupted that cause stack traces and errors.
                    if ( !RequestManager.Provider.getInstance().isShutdown() ) {
                        logger.log(t);
                    }
                }
            }
            if (session != null && !session.isClosed()) {
                session.close(Session.REASON_CLOSED);
            }
        }
    }


    /**
     * Notify the trigger manager of status on some trigger information from a node in a cluster.
     * An APPROVED status fires the local timer for the trigger.
     *
     * @param eventStatus a map of the following information about the trigger status being notified:
     * "serverId" the name of the server on which the trigger is being executed,
     * "path" the path of the trigger being executed,
     * "type" the type of the trigger being executed (DATASOURCE, VIEW, etc.),
     * "action" the string variant of action being taken (only TIMER currently supported),
     * "status" the trigger action status being notified (APPROVED, STARTED, SUCCESS, FAILED).
     * "startTime" the time that the trigger has or is about to start (milliseconds since epoch).
     * "endTime" the time that the trigger has stopped (milliseconds since epoch).
     * "message" a message indicating any notable status or error message.  May be blank.
     */
    @Override
    public void notifyClusterEventStatus(Map eventStatus) {
        String serverId = (String) eventStatus.get("serverId");
        String pathString = (String) eventStatus.get("path");
        String typeString = (String) eventStatus.get("type");
        String action = (String) eventStatus.get("action");
        String status = (String) eventStatus.get("status");
        String startTimeString = (String) eventStatus.get("startTime");
        String endTimeString = (String) eventStatus.get("endTime");
        String message = (String) eventStatus.get("message");
        // startTime, endTime and message are optional. Missing times stay 0, and a present but
        // non-numeric time is rejected.
        if (serverId == null || pathString == null || typeString == null ||
                action == null || status == null) {
            throw new IllegalArgumentException("Missing required trigger event map entry");
        }

        long startTime = 0;
        long endTime = 0;
        try {
            if (startTimeString != null) {
                startTime = Long.parseLong(startTimeString);
            }
            if (endTimeString != null) {
                endTime = Long.parseLong(endTimeString);
            }
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Trigger event map entry for time is not a proper number");
        }

        if (!"TIMER".equals(action)) {
            throw new IllegalArgumentException("Only TIMER actions are supported");
        }


        int id;
        Path path = new Path(pathString);
        short type = ConvertApi.convertTypeStringToMetadataType(typeString);

        //  Retrieve the TriggerInfo if it correcsponds to a timer trigger
        RepositoryConnection repoConn = null;
        try {
            repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();

            // A trigger that is a resource's own child trigger is stored with the parent's type,
            // not its own (see updateTriggerInfo). So the lookup by (trigger path, parent type)
            // finds nothing, and the fallback below looks up the parent path with that type and
            // takes its trigger.
            Resource meta = repoConn.getResource(path, type);
            if (meta == null) {
                //  The trigger's event resource does not exist, so trigger doesn't exist
                //  So set the path back to parent and get the the parent's trigger.
                path = path.getParentPath();

                Resource parentMeta = repoConn.getResource(path, type);
                if (parentMeta != null) {
                    meta = parentMeta.getTrigger(false);
                }
                if (meta == null) {
                    if (logger.isDebug()) logger.debug("Cannot handle trigger notify because resource " + pathString + " does not exist");
                    return;
                }
            }
            id = meta.getId();
        } finally {
            if (repoConn != null) {
                repoConn.close(false);
            }
        }

        TriggerInfo ti;
        synchronized (triggers) {
            ti = (TriggerInfo) triggers.get(new Integer(id));
        }

        // Notifications for disabled triggers or triggers unknown on this server are ignored
        // silently.
        if (ti == null || ti.enabled == false) {
            if (logger.isDebug()) logger.debug("Cannot handle trigger notify because resource " + pathString + " does not exist or is not enabled");
            return;
        }

        if (!"TIMER".equals(ti.conditionType)) {
            if (logger.isDebug()) logger.debug("Cannot handle trigger notify because resource " + pathString + " is not a timer.");
            return;
        }

        if (logger.isDebug()) logger.debug("Notified of trigger status " + status + " by server " + serverId + " for " + pathString);
        String localServerId = NewConfig.getString("/server/config/info/serverId");

        // Distinguishes this server's own reports, whose counters doAction already updated, from
        // those of other members.
        boolean localrun = localServerId.equals(serverId);

        synchronized (ti) {
            // APPROVED fires the local timer using the approved start time as the scheduled time.
            if ("APPROVED".equals(status)) {
                TimerCondition tc = (TimerCondition) conditionTypes.get(ti.conditionType);
                tc.fire(id, startTime);
            } else if ("STARTED".equals(status)) {
                ti.handlingServer = serverId;
                ti.handlingStart = startTime;
            } else if ("SUCCESS".equals(status)) {
                // Mirrors another member's run into this server's TriggerInfo so its statistics
                // show the cluster-wide last run.
                if (!localrun) {
                    ti.handlingServer = null;
                    ti.runServerId = serverId;
                    ti.runTime = startTime;
                    ti.endTime = endTime;
                    ti.successTime = startTime;
                    ti.failureMessage = null;
                    ++ti.runCount;
                    ++ti.successCount;
                }
            } else if ("FAILED".equals(status)) {
                if (!localrun) {
                    ti.handlingServer = null;
                    ti.runServerId = serverId;
                    ti.runTime = startTime;
                    ti.endTime = endTime;
                    ti.failureTime = startTime;
                    ti.failureMessage = message;
                    ++ti.runCount;
                    ++ti.failureCount;
                }
            } else {
                // The claim is released before throwing, so an unknown status never leaves the
                // trigger marked as handled elsewhere.
                ti.handlingServer = null;
                throw new IllegalArgumentException("Unexpected trigger status " + status);
            }
        }
    }


    /**
     * Notify the trigger manager that a cluster member has connected.
     * Triggers recorded as being handled by that member are released and
     * their timers are woken.
     *
     * @param member the cluster member that has connected
     */
    @Override
    public void notifyClusterConnectStatus(ClusterMember member) {
        // Ids are collected under the triggers lock and the timers are woken after it is released,
        // so TimerCondition is never called while holding that lock.
        List timersToWake = new ArrayList();
        synchronized (triggers) {
            for (Iterator ii = triggers.values().iterator(); ii.hasNext();) {
                TriggerInfo ti = (TriggerInfo) ii.next();
                if (ti.handlingServer != null && ti.handlingServer.equals(member.getServerName())) {
                    ti.handlingServer = null;
                    timersToWake.add(new Integer(ti.id.intValue()));
                }
            }
        }

        //  Wake the timers so another server can take over at a different time
        if (timersToWake.size() > 0) {
            TimerCondition tc = (TimerCondition) conditionTypes.get("TIMER");
            for (Iterator ii = timersToWake.iterator(); ii.hasNext();) {
                Integer id = (Integer) ii.next();
                tc.markTimerNotPending(id);
            }
            // A single wake after marking all released timers not pending lets them be rescheduled
            // together.
            tc.wakeTimer();
        }
    }


    private DefaultTriggerManager() {}


    /**
     * Handle a repository change event for a trigger (delete, insert, or modification)
     *
     * @param events the list of event types (1 = create, 2 = modify, 4 = delete)
     * @param ids the list of internal IDs of the affected resources
     * @param before the repository connection prior to the change
     * @param after the repository connection after the change
     * @param configAttributes list of configuration properties affected by the event
     */
    @Override
    public void changeEvent(short[] events, int[] ids,
                            RepositoryConnection before, RepositoryConnection after,
                            AttributeList configAttributes) {
        // events and ids are parallel arrays. Timer rows for deleted triggers are removed in one
        // batch after the loop.
        List deleteList = null;
        for (int i = 0; i < events.length; i++) {
            Integer id = new Integer(ids[i]);
            if (events[i] == 1) {
                updateTriggerInfo((Trigger) after.getResource(ids[i]), null);
            } else if (events[i] == 2) {
                // A modify starts from the current TriggerInfo when present. If the earlier create
                // was ignored, it is null and a fresh one is built.
                TriggerInfo ti;
                synchronized (triggers) {
                    ti = (TriggerInfo) triggers.get(id);
                }
                if (logger.isDebug()) logger.debug("Updated TriggerInfo for " + id);
                updateTriggerInfo((Trigger) after.getResource(ids[i]), ti);
            } else if (events[i] == 4) {
                TriggerInfo ti;
                synchronized (triggers) {
                    ti = (TriggerInfo) triggers.remove(id);
                }
                TriggerCondition tc = null;
                if (ti != null) {
                    tc = (TriggerCondition) conditionTypes.get(ti.conditionType);
                    if (tc != null) {
                        tc.unregister(id);
                        if (logger.isDebug()) logger.debug("Deleted TriggerInfo for " + id);
                        if ("TIMER".equals(ti.conditionType)) {
                            if (deleteList == null) {
                                deleteList = new ArrayList();
                            }
                            // Only TIMER triggers have a timer table row, and it is deleted only
                            // when the condition type is still registered.
                            deleteList.add(new TimerEntry(ids[i], 0, 0));      //  Delete row in timer table
                        }
                    }
                }
            }
        }

        // A failure to delete timer rows is logged, and the rest of the change event is still
        // applied.
        if (deleteList != null) {
            try {
                RepositoryManager.Provider.getInstance().getRepository()
                    .deleteTimerEntries(deleteList);
            } catch (Exception ex) {
                //  Log saving the timer state
                logger.log(ex);
            }
        }
    }


    /**
     * Notify the trigger manager that one of the configuration properties to which
     * it's listening has changed.
     *
     * @param event the property change event for the configuration element
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Email settings feed the impact state of triggers, and an impacted trigger is stored but
        // not registered. A change therefore retests every trigger in the background rather than
        // on the config thread.
        String name = event.getPropertyName();
        if ("/server/config/email/messageFromAddress".equals(name) ||
            "/server/config/email/smtpHost".equals(name)) {
        
            //  If the email from or smtp property changes, retest the impact of all triggers
            //  in a background job.
            Runnable job = new CompositeRunnable("Trigger Impact Tester", -1973) {
                @Override
                public void run() {
                    boolean retry;
                    // Each retry reruns the whole pass on a new connection. The pass is committed
                    // only after every trigger has been tested.
                    do {
                        retry = false;
                        RepositoryConnection repoConn = null;
                        try {
                            repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
                            List metaTriggers = repoConn.getResourcesByType((short) 12);
                            for (Iterator ii = metaTriggers.iterator(); ii.hasNext();) {
                                Resource r = (Resource) ii.next();
                                if (r != null) {
                                    ImpactApi.testImpact(repoConn, r);
                                }
                            }
                            repoConn.close(true);
                        } catch (RepositoryConcurrentModificationException ex) {
                            // On concurrent modification the pass is retried after 250 ms, with no
                            // limit on attempts.
                            retry = true;
                            try { Thread.sleep(250); } catch (Exception ignore) { }
                        } catch (RepositoryException ex) {
                            // Only this repository error code is retried, after one second. Other
                            // repository errors are logged and the job ends.
                            if (ex.getCode() == 1900365) {
                                retry = true;
                                try { Thread.sleep(1000); } catch (Exception ignore) { }
                            } else {
                                logger.log(ex);
                            }
                        } catch (ClusterException ex) {
                            // This cluster error code is logged by message only and not retried.
                            // Other cluster error codes end the job without logging.
                            if (ex.getCode() == 1900101) {
                                //  For this case, let the exception be logged, but do not retry the job.
                                logger.log("Error in TriggerManager's property change listener: " + ex.getMessage());
                            }
                        } catch (Exception ex) {
                            logger.log(ex);
                        } finally {
                            // Reached still open only when the pass failed, and then it is closed
                            // uncommitted.
                            if (repoConn != null && !repoConn.isClosed()) {
                                repoConn.close(false);
                            }
                        }
                    } while (retry);
                }
            };
            ThreadPool.getInstance().runJob(job);                 //  Run the job now

        } else if ("/server/processing/triggers/threadPoolSize".equals(name)) {
            // The new value must be an Integer; it changes only the maximum size, and the core
            // size stays at CORE_THREAD_POOL_SIZE.
            workerPool.setMaxThreads(((Integer) event.getNewValue()).intValue());
        }
    }


    /**
     * Get the currently active triggers.
     *
     * @return the list of TriggerInfo currently registered
     */
    @Override
    public List getTriggers() {
        // A snapshot of the list; the TriggerInfo objects in it are the live ones.
        List triggerList = new ArrayList();
        synchronized (triggers) {
            triggerList.addAll(triggers.values());
        }
        return triggerList;
    }


    /**
     * Get the schedule object for a trigger.
     *
     * @param id the id of the trigger to retrieve the schedule for
     * @return the associated schedule or null if none
     */
    @Override
    public Schedule getTriggerSchedule(int id) {
        // Null for an unknown id, and also for a trigger that was never a TIMER.
        synchronized (triggers) {
            TriggerInfo ti = (TriggerInfo) triggers.get(new Integer(id));
            if (ti == null) {
                return null;
            } else {
                return ti.schedule;
            }
        }
    }


    /**
     * Get the total number of run triggers since the system started.
     * @return the number of triggers run
     */
    @Override
    public int getRunCount() {
        return runCount;
    }


    /**
     * Get the total number of run triggers that failed since the system started.
     * @return the number of triggers that failed
     */
    @Override
    public int getFailureCount() {
        return failureCount;
    }


    /**
     * Get the total number of run triggers that were successful since the system started.
     * @return the number of triggers that were successful
     */
    @Override
    public int getSuccessCount() {
        return successCount;
    }
}
