package com.telrator.server.repository.internal;
import com.telrator.common.repository.DiscoveryDataObject;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.common.repository.RelationshipCardinality;
import com.telrator.common.repository.RelationshipCriteria;
import com.telrator.common.repository.RelationshipStatus;
import com.telrator.common.repository.RelationshipType;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.api.core.ArchiveDiscoveryTaskInfo;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.cluster.ChangeTokenLog;
import com.telrator.server.repository.LockState;
import com.telrator.server.repository.LockStateUpdate;
import com.telrator.server.repository.PersistedTask;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.Schema;
import com.telrator.server.repository.Sequence;
import com.telrator.server.repository.SystemQuery;
import com.telrator.server.repository.TaskCriteria;
import com.telrator.server.repository.UpdateInfo;
import com.telrator.server.security.PrivilegeTable;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base repository. Relationship lookups are built here as SQL against the system table
 * ALL_RELATIONSHIPS. Storage-specific reads and writes are left to subclasses through the abstract
 * methods below.
 */
public abstract class RepositoryImpl implements Repository, AuthorizationConstants {

	protected ReentrantReadWriteLock resourceLock;

	/**
	 * Appends optional filters to a WHERE clause that is already open. Every clause starts with "
	 * and ", so the caller must have written at least one condition before calling this. Enum
	 * values are written through their string form inside single quotes. Null criteria leave sql
	 * unchanged.
	 */
	private StringBuilder appendRelationshipCriteria(StringBuilder sql, RelationshipCriteria criteria) {
		if (criteria == null) return sql;

		List<RelationshipType> types = criteria.getRelationshipTypes();
		if (types.size() > 0) {
			sql.append(" and relationship_type in ('").append(types.get(0)).append("'");
			for (int i = 1; i < types.size(); ++i)
				sql.append(",'").append(types.get(i)).append("'");
			sql.append(")");
		}

		List<RelationshipStatus> statuses = criteria.getRelationshipStatuses();
		// A minimum score of exactly 0.0 also admits INVALID relationships. The list is copied
		// before INVALID is added so that the list held by the criteria is never modified.
		if (criteria.getMinScore() == 0.0 && !statuses.contains(RelationshipStatus.INVALID)) {
			statuses = new ArrayList<RelationshipStatus>(statuses);
			statuses.add(RelationshipStatus.INVALID);
		}
		if (statuses.size() > 0) {
			sql.append(" and relationship_status in ('").append(statuses.get(0)).append("'");
			for (int i = 1; i < statuses.size(); ++i)
				sql.append(",'").append(statuses.get(i)).append("'");
			sql.append(")");
		}

		List<RelationshipCardinality> cardinalities = criteria.getRelationshipCardinalities();
		if (cardinalities.size() > 0) {
			sql.append(" and relationship_cardinality in ('").append(cardinalities.get(0)).append("'");
			for (int i = 1; i < cardinalities.size(); ++i)
				sql.append(",'").append(cardinalities.get(i)).append("'");
			sql.append(")");
		}

		// Double.MIN_VALUE is the smallest positive double, so a minimum of 0.0 or below adds no
		// score clause. VALID relationships pass either score bound whatever their score.
		if (criteria.getMinScore() > Double.MIN_VALUE)
			sql.append(" and (score >= ").append(criteria.getMinScore())
					.append(" or relationship_status='" + RelationshipStatus.VALID + "')");

		if (criteria.getMaxScore() < Double.MAX_VALUE)
			sql.append(" and (score <= ").append(criteria.getMaxScore())
					.append(" or relationship_status='" + RelationshipStatus.VALID + "')");

		// if specified on criteria, do not retrieve relationships with the specified scan ID
		if (criteria.getScanIdFilter() != -1)
			sql.append("  and scan_id <> ").append(criteria.getScanIdFilter());

		return sql;
	}
	public List<IdCidPair> getRelationshipsInvolvingTables(
			String dataSourceNamePattern, String catalogPattern, String schemaPattern, Schema tablePattern,
			RelationshipCriteria criteria, int referenceCid) {
		StringBuilder sql = new StringBuilder();
		// The cid bound returns only rows whose cid is at or below referenceCid, so later commits
		// are not visible to the caller. The parenthesis opened here is closed after the criteria
		// are appended.
		sql.append("select relationship_id, cid from /services/databases/system/ALL_RELATIONSHIPS where cid<=").append(referenceCid).append(" and (");
		// The length after the opening parenthesis tells whether a pattern clause has already been
		// written, and so whether the next one needs a leading " and ".
		int startLen = sql.length();

		// single quotes in the patterns are doubled so they stay inside the SQL string literals
		if (dataSourceNamePattern != null) {
			sql.append("(from_datasource_name like '").append(dataSourceNamePattern.replace("'", "''")).append("' ");
			sql.append(" or to_datasource_name like '").append(dataSourceNamePattern.replace("'", "''")).append("') ");
		}

		if (catalogPattern != null) {
			if (sql.length() > startLen) sql.append(" and ");
			sql.append("(from_catalog_name like '").append(catalogPattern.replace("'", "''")).append("' ");
			sql.append("or to_catalog_name like '").append(catalogPattern.replace("'", "''")).append("') ");
		}

		if (schemaPattern != null) {
			if (sql.length() > startLen) sql.append(" and ");
			sql.append("(from_schema_name like '").append(schemaPattern.replace("'", "''")).append("' ");
			sql.append("or to_schema_name like '").append(schemaPattern.replace("'", "''")).append("') ");
		}

		if (tablePattern != null) {
			if (sql.length() > startLen) sql.append(" and ");
			// tablePattern is a Schema, so its string form is used as the LIKE pattern. It is
			// null-checked first, so the literal "null" is never written.
			sql.append("(from_table_name like '").append(String.valueOf(tablePattern).replace("'", "''")).append("' ");
			sql.append("or to_table_name like '").append(String.valueOf(tablePattern).replace("'", "''")).append("') ");
		}

		if (criteria != null)
			appendRelationshipCriteria(sql, criteria);
		sql.append(")");
		List<IdCidPair> relationshipIds = new ArrayList<IdCidPair>();

		SystemQuery query = new SystemQuery();
		try {
			TableCursor cursor = query.executeQuery(sql.toString());
			Value[] record = cursor.createValueArray();
			while (cursor.next(record)) {
				// Columns are read by position, so the select list must stay in the order
				// relationship_id, cid.
				relationshipIds.add(new IdCidPair(
						record[0].getInteger(), record[1].getInteger()));
			}
			query.close();
		} catch (Throwable e) {
			query.error(e);
			throw new RepositoryException(e);
		}
		return relationshipIds;
	}

