package com.telrator.server.cluster;

import com.telrator.server.repository.ClusterMember;

import java.util.Set;

public interface ClusterLifecycleListener
{
	public static enum ClusterLifecycleEvent
	{
		CLUSTER_CREATED,
		NODE_JOINED,
		NODE_ADDED,
		ADDING_NODE,
		NODE_ACTIVATED,
		NODE_ELECTED_AS_ARBITER,
		NODE_SHUNNED,
		NODE_RESIGNED_AS_ARBITER,
		NODE_DEACTIVATED,
		REMOVING_NODE,
		NODE_REMOVED,
		NODE_LEFT,
		CLUSTER_DESTROYED;
	}

	public static class ValidationException extends ClusterException
	{
	    public ValidationException(Throwable cause, int code, Object[] args)
		{
	        super(cause, code, args);
		}
	}

	/**
	 * Gets the filter of cluster lifecycle events that is used by this listener to receive
	 * notifications.
	 *
	 * @return the set of the cluster lifecycle events that this listener wants
	 *		to be notified of
	 */
	public Set<ClusterLifecycleEvent> getFilter();

	/**
	 * Notifies this listener of a cluster lifecycle event.
	 *
	 * @param eventType the event type
	 * @param clusterMember the cluster member with which this event is associated
	 *
	 * @throws ValidationException if this listener wants to cancel the operation that has
	 *		generated this event
	 */
    public void handle(ClusterLifecycleEvent eventType, ClusterMember clusterMember) throws ValidationException;

    /**
     * Indicates whether this listener is allowed to cancel the cluster lifecycle operations
     * that are generating cluster lifecycle events.
     *
     * @return {@code true} if this listener is allowed to cancel cluster lifecycle operations;
     *		{@code false} otherwise
     */
    public boolean isValidating();
}
