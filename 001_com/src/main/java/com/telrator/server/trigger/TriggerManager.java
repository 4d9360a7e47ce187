package com.telrator.server.trigger;

import com.telrator.common.api.AttributeList;
import com.telrator.common.api.Schedule;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.common.logging.Logger;
import com.telrator.common.services.SingletonProvider;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.repository.ClusterMember;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Trigger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;

/**
 * Worker contract: workerStart and workerEnd are always paired, even when doAction throws, and a
 * null from getNextEntry ends a worker's loop. The console reports runs minus successes as failed
 * executions and adds getFailureCount to its severity-3 count.
 */
public interface TriggerManager
    extends RepositoryChangeListener, PropertyChangeListener
{

    /**
     * The callers shown look the manager up on every use rather than keeping a reference, so they
     * always reach the instance Provider currently holds.
     */
    public final static SingletonProvider<TriggerManager> Provider
        = new SingletonProvider<TriggerManager>(TriggerManager.class);

    public final static Logger logger = Logger.getLogger(TriggerManager.class.getName());

    /**
     * Status values are plain strings, so spelling and case must match exactly.
     */
    public static final String STATUS_APPROVED = "APPROVED";
    public static final String STATUS_FAILED = "FAILED";
    public static final String STATUS_STARTED = "STARTED";
    public static final String STATUS_SUCCESS = "SUCCESS";

    /**
     * Register a trigger condition type
     *
     */
    public void
    registerConditionType(TriggerCondition tc);

    /**
     * Register an action type
     */
    public void
    registerActionType(TriggerAction ta);

    /**
     * Return a List describing registered condition types.
     *
     */
    public List
    getConditionTypes();

    /**
     * Return a List describing registered action types.
     */
    public List
    getActionTypes();

    /**
     * Returns the display name of a condition given a condition type
     */
    public String getConditionDisplayName(String conditionType);

    /**
     * Returns an array of DsPropertyDef objects describing a condition definition
     */
    public DsPropertyDef[]
    getConditionPropertyDefs(String conditionType);
    
    /**
     * Returns an array of DsPropertyDef objects describing an action definition
     */
    public DsPropertyDef[]
    getActionPropertyDefs(String actionType);
    
    /**
     * Validate a trigger condition definition
     */
    public String
    validateConditionDefinition(RepositoryConnection repoConn, String type, Map definition);

    /**
     * Validate a trigger action definition
     */
    public String
    validateActionDefinition(RepositoryConnection repoConn, String type, Map definition);

    public void testEMailConfig();

    /**
     * Get a list of all dependencies of a Trigger
     */
    public List
    getDependencies(RepositoryConnection conn, Trigger t);

    /**
     * Rebind a condition
     */
    public void
    rebind(Trigger trigger, Map condition);


    /**
     * Generate a trigger event. The objectId indicates who the event
     * "came from".
     *
     * @param objectId the object that originally generated the event.
     * @param evt the event to generate.
     */
    public TriggerWorkerThread
	generateEvent(Object objectId, TriggerEvent evt);

    /**
     * Perform the action immediately.
     */
    public void
    performAction(
        int userId,
        String type,
        Map def,
        TriggerEvent event );

    /**
     * This method is called to notify the start of a trigger action
     */
    public void
    workerStart(TriggerQueueEntry entry);

    /**
     * This method is called to notify the end of a trigger action
     */
    public void
    workerEnd(TriggerQueueEntry entry);

    /**
     * Returns the next entry in the queue or null if there are no entries in the queue.
     */
    public TriggerQueueEntry
    getNextEntry();

    /**
     * This method handles the action for a specific trigger
     */
    public void
    doAction(
        int userId,
        String type,
        Map def,
        TriggerEvent event,
        TriggerInfo ti );

    /**
     * This method is called to notify of trigger event status within the cluster
     */
    public void notifyClusterEventStatus(Map eventStatus);

    /**
     * This method is called to notify of a cluster member's connection status
     */
    public void notifyClusterConnectStatus(ClusterMember member);

    /**
     * This method handles any server repository changes
     */
    public void
    changeEvent(
        short[] types,
        int[] ids,
        RepositoryConnection repo,
        RepositoryConnection baseRepo,
        AttributeList attrs );

    /**
     * Handles property changes
     */
    public void
    propertyChange(PropertyChangeEvent ev);

    /**
     * Returns a list of TriggerInfo objects describing the defined triggers
     */
    public List
    getTriggers();

    /**
     * Returns a schedule object for a trigger
     */
    public Schedule
    getTriggerSchedule(int id);

    /**
     * Returns the total number of actions run by a trigger
     */
    public int
    getRunCount();

    /**
     * Returns the total number of failed actions run by a trigger
     */
    public int
    getFailureCount();

    /**
     * Returns  number of successful actions run by a trigger
     */
    public int
    getSuccessCount();

    /**
     * Returns the thread pool used to perform trigger actions
     */
    public ThreadPool
    getWorkerPool();

    /**
     * Class to expose notifyClusterEventStatus to the cluster code
     */
    final class
    ClusterKludge
    {
        /**
         * A static entry point for cluster code; it resolves the manager on each call and forwards
         * to whichever instance Provider holds.
         */
        public static void
        notifyClusterEventStatus(Map evt) {
            TriggerManager.Provider.getInstance().notifyClusterEventStatus(evt);
        }
    }

}