	public List<IdCidPair> getRelationshipsFromDataSource(int dataSourceId, RelationshipCriteria criteria, int referenceCid) {
		StringBuilder sql = new StringBuilder();
		sql.append("select relationship_id, cid from /services/databases/system/ALL_RELATIONSHIPS where cid <=").append(referenceCid).append(" and (");

		// Only the from side is matched. Relationships that merely point to this data source are
		// not returned.
		sql.append("(from_datasource_id=").append(dataSourceId).append(") ");

		if (criteria != null)
			appendRelationshipCriteria(sql, criteria);
		sql.append(")");
		List<IdCidPair> relationshipIds = new ArrayList<IdCidPair>();

		SystemQuery query = new SystemQuery();
		try {
			TableCursor cursor = query.executeQuery(sql.toString());
			Value[] record = cursor.createValueArray();
			while (cursor.next(record)) {
				relationshipIds.add(new IdCidPair(
						record[0].getInteger(), record[1].getInteger()));
			}
			query.close();
		} catch (Throwable e) {
			query.error(e);
			throw new RepositoryException(e);
		}
		return relationshipIds;
	}

	public List<IdCidPair> getRelationshipsForResource(
			int resourceId, RelationshipCriteria criteria, int referenceCid) {
		StringBuilder sql = new StringBuilder();
		sql.append("select relationship_id, cid from /services/databases/system/ALL_RELATIONSHIPS where cid <=").append(referenceCid).append(" and (");

		// A single id is compared with every id column on both ends, because it may name a table,
		// a schema, a catalog or a data source.
		sql.append("(from_table_id=").append(resourceId).append(" or to_table_id=" + resourceId);
		sql.append(" or from_schema_id=").append(resourceId).append(" or to_schema_id=" + resourceId);
		sql.append(" or from_catalog_id=").append(resourceId).append(" or to_catalog_id=" + resourceId);
		sql.append("or from_datasource_id=").append(resourceId).append(" or to_datasource_id=").append(resourceId).append(") ");

		if (criteria != null)
			appendRelationshipCriteria(sql, criteria);
		sql.append(")");
		List<IdCidPair> relationshipIds = new ArrayList<IdCidPair>();

		SystemQuery query = new SystemQuery();
		try {
			TableCursor cursor = query.executeQuery(sql.toString());
			Value[] record = cursor.createValueArray();
			while (cursor.next(record)) {
				relationshipIds.add(new IdCidPair(
						record[0].getInteger(), record[1].getInteger()));
			}
			query.close();
		} catch (Throwable e) {
			query.error(e);
			throw new RepositoryException(e);
		}
		return relationshipIds;
	}

