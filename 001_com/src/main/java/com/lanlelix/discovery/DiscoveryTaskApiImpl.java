package com.lanlelix.discovery;

import com.telrator.common.primitives.ClassPrimitives;
import com.telrator.server.api.core.DiscoveryTaskApi;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.task.TaskManager;
import com.lanlelix.discovery.ex.DiscoveryRuntimeException;
import com.lanlelix.discovery.index.Indexer;
import com.lanlelix.discovery.relationship.RelationshipScanner;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This is the implementation of the com.telrator.server.api.core.DiscoveryTaskApi --
 * refer to the javadoc for the interface for more details about the
 * behavior of the discovery Java Server API.
 *
 */
public class DiscoveryTaskApiImpl implements DiscoveryTaskApi {

	/**
	 * Looked up once, when the class loads.
	 */
	static AuthorizationManager azm = AuthorizationManager.Provider.getInstance();

	public DiscoveryTaskApiImpl() {
		// No starting work needed
		}

	/**
	 * Create a discovery task.  You must supply at least one of
	 * indexingRIds, fromRelationshipRIds or toRelationshipRIds.
	 * If you specify indexingRIds, then an indexing task is performed as part of
	 * this request.  If you specify only relationship RIds, then no indexing
	 * is performed as part of this request, but the relationship RIds will be used
	 * in the relationship scanning.  To "index and scan" you can specify both
	 * indexingRIds and either fromRelationshipRIds or toRelationshipRIds.
	 * The discovery task can delete the entries that are related to the resources
	 * in the arrays, or to index the resources that are identified.
	 *
	 * @param tcontext The context associated with this request
	 * @param indexingRIds The set of resource ids that are to be indexed.
	 * @param fromRelationshipRIds The set of resource ids that are used on the FROM side
	 * of relationship scanning
	 * @param toRelationshipRIds The set of resource ids that are used on the TO side
	 * of relationship scanning
	 * @param flags Flags to describe how indexing and scanning should be performed.
	 * @return the task id of the created task.
	 */
	@Override
	public long createDiscoveryTask(TransactionContext tcontext, List<Integer> indexingRIds,
			List<Integer> fromRelationshipRIds, List<Integer> toRelationshipRIds, int flags) {
		RepositoryConnection repoConn = tcontext.getRepositoryConnection();
		// Every method here checks right 1 before doing any lookup or scheduling.
		azm.verifyEffectiveRight(repoConn, 1);
		try {
			HashSet<Integer> idSet = new HashSet<Integer>();
			StringBuilder buf = new StringBuilder();
			// A shared idSet means a resource that appears in several lists is named only once.
			DiscoveryScanner.appendIds(indexingRIds, repoConn, idSet, buf);
			DiscoveryScanner.appendIds(fromRelationshipRIds, repoConn, idSet, buf);
			DiscoveryScanner.appendIds(toRelationshipRIds, repoConn, idSet, buf);
			// The name uses the paths of the ids as given, before they are narrowed to tables
			// below.
			String name = null;
			// flag bit 1 requests deletion of the catalog entries
			if ((flags & 1) == 0) {
				if ((indexingRIds.size() > 0) &&
						((fromRelationshipRIds.size() > 0) ||
						(toRelationshipRIds.size() > 0))) {
					name = "Index and Scan " + buf.toString();
					} else if (indexingRIds.size() > 0) {
					name = "Index " + buf.toString();
					} else {
					name = "Scan " + buf.toString();
					}
				} else {
				name = "Delete " + buf.toString();
				}
			// Now we normalize the input RIds to resource ids that actually
			// are table ids.
			List<Integer> indexingTableIds = DiscoveryScanner.getTableIds(indexingRIds);
			List<Integer> fromRelationshipTableIds = DiscoveryScanner.getTableIds(fromRelationshipRIds);
			List<Integer> toRelationshipTableIds = DiscoveryScanner.getTableIds(toRelationshipRIds);
			DiscoveryScanner scanner = new DiscoveryScanner(name, indexingTableIds,
					fromRelationshipTableIds, toRelationshipTableIds, flags);
			// A result of -1 means an equal task is already scheduled, and this is reported as an
			// exception naming the resources.
			long taskId = TaskManager.getDiscoveryInstance().scheduleTaskIfAbsent(scanner);
			if (taskId == -1) {
				throw new DiscoveryRuntimeException("There is already a scan running for " + buf.toString());
				}
			return taskId;
		} finally {
		    repoConn.close(true);
		}
	}

	/**
	 * Cancel a set of discovery tasks identified by their task id. Passing
	 * in an array that contains only value of -1 will cancel all discovery
	 * tasks currently active for the server.
	 *
	 * @param tcontext The context associated with this request
	 * @param taskIds the ids of the tasks to cancel.
	 */
	@Override
	public void cancelTasks(TransactionContext tcontext, long[] taskIds) {
		RepositoryConnection repoConn = tcontext.getRepositoryConnection();
		azm.verifyEffectiveRight(repoConn, 1);
		// Only a single-element array holding -1 cancels everything. A -1 mixed with other ids is
		// passed on as an ordinary id.
		if ((taskIds.length == 1) && (taskIds[0] == -1))
			TaskManager.getDiscoveryInstance().cancelActiveTasks();
		else
			TaskManager.getDiscoveryInstance().cancelTasks(taskIds);
		}

	/**
	 * Remove the tasks from the running task list that have completed
	 * or were canceled.
	 *
	 * @param tcontext The context associated with this request
	 */
	@Override
	public void clearCompletedTasks(TransactionContext tcontext) {
		RepositoryConnection repoConn = tcontext.getRepositoryConnection();
		azm.verifyEffectiveRight(repoConn, 1);
		// Only clear discovery tasks!
		HashSet<String> tasksToPreserve = new HashSet<String>();
		tasksToPreserve.add(ClassPrimitives.getBaseName(DiscoveryScanner.class));
		tasksToPreserve.add(ClassPrimitives.getBaseName(Indexer.class));
		tasksToPreserve.add(ClassPrimitives.getBaseName(RelationshipScanner.class));
		TaskManager.getDiscoveryInstance().clearCompletedTasks(tasksToPreserve);
		}

	/**
	 * Get a list of resources without all of the metadata info.
	 * A hash map is used so that the parent id can be determined given a resource id.
	 *
	 * @param tcontext The context associated with this request
	 */
	@Override
	public Map<Integer, Integer> fetchResourceIdTree(TransactionContext tcontext) {
		RepositoryConnection repoConn = tcontext.getRepositoryConnection();
		azm.verifyEffectiveRight(repoConn, 1);
		return RepositoryManager.Provider.getInstance().getRepository().fetchResourceIdTree();
	}
}
