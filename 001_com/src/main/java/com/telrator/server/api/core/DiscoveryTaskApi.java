/*
 * Declares operations for discovery tasks: creating one from type, subtype and key resource id
 * lists with a cascade depth, cancelling or clearing tasks, and fetching a resource id map.
 */
package com.telrator.server.api.core;

import com.telrator.server.request.TransactionContext;

import java.util.List;
import java.util.Map;

public interface DiscoveryTaskApi
{

	long createDiscoveryTask(TransactionContext tcontext, List<Integer> typeIds, List<Integer> subtypeIds,
			List<Integer> keyResourceIds, int cascadeDepth);

	void cancelTasks(TransactionContext tcontext, long[] taskIds);

	void clearCompletedTasks(TransactionContext tcontext);

	Map<Integer, Integer> fetchResourceIdTree(TransactionContext tcontext);

}