	/**
	 * Return the results of multiple calls to {@link #getRelationshipsForResources} with up to MAX_BATCH_SIZE resource IDs
	 * per call.
	 *
	 * @return a list of {@link IdCidPair} objects
	 */
	public List<IdCidPair> getRelationshipsForResourcesBatched(
			List<Integer> resourceIds, RelationshipCriteria criteria, int referenceCid) {
		// Splits the ids into calls of at most 50. For example, 120 ids give calls of 50, 50 and
		// 20. Results are concatenated and not deduplicated, so a relationship linking ids from
		// two batches is returned once per batch.
		final int MAX_BATCH_SIZE = 50;
		List<IdCidPair> results = new ArrayList<IdCidPair>();
		List<Integer> batch = new ArrayList<Integer>();
		for (Integer id : resourceIds) {
			batch.add(id);
			if (batch.size() == MAX_BATCH_SIZE) {
				results.addAll(getRelationshipsForResources(batch, criteria, referenceCid));
				batch.clear();
			}
		}
		if (batch.size() > 0) {
			results.addAll(getRelationshipsForResources(batch, criteria, referenceCid));
		}
		return results;
	}

	public List<IdCidPair> getRelationshipsForResources(
			List<Integer> resourceIds, RelationshipCriteria criteria, int referenceCid) {
		List<IdCidPair> relationshipIds = new ArrayList<IdCidPair>();
		// An empty list returns without querying, which avoids writing an empty "in ()" list.
		if (resourceIds.size() == 0) return relationshipIds;

		StringBuilder inClause = new StringBuilder("(");
		inClause.append(resourceIds.get(0));
		for (int i = 1; i < resourceIds.size(); i++) {
			inClause.append(",").append(resourceIds.get(i));
		}
		inClause.append(")");

		StringBuilder sql = new StringBuilder();
		sql.append("select relationship_id, cid from /services/databases/system/ALL_RELATIONSHIPS where cid <=").append(referenceCid).append(" and (");

		// The same id list is tested against the table, schema, catalog and data source columns on
		// both ends, so an id matches whatever kind of resource it names.
		sql.append("(from_table_id in ").append(inClause).append(" or to_table_id in" + inClause);
		sql.append(" or from_schema_id in ").append(inClause).append(" or to_schema_id in" + inClause);
		sql.append(" or from_catalog_id in").append(inClause).append(" or to_catalog_id in" + inClause);
		sql.append("or from_datasource_id in").append(inClause).append(" or to_datasource_id in").append(inClause).append(") ");

		if (criteria != null)
			appendRelationshipCriteria(sql, criteria);
		sql.append(")");
		SystemQuery query = new SystemQuery();
		try {
			TableCursor cursor = query.executeQuery(sql.toString());
			Value[] record = cursor.createValueArray();
			while (cursor.next(record)) {
				relationshipIds.add(new IdCidPair(
						record[0].getInteger(), record[1].getInteger()));
			}
			query.close();
		} catch (Throwable e) {
			query.error(e);
			throw new RepositoryException(e);
		}
		return relationshipIds;
	}

