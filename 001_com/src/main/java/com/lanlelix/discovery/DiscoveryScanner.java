package com.lanlelix.discovery;

import com.telrator.common.config.NewConfig;
import com.telrator.common.task.TaskStatus;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.task.AbstractTask;
import com.telrator.server.task.Task;
import com.telrator.server.task.TaskContext;
import com.telrator.server.task.TaskManager;
import com.lanlelix.discovery.index.Indexer;
import com.lanlelix.discovery.index.MultiColumnIndexer;
import com.lanlelix.discovery.index.TableIndexer;
import com.lanlelix.discovery.logging.DiscoveryLogger;
import com.lanlelix.discovery.relationship.MultiColumnRelationshipScanner;
import com.lanlelix.discovery.relationship.PostProcess;
import com.lanlelix.discovery.relationship.RelationshipAnalysis;
import com.lanlelix.discovery.relationship.RelationshipScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * This class is the key task that drives the discovery scan.
 *
 * If you pass in only resourceIds, this does indexing.
 * If you pass in only fromRelationshipRIDs or toRelationshipRIDs, it does relationship scanning.
 * If you pass in both resourceIds and either from or to relationshipRIDs, it creates an indexing task
 * that will run before the relationship scanning task.
 *
 */
public class DiscoveryScanner extends AbstractTask {

	private static DiscoveryLogger logger = DiscoveryLogger.getLogger(DiscoveryScanner.class);

	/**
	 * Set only inside run(), and only when there are relationship ids to scan.
	 */
	private boolean checkMultiColumnKey;

	/**
	 * Each call draws a fresh scan id, with no task object and chunk number and size of 0.
	 */
	public DiscoveryScanner(String name, List<Integer> resourceIds, List<Integer> fromResourceIds,
			List<Integer> toResourceIds, int flags) {
		this(name, resourceIds, fromResourceIds, toResourceIds, null,
				DiscoveryManager.Provider.getInstance().getNextScanId(), 0, 0, flags);
		}

	public DiscoveryScanner(String name, List<Integer> resourceIds, List<Integer> fromResourceIds,
			List<Integer> toResourceIds, Object objUsedInTask, int scanId,
			int chunkNumber, long chunkSize, int flags) {
		super(name, resourceIds, fromResourceIds, toResourceIds, objUsedInTask,
				scanId, chunkNumber, chunkSize, flags);
		}