	private List<IdCidPair> getRelationshipsBetweenTables(
			List<IdPair> tableIds, RelationshipCriteria criteria, int referenceCid) {
		StringBuilder sql = new StringBuilder();
		sql.append("select relationship_id, cid from /services/databases/system/ALL_RELATIONSHIPS where cid<=").append(referenceCid).append(" and ");
		int startLen = sql.length();

		// Each pair matches in either direction, so (a, b) also finds relationships stored from b
		// to a. The pairs are joined with "or" inside one parenthesized group, so the criteria
		// appended afterwards apply to every pair.
		for (IdPair ids : tableIds) {
			if (sql.length() > startLen)
				sql.append(" or ");
			else
				sql.append("(");
			sql.append("((from_table_id=").append(ids.id1).append(" and to_table_id=").append(ids.id2).append(")");
			sql.append(" or (from_table_id=").append(ids.id2).append(" and to_table_id=").append(ids.id1).append("))");
		}
		if (sql.length() > startLen) sql.append(")");
		// TODO: else no tables were specified

		if (criteria != null)
			appendRelationshipCriteria(sql, criteria);

		List<IdCidPair> relationshipIds = new ArrayList<IdCidPair>();

		SystemQuery query = new SystemQuery();
		try {
			TableCursor cursor = query.executeQuery(sql.toString());
			Value[] record = cursor.createValueArray();
			while (cursor.next(record)) {
				relationshipIds.add(new IdCidPair(
						record[0].getInteger(), record[1].getInteger()));
			}
			query.close();
		} catch (Throwable e) {
			query.error(e);
			throw new RepositoryException(e);
		}
		return relationshipIds;
	}

	public List<IdCidPair> getRelationshipsBetweenTablesBatched(
			Collection<IdPair> tableIds, RelationshipCriteria criteria, int referenceCid) {
		// Splits the pairs into calls of at most 100. An empty collection makes no call at all, so
		// getRelationshipsBetweenTables is never called with an empty list from here.
		final int MAX_BATCH_SIZE = 100;
		List<IdCidPair> results = new ArrayList<IdCidPair>();
		List<IdPair> batch = new ArrayList<IdPair>();
		for (IdPair pair : tableIds) {
			batch.add(pair);
			if (batch.size() == MAX_BATCH_SIZE) {
				results.addAll(getRelationshipsBetweenTables(batch, criteria, referenceCid));
				batch.clear();
			}
		}
		if (batch.size() > 0) {
			results.addAll(getRelationshipsBetweenTables(batch, criteria, referenceCid));
		}
		return results;
	}

	public Map<Integer, UpdateInfo> getUpdateMap(List<Integer> childIds, int connCid) {
		// Held as a read lock, so several callers may fetch at once, while anything holding the
		// write lock on resourceLock is excluded for the whole fetch.
		resourceLock.readLock().lock();
		try {
			return fetchUpdateMap(childIds, connCid);
		} finally {
			resourceLock.readLock().unlock();
		}
	}

	/**
	 * Guarded by lockStateLock. Readers take the read lock. Code that changes the map is expected
	 * to take the write lock.
	 */
	protected Map<Integer, LockState> lockedResources;
	protected ReentrantReadWriteLock lockStateLock;

	@Override
	public List<LockState> getLockStates() {
		List<LockState> lockStates = null;
		lockStateLock.readLock().lock();
		try {
			// A copy is taken under the lock, so the caller can iterate the result after the lock
			// is released without seeing later changes to the map.
			lockStates = new ArrayList<LockState>(lockedResources.values());
		} finally {
			lockStateLock.readLock().unlock();
		}
		return lockStates;
	}

	@Override
	public LockState getLockState(int id) {
		lockStateLock.readLock().lock();
		try {
			// Returns null when the id has no entry in the map.
			return lockedResources.get(id);
		} finally {
			lockStateLock.readLock().unlock();
		}
	}

	/**
	 * Orders threads first in, first out. A thread calls queue(), then waitUntilFirst(), does its
	 * work, and then calls remove(). The lock is fair, so threads blocked on it also acquire it in
	 * arrival order.
	 */
	class EventQueue {
		private final transient ReentrantLock lock = new ReentrantLock(true);
		private final transient Condition available = lock.newCondition();
		private final LinkedList q = new LinkedList();

		void queue() {
			final ReentrantLock lock = this.lock;
			lock.lock();
			try {
				q.addLast(Thread.currentThread());
				available.signalAll();
			} finally {
				lock.unlock();
			}
		}
		void waitUntilFirst() throws InterruptedException
		{
			final ReentrantLock lock = this.lock;
			lock.lock();
			try {
				// Each waiter tests only its own position, so queue() and remove() use signalAll
				// rather than signal. With signal, the one thread woken might not be the new head,
				// and the head would stay asleep.
				while (q.peek() != Thread.currentThread())
					available.await();
			} finally {
				lock.unlock();
			}
		}