	/*
	 * @see com.telrator.server.task.AbstractTask#run()
	 */
	@Override
	public void run() {
		// This connection is used only to turn ids into paths for task names, and the finally
		// block closes it.
		RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
		try {
			TaskManager taskManager = TaskManager.getDiscoveryInstance();
			TaskContext taskContext = taskManager.createTaskContext();
			boolean indexOnViews = NewConfig.getBoolean("/discovery/index/indexOnViews");
			// The indexing-on-views bit is added only to the Indexer's flags. Relationship tasks
			// get the original flags.
			int mixedFlagsWithIndexingOnViews = flags;
			if (indexOnViews)
				mixedFlagsWithIndexingOnViews |= TableIndexer.indexOnViewsFlag;
			Task indexer = null; // to remember if we had an indexer
			// All three lists must be non-null. An empty list just skips its part of the scan.
			if (resourceIds.size() > 0) {
				if (logger.isDebug()) logger.debug("Indexing scan initiated on data source: " + taskName);
				// Each task name gets its own idSet, so the index name and the scan name each list
				// only their own resources.
				HashSet<Integer> idSet = new HashSet<Integer>();
				StringBuilder buf = new StringBuilder();
				appendIds(resourceIds, repoConn, idSet, buf);
				indexer = new Indexer("Index " + buf.toString(), resourceIds,
						fromResourceIds, toResourceIds, null, scanId, 0, 0, mixedFlagsWithIndexingOnViews);
				taskContext.addChildTaskIfAbsent(this,  indexer);
				}
			if (fromResourceIds.size() > 0 ||
					toResourceIds.size() > 0) {
				if (logger.isDebug()) logger.debug("Relationship scan initiated on data source: " + taskName);
				// The pair count is computed once here and handed to the scanner as its task
				// object.
				long numPairs = RelationshipScanner.computeNumPairs(scanId, fromResourceIds, toResourceIds);
				HashSet<Integer> idSet = new HashSet<Integer>();
				StringBuilder buf = new StringBuilder();
				appendIds(fromResourceIds, repoConn, idSet, buf);
				appendIds(toResourceIds, repoConn, idSet, buf);
				String name = "Scan " + buf.toString();
				RelationshipScanner scanner = new RelationshipScanner(name, resourceIds, fromResourceIds,
						toResourceIds, new Long(numPairs), scanId, 0, 0, flags);
				taskContext.addChildTaskIfAbsent(this,  scanner);
				// The dependency exists only when this run also indexes. A scan-only run starts
				// the scanner with no wait.
				if (null != indexer) {
					// The relationship scanner must wait for indexing to be complete.
					taskContext.addTaskDependency(indexer, scanner);
					} // if indexer

				checkMultiColumnKey = NewConfig.getBoolean("/discovery/relationship/multicolumnkey/allowMultiColumnKey");
				// Bit 1 of flags marks a deletion. The resulting chain is scanner, analysis,
				// multi-column indexer, multi-column relationship scanner, then post-process. Only
				// the multi-column tasks inherit this task's chunk number and size.
				if ((checkMultiColumnKey) && ((flags & 1) == 0)) {
					// Relationship analysis task only scheduled if (a) multi column key check is intended and
					//	(b) this is not a deletion of data
					RelationshipAnalysis relationshipAnalysis = new RelationshipAnalysis("Analyze " + buf.toString(),
							resourceIds, fromResourceIds, toResourceIds, null, scanId, 0, 0, flags);
					taskContext.addChildTaskIfAbsent(this, relationshipAnalysis);
					taskContext.addTaskDependency(scanner, relationshipAnalysis);
					MultiColumnIndexer multiColumnIndexer = new MultiColumnIndexer("Multicolumn Index " + buf.toString(),
							resourceIds, fromResourceIds, toResourceIds, null, scanId, chunkNumber,
							chunkSize, flags);
					MultiColumnRelationshipScanner multiColumnRelationshipScanner = new MultiColumnRelationshipScanner("Multicolumn Relationship Scan " + buf.toString(),
							resourceIds, fromResourceIds, toResourceIds, null, scanId, chunkNumber,
							chunkSize, flags);
					// The task object is 1 here and null for the single-column post-process below.
					PostProcess postProcess = new PostProcess("Post process " + buf.toString(), resourceIds,
							fromResourceIds, toResourceIds, new Integer(1), scanId, 0, 0, flags);
					taskContext.addChildTaskIfAbsent(this, multiColumnIndexer);
					taskContext.addChildTaskIfAbsent(this, multiColumnRelationshipScanner);
					taskContext.addChildTaskIfAbsent(this, postProcess);
					taskContext.addTaskDependency(relationshipAnalysis, multiColumnIndexer); // multi column indexer dependent on relationship analyzer
					taskContext.addTaskDependency(multiColumnIndexer, multiColumnRelationshipScanner); // multi column relationship is dependent on indexer
					taskContext.addTaskDependency(multiColumnRelationshipScanner, postProcess); // post-processing waits for multiColumnRelationshipScanner
					}

				// When not deleting, exactly one of the two post-process branches runs. Deletions
				// get no analysis and no post-process.
				if (!checkMultiColumnKey && ((flags & 1) == 0)) {
					PostProcess postProcess = new PostProcess("Post process " + buf.toString(), resourceIds,
							fromResourceIds, toResourceIds, null, scanId, 0, 0, flags);
					taskContext.addChildTaskIfAbsent(this, postProcess);
					taskContext.addTaskDependency(scanner, postProcess); // post-processing waits for scanner
					}

				} // if relationship scanner
			// Children and dependencies are all registered before anything is scheduled. If all
			// lists are empty, an empty context is committed.
			taskContext.scheduleAndCommit();
		} finally {
		    repoConn.close(true);
		}
	}

	@Override
	public void cancel() {
		// for now we'll make this a no-op.
		}

	@Override
	public void complete(TaskStatus status) {
		// for now we'll make this a no-op.
		}

	@Override
	public long rowsProcessed() {
		// not tracked for this task
		return 0;
	}

	@Override
	public long timeRemainingMillis() {
		// fixed estimate
		return 500;
	}

    /**
     * Append the paths of the resources in idList that are not yet in idSet to buf.
     */
    public static void appendIds(List<Integer> idList, RepositoryConnection repoConn, HashSet<Integer> idSet, StringBuilder buf) {
		// Compute the name given the list of resource ids
		for (int id : idList) {
			// Because idSet is shared across calls, an id already named is skipped. For example,
			// ids 5, 7, 5 with paths /a and /b give "/a, /b".
			if (idSet.contains(id)) continue;
			Resource resource = repoConn.getResource(id);
			// An id with no resource is skipped and is not added to idSet. The ", " separator
			// therefore goes before every printed path except the first.
			if (null != resource) {
				if (idSet.size() > 0) buf.append(", ");
				idSet.add(id);
				buf.append(resource.getPath());
				} // if we have a resource object
			} // for each id in list
    }

    /**
     * Return list of table ids from list of possible resourceIds that includes tables, databases, schemas.
     */
    public static List<Integer> getTableIds(List<Integer> resourceIds) {
    	// The set removes tables reached through several roots. For example, a schema holding
    	// tables 12 and 9, plus table 9 itself, yields [9, 12] in ascending order.
    	HashSet<Integer> tableIdSet = new HashSet<Integer>();
    	RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
		try {
    	for (int id : resourceIds) {
    		DiscoveryTableIterator discoveryTableIterator =
    				new DiscoveryTableIterator(repoConn.getResource(id));
    		while (discoveryTableIterator.hasNext()) {
    			Metadata metadata = discoveryTableIterator.next();
    			tableIdSet.add(metadata.getId());
    			}
    		}
		} finally {
		    repoConn.close(true);
		}
		List<Integer> tableIdList = new ArrayList<Integer>();
		tableIdList.addAll(tableIdSet);
		Collections.sort(tableIdList);
		return tableIdList;
    	}
	}