		void remove()
		{
			final ReentrantLock lock = this.lock;
			lock.lock();
			try {
				// Removes this thread's most recent entry, which need not be the head. A thread
				// with no entry gets -1 from lastIndexOf, and remove(-1) throws
				// IndexOutOfBoundsException.
				q.remove(q.lastIndexOf(Thread.currentThread()));
				available.signalAll();
			} finally {
				lock.unlock();
			}
		}
	}
	
	public abstract DiscoveryDataObject getDiscoveryDataObject(int dataSourceId, int datasetId);

	public abstract List<DiscoveryDataObject> getAllDiscoveryDataObjects(final int dataSourceId);

	public abstract void deleteDiscoveryDataObjects(int[] datasetIds, int discoveryDatasourceId);

	public abstract DiscoveryDataObject updateDiscoveryDataObject(DiscoveryDataObject dataObject, int dataSourceId);

	public abstract DiscoveryDataObject createDiscoveryDataObject(DiscoveryDataObject dataObject, int dataSourceId);

	@Override
	public abstract void resetCommitRecords();

	protected abstract void repair();

	protected abstract void optimize();

	protected abstract SequenceImpl fetchSequence(String kind, int cid);
	protected abstract void createSequence(String kind, long next);
	protected abstract void updateSequence(String kind, long next);

	protected abstract int fetchLastCid();
	protected abstract int fetchCidForGlobalCid(int globalCid, int cid);
	protected abstract int fetchVersion();
	protected abstract void updateVersion(int version);

	protected abstract CommitState fetchCommitState(int cid);
	protected abstract void insertCommitState(CommitState commitState);
	protected abstract void updateCommitState(CommitState commitState);

	protected abstract int[] fetchResourceCids(int id);
	protected abstract Map fetchResourceCids(List ids);
	protected abstract ResourceState fetchResourceState(int id, int cid, int connCid);
	protected abstract Collection fetchResourceStates(List states, int connCid, EnumSet<RepositoryConnection.Hint> commitHints);
	protected abstract void insertResourceStates(List resources);

	protected abstract int[] fetchResourceIdsByOwner(int id, short type, int subtype);
	protected abstract int[] fetchResourceIdsByType(short type, short subtype, int cid);
	protected abstract List fetchResourceIdsByAttribute(short type, String value, int subtype);
	protected abstract int fetchIntrospectedResourcePathTypes(
	  int parentId, Path parent, BlockingQueue<PathType> children, int pathType);

	protected abstract int fetchIntrospectedResourcePathTypes2(int parentId, Path parent,
																														 BlockingQueue<PathTypeSubtype> resultsQ, int cid);

	protected abstract List<IdCidPair> fetchResourceByPattern(
			String pattern, int pathType, int cid, boolean recursive, boolean deleted,String inName);

	protected abstract Collection<IdCidPair> fetchResourcesByNameAndType(String name, short type, int cid);

	protected abstract int fetchGarbageCount();
	protected abstract void cleanupGarbage();
	protected abstract void collectGarbage(int maxDeletedCid);
	protected abstract void deleteGarbage();
	
	protected abstract void rollback(int pathType);

	public abstract int[] fetchProcedures(int parentId);
	public abstract int[] fetchProcedures(int parentId, int connCid);
	public abstract int[] fetchHooks(int parentId);
	public abstract int[] fetchFunctions(int parentId);

	protected abstract Set fetchDependents(String path, short pathType, int cid);
	protected abstract Set fetchDependents(Set<PathType> paths, int cid);

	protected abstract Collection fetchDomainMemberIdCids(int domainId, int connCid, short memberType);

	protected abstract int[] fetchMemberCids(int groupId, String memberPath, short memberType);
	protected abstract int[] fetchMemberCids(int groupId);
	protected abstract Map fetchMemberCids(List memberIds);
	protected abstract MemberState fetchMemberState(int groupId, int memberId, int cid);
	protected abstract MemberState fetchMemberState(int groupId, String memberPath, short memberType, int memberId, int cid);
	protected abstract Collection fetchMemberStates(List members, int cid);
	protected abstract void insertMemberStates(List members);

	protected abstract void insertGroupMembers(int cid, List members);
	protected abstract void insertPrivileges(int cid, List privileges);
	protected abstract PrivilegeTable fetchResourcePrivilegeTable(int id, int cid, int lastCleanCid);
	protected abstract Collection<PrivilegeTable> fetchResourcePrivilegeTables(List<IdCidPair> idCids, int lastCleanCid);

	protected abstract void updateSystemTables(
			Collection configInserts,
			Collection configUpdates,
			Collection configDeletes,
			Collection resourceInserts,
			Collection resourceUpdates,
			Collection resourceDeletes,
			Collection resourceConfigInserts,
			Collection resourceConfigUpdates,
			Collection resourceConfigDeletes,
			Collection groupMemberInserts,
			Collection groupMemberDeletes,
			Collection annotationInserts,
			Collection annotationUpdates,
			Collection annotationDeletes,
			Collection tagInserts,
			Collection tagDeletes,
			Collection resourceTagInserts,
			Collection resourceTagDeletes,
			Collection supportInserts,
			Collection supportDeletes,
			Collection privilegeInserts,
			Collection privilegeDeletes,
			Collection relationshipInserts,
			Collection relationshipDeletes,
			Collection relationshipAdditionalInfoInserts,
			Collection relationshipAdditionalInfoDeletes,
			Collection userAttributeValueInserts,
			Collection userAttributeValueUpdates,
			Collection userAttributeValueDeletes,
			Collection additionalChanges1,
			Collection additionalChanges2,
			Collection additionalChanges3,
			Collection additionalChanges4,
			Map dynamicTables);

	public abstract boolean schemaExists();
	public abstract List executeSQLFile(File file);

	protected abstract void checkSpace(boolean autoDelete);

	public abstract void getDiagnosticInfo(final PrintWriter pw);
	
	protected abstract List getTimerEntriesInternal();
	protected abstract void writeTimerEntriesInternal(List entries);
	protected abstract void deleteTimerEntriesInternal(List deleteTimerEntries);

	protected abstract int fetchRowCount(String name);
	protected abstract List fetchUpdatedResources(int cid, int lastCid);
	protected abstract List fetchUpdatedMembers(int cid, int lastCid);

	protected abstract int fetchMaxDeletedCid();

	protected abstract List fetchChangeTokenLog();
	protected abstract void addTokenLog(ChangeTokenLog entry);
	protected abstract List fetchDeletedResources(String parent, short recursive, int cid);
	protected abstract boolean deletedMemberFound(String parent, String cid, short type, int id);
	protected abstract void removeTokenLog(ChangeToken token);
	protected abstract int getHighestCid(long time);
	protected abstract void truncateTokenLog(int cid);

	protected abstract Map<Integer, LockState> loadLockedResources();
	protected abstract void writeLockStates(LockStateUpdate updates);
	protected abstract void updateLocks(List<LockState> inserts, List<LockState> updates, List<LockState> deletes);
	
	public abstract Set<Integer> fetchAuthorizedMembers(int privType, int groupId, int privResId, int permMask, Integer cachedCid);
	
	@Override
	public abstract List<PersistedTask> getActiveTasks(Set<String> sendingResourceIds);

	@Override
	public abstract void updateTasks(List<PersistedTask> inserts, Sequence sequence);

	@Override
	public abstract void updateTasks(List<ArchiveDiscoveryTaskInfo> updates);
	
	@Override
	public abstract Map<String, Integer> getTaskStatistics(TaskCriteria criteria);

	@Override
	public abstract void clearTasks(TaskCriteria criteria, boolean purge, Sequence sequence);

	@Override
	public abstract Map<Integer, Integer> fetchResourceIdTree();
	
	protected abstract int fetchIntrospectableResourceIdCacheByUserAndDataSource(int userId, int dataSourceId, @Nullable Path searchPath, boolean removeInvalidResources,
	                                                                             @NotNull BlockingQueue<LinkableResourceId> resultQ);
	
	protected abstract void insertIntrospectableResourceIdsCache(int userId, int datasourceId, Queue<LinkableResourceId> resultQ);
	
	protected abstract Integer fetchIntrospectableResourceIdCacheSizeByUserAndDataSource(int userId, int datasourceId);
	
	protected abstract void deleteIntrospectableResourceIdCacheForDatasource(int datasourceId);
	
	protected abstract void deleteExpiredIntrospectableResourceIdCaches(int expiredEntriesCount);
	
	/**
	 * Called from getUpdateMap with the read lock on resourceLock already held.
	 */
	protected abstract Map<Integer, UpdateInfo> fetchUpdateMap(List<Integer> childIds, int connCid);
}
