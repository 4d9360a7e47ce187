/*
 * Runs after a discovery relationship scan as a cancellable three-stage task on the scanned
 * resources. The first stage calls RelationshipScanner.deleteRelationships. The second optionally
 * merges many high-scoring multi-column relationships between a table pair into one MANY_TO_MANY
 * relationship, then fills in cardinality for single-column foreign keys whose cardinality is
 * UNKNOWN. The third deletes many-to-many relationships implied by a shared one-side column. run
 * drives the stages in order, checks the volatile cancel flag between them, advances currentStage
 * and feeds each stage's elapsed time into static ScanRate objects that timeRemainingMillis reads
 * back. Each repository stage opens its own read-write connection and closes it with true on
 * success and false on failure or cancellation.
 */
package com.lanlelix.discovery.relationship;

import com.telrator.common.config.NewConfig;
import com.telrator.common.repository.RelationshipCardinality;
import com.telrator.common.repository.RelationshipCriteria;
import com.telrator.common.repository.RelationshipStatus;
import com.telrator.common.repository.RelationshipType;
import com.telrator.common.task.TaskStatus;
import com.telrator.data.RecordDataType;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.internal.IdPair;
import com.telrator.server.repository.internal.UnorderedIdPair;
import com.telrator.server.task.AbstractTask;
import com.lanlelix.discovery.DiscoveryManager;
import com.lanlelix.discovery.ex.DiscoveryRuntimeException;
import com.lanlelix.discovery.index.ColumnIndex;
import com.lanlelix.discovery.index.IndexManager;
import com.lanlelix.discovery.util.ScanRate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A task that post-processes the relationships found by a discovery scan.
 *
 */
public class PostProcess extends AbstractTask {

	/**
	 * Static, so every PostProcess instance feeds and reads the same timing history; each run adds
	 * one sample per completed stage.
	 */
	private static ScanRate deleteRelationshipsScanRate = new ScanRate();
	private static ScanRate updateForeignKeyRelationshipsScanRate = new ScanRate();
	private static ScanRate removeTransitiveRelationshipsScanRate = new ScanRate();

	/**
	 * Set by cancel and polled by run and the stage methods between steps; volatile so a write
	 * made on another thread is seen by the running loop.
	 */
	private volatile boolean isCancelled = false;
	/**
	 * Set in run's finally block, so timeRemainingMillis returns 0 after a normal finish, a
	 * cancellation or an exception alike.
	 */
	private boolean isFinished = false;
	/**
	 * Running total across all stages, returned by rowsProcessed; it counts relationships fetched
	 * and visited, not only those changed.
	 */
	private long numScannedRelationships = 0;
	/**
	 * Stays 0 until deletion finishes, is 1 after the foreign-key stage starts, 2 after it
	 * finishes, and 3 after transitive removal; timeRemainingMillis adds estimates only for stages
	 * not yet passed.
	 */
	private int currentStage;
	private boolean isFollowedByMultiColumnScan = false;
	/**
	 * Stored as a fraction, for example a configured 90 becomes 0.9, and passed to
	 * ColumnMatcher.isMostlyUnique for both sides of a foreign key.
	 */
	private float minimumUniquePercentage;

	public PostProcess(String name, List<Integer> resourceIds, List<Integer> fromResourceIds, List<Integer> toResourceIds, Object objUsedInTask,int scanId,int chunkNumber,long chunkSize, int flags) {
		super(name, resourceIds, fromResourceIds, toResourceIds, objUsedInTask, scanId, chunkNumber, chunkSize, flags);
		// Only an Integer equal to 1 turns on the multi-column follow-up; null or any other object
		// leaves the flag false.
		if(objUsedInTask instanceof Integer && (int)objUsedInTask == 1)
			isFollowedByMultiColumnScan=true;
		initSetting();
	}

	private void initSetting(){
		// Read once per task at construction; the float cast keeps the fraction, so 95 gives 0.95
		// rather than 0.
		int percentMinimum= NewConfig.getInteger("/discovery/relationship/uniquePercentageMinimum");
		minimumUniquePercentage = ((float)percentMinimum/100.0f);
	}

	@Override
	public void run() {
		// This cleanup of the multi-column pools and temp files for scanId happens before the
		// first cancel check, so it also runs for a task cancelled before it started.
		if(isFollowedByMultiColumnScan) {
			DiscoveryManager.Provider.getInstance().getRelationshipManager().removeMultiColumnRelationshipScanningPoolForScanId(scanId);
			IndexManager indexManager = DiscoveryManager.Provider.getInstance().getIndexManager();
			indexManager.removeMultiColumnRelationshipScanningPoolForScanId(scanId);
			indexManager.deleteTempFilesUsedInMultiColumnScan(scanId);
		}
		try {
			long curTime = System.currentTimeMillis();
			long scanTime = curTime;

			if (isCancelled) {
				return;
			}

			// Stage 0; currentStage is bumped only after the call returns, so an exception here
			// leaves the stage at 0.
			RelationshipScanner.deleteRelationships(fromResourceIds, toResourceIds, scanId);
			currentStage++;

			curTime = System.currentTimeMillis();
			// The elapsed time of the stage is recorded as one sample with a count of 1, matching
			// the calcRemainingTime(0, 1) calls in timeRemainingMillis.
			deleteRelationshipsScanRate.addScanSample(curTime - scanTime, 1);
			scanTime = curTime;
			if (isCancelled) {
				return;
			}

			// Consolidation runs only when this task follows a multi-column scan and the
			// configuration switch is on; it runs before the foreign-key update on its own
			// connection.
			if(isFollowedByMultiColumnScan && NewConfig.getBoolean("/discovery/relationship/multicolumnkey/consolidateHighlyRelatedMultiColumnKey"))
				consolidateMultiColumnRelationships(fromResourceIds, toResourceIds);
			updateForeignKeyRelationships();
			if (isCancelled) {
				return;
			}

			currentStage++;

			// scanTime was not reset before consolidation, so this sample covers consolidation
			// plus the foreign-key update.
			curTime = System.currentTimeMillis();
			updateForeignKeyRelationshipsScanRate.addScanSample(curTime - scanTime, 1);
			scanTime = curTime;

			if (isCancelled) {
				return;
			}

			removeTransitiveManyToManyRelationships();
			if (isCancelled) {
				return;
			}

			currentStage++;

			curTime = System.currentTimeMillis();
			removeTransitiveRelationshipsScanRate.addScanSample(curTime - scanTime, 1);
			scanTime = curTime;
		} finally {
			isFinished = true;
		}
	}
	/**
	 * For each pair of tables with more than five high-scoring multi-column DISCOVERED relationships,
	 * deletes those relationships and creates a single MANY_TO_MANY relationship covering all their
	 * columns together with the columns of the high-scoring single-column ONE_TO_ONE relationships.
	 * @param tableIdsWithFewerIds
	 * @param tableIdsWithMoreIds
	 */
	private void consolidateMultiColumnRelationships(List<Integer> tableIdsWithFewerIds, List<Integer> tableIdsWithMoreIds) {
		// Only pairs whose first id is smaller than the second are added; for example fewer ids
		// [3, 7] and more ids [5] yield just the pair (3, 5).
		Set<IdPair> tableIdSet = new HashSet();
		for(int tableIdWithFewColumns : tableIdsWithFewerIds) {
			for(int tableIdWithMoreColumns: tableIdsWithMoreIds)
				if(tableIdWithFewColumns<tableIdWithMoreColumns) {
					IdPair tableIdPair = new UnorderedIdPair(tableIdWithFewColumns, tableIdWithMoreColumns);
					tableIdSet.add(tableIdPair);
				}
		}
		// The criteria fetch only DISCOVERED relationships with ONE_TO_ONE, ONE_TO_MANY or
		// MANY_TO_ONE cardinality, so MANY_TO_MANY relationships, including those created below,
		// are not returned.
		RelationshipCriteria criteria = new RelationshipCriteria();
		criteria.setRelationshipTypes(new RelationshipType[] { RelationshipType.DISCOVERED });
		criteria.setRelationshipCardinalities(new RelationshipCardinality[] {
				RelationshipCardinality.ONE_TO_ONE,
				RelationshipCardinality.ONE_TO_MANY,
				RelationshipCardinality.MANY_TO_ONE });
		Iterator<IdPair> iter = tableIdSet.iterator();

		// One connection serves every table pair; all deletions and creations are closed with true
		// after the loop, and any Throwable closes it with false and is rethrown.
		RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
		try {
			Table fromTable = null;
			Table toTable = null;
			boolean fromTableIdIsSmaller = true;
			while (iter.hasNext()) {
				// The repository is queried one table pair at a time by wrapping the single pair
				// in a list.
				List<IdPair> tableIdPairsInList = new ArrayList();
				tableIdPairsInList.add(iter.next());
				List<Relationship> relationshipsBetweenTwoTables = repoConn
						.getRelationshipsBetweenTables(tableIdPairsInList, criteria);
				/*
				 * Skip table pairs without relationships or whose first relationship has a
				 * locality factor below 0.5.
				 */
				if(relationshipsBetweenTwoTables.size()==0 || relationshipsBetweenTwoTables.get(0).getLocalityFactor()<0.5)
					continue;
				// Normalizes direction so fromTable is the lower-id table, judged by the first
				// relationship; for example a relationship from table 12 to table 8 gives
				// fromTable 8 with fromTableIdIsSmaller false, so columns are read swapped below.
				Relationship firstRelationship=relationshipsBetweenTwoTables.get(0);
				if(firstRelationship.getFromTable().getId()<firstRelationship.getToTable().getId()) {
					fromTable = firstRelationship.getFromTable();
					toTable = firstRelationship.getToTable();
					fromTableIdIsSmaller=true;
				}
				else {
					fromTable = firstRelationship.getToTable();
					toTable = firstRelationship.getFromTable();
					fromTableIdIsSmaller=false;
				}
				// Multi-column means more than one from-column and a score above 0.95;
				// single-column means exactly one column, ONE_TO_ONE and a score above 0.95, so no
				// relationship lands in both lists.
				ArrayList<Relationship> multiColumnRelationshipsBetweenTwoTables = new ArrayList();
				ArrayList<Relationship> singleColumnOneToOneRelationshipsBetweenTwoTables = new ArrayList();
				for (Relationship oneRelationship : relationshipsBetweenTwoTables) {
					if (oneRelationship.getFromColumns().getNumElements()>1
							&& oneRelationship
									.getScore() > 0.95) {
						multiColumnRelationshipsBetweenTwoTables.add(oneRelationship);
					}
					if (oneRelationship.getFromColumns().getNumElements() == 1 &&
							oneRelationship.getRelationshipCardinality() == RelationshipCardinality.ONE_TO_ONE &&
							oneRelationship
									.getScore() > 0.95) {
						singleColumnOneToOneRelationshipsBetweenTwoTables.add(oneRelationship);
					}
				}
				// All relationships fetched for the pair are counted, including those that match
				// neither list.
				numScannedRelationships+= relationshipsBetweenTwoTables.size();
				// A pair needs at least six qualifying multi-column relationships; with five or
				// fewer nothing for that pair is deleted or created.
				if (multiColumnRelationshipsBetweenTwoTables.size() <= 5) {
					continue;
				}

				// Keyed by column id on the lower-id table; when a column appears in several
				// relationships the last partner put wins, so each from-side column appears once.
				HashMap<Integer, Integer> columnIdPair = new HashMap();
				for (Relationship multiColumnRel : multiColumnRelationshipsBetweenTwoTables) {
					int numElements = multiColumnRel.getFromColumns().getNumElements();
					if (fromTableIdIsSmaller) {
						for (int i = 0; i < numElements; i++)
							columnIdPair
									.put(multiColumnRel.getFromColumns()
											.getElementId(i),
											multiColumnRel.getToColumns()
													.getElementId(i));
					} else// In case we assign fromTable with the toTable when
							// fromTable id is larger than to Table id
					{
						for (int i = 0; i < numElements; i++)
							columnIdPair
									.put(multiColumnRel.getToColumns()
											.getElementId(i),
											multiColumnRel.getFromColumns()
													.getElementId(i));

					}
					// Each multi-column relationship is deleted as soon as its column pairs have
					// been copied into the map.
					multiColumnRel.delete();
				}

				// A cancel seen here closes the connection with false and returns before the
				// replacement relationship is created.
				if(isCancelled) {
					repoConn.close(false);
					return;
				}

				// Single-column ONE_TO_ONE relationships only contribute their column pair and are
				// not deleted; they can overwrite a mapping taken from a multi-column
				// relationship.
				for (Relationship singleColumnRel : singleColumnOneToOneRelationshipsBetweenTwoTables) {
					if (fromTableIdIsSmaller)
						columnIdPair.put(singleColumnRel.getFromColumns().getElementId(0),
								singleColumnRel.getToColumns().getElementId(0));
					else
						columnIdPair.put(singleColumnRel.getToColumns().getElementId(0),
								singleColumnRel.getFromColumns().getElementId(0));
				}

				// The arrays are filled in ascending from-column id order so that index i pairs a
				// from-column with its mapped to-column; for example {42 to 7, 17 to 9} gives from
				// [17, 42] and to [9, 7].
				int sizeOfRelatedCols = columnIdPair.size();
				String[] fromColumnNames = new String[sizeOfRelatedCols];
				String[] toColumnNames = new String[sizeOfRelatedCols];
				int[] fromColumnIds = new int[sizeOfRelatedCols];
				int[] toColumnIds = new int[sizeOfRelatedCols];

				ArrayList<Integer> sortedFromColumnIds = new ArrayList();
				sortedFromColumnIds.addAll(columnIdPair.keySet());
				Collections.sort(sortedFromColumnIds);
				int idx = 0;
				for (int fromColId : sortedFromColumnIds) {
					fromColumnIds[idx] = fromColId;
					toColumnIds[idx] = columnIdPair.get(fromColId);
					fromColumnNames[idx] = fromTable.getColumnById(fromColumnIds[idx]).getName();
					toColumnNames[idx] = toTable.getColumnById(toColumnIds[idx]).getName();
					idx++;
				}
				// Column names come from the normalized tables, so a column id missing from its
				// table would fail here and roll back the whole connection.
				RecordDataType fromType = ColumnMatcher.createColumnSetType(repoConn, new ColumnSet(fromTable.getName(),
						fromTable.getId(), fromColumnNames, fromColumnIds));
				RecordDataType toType = ColumnMatcher.createColumnSetType(repoConn, new ColumnSet(toTable.getName(),
						toTable.getId(), toColumnNames, toColumnIds));

				// The merged relationship gets every factor and weight set to 1.0, a score of 1.0,
				// zero matches, NOT_REVIEWED status and this task's scanId.
				Relationship relationship = repoConn.createRelationship();
				relationship.setFromColumns(fromType);
				relationship.setToColumns(toType);

				relationship.setRelationshipCardinality(RelationshipCardinality.MANY_TO_MANY);
				relationship.setRelationshipType(RelationshipType.DISCOVERED);
				relationship.setRelationshipStatus(RelationshipStatus.NOT_REVIEWED);
				relationship.setKeyFactor(1.0f);
				relationship.setNameFactor(1.0f);
				relationship.setMatchPercentageFactor(1.0f);
				relationship.setNumMatchesFactor(1.0f);
				relationship.setLocalityFactor(1.0f);
				relationship.setNumMatches(0);
				relationship.setKeyFactorWeight(1.0f);
				relationship.setNameFactorWeight(1.0f);
				relationship.setMatchPercentageFactorWeight(1.0f);
				relationship.setLocalityFactorWeight(1.0f);
				relationship.setNumMatchesFactorWeight(1.0f);
				relationship.setScore(1.0f);
				relationship.setScanId(scanId);
			}

			repoConn.close(true);
		} catch (Throwable t) {
			if (!repoConn.isClosed()) {
				repoConn.close(false);
			}
			throw DiscoveryRuntimeException.rethrow(t);
		}
	}

	private void updateForeignKeyRelationships() {
		RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
		try {

			// Only FOREIGN_KEY relationships belonging to resourceIds are examined.
			RelationshipCriteria criteria = new RelationshipCriteria();
			criteria.setRelationshipTypes(new RelationshipType[] { RelationshipType.FOREIGN_KEY });
			IndexManager indexManager = DiscoveryManager.Provider.getInstance().getIndexManager();
			List<Relationship> existingForeignRelationships = repoConn.getRelationshipsByCriteria(resourceIds,
					criteria);
			Iterator<Relationship> iter = existingForeignRelationships.iterator();
			while (iter.hasNext()) {
				// The counter is incremented before the cancel check, so the relationship at which
				// cancellation is noticed is also counted.
				numScannedRelationships++;
				if (isCancelled) {
					// This return skips the commit; the finally block closes the connection with
					// false.
					return;
				}
				Relationship oneForeignRelationship = iter.next();
				RelationshipCardinality oneFKRelationshipCardinality = oneForeignRelationship
						.getRelationshipCardinality();
				// Foreign keys that already have a cardinality are kept as they are.
				if (oneFKRelationshipCardinality != RelationshipCardinality.UNKNOWN)
					continue;
				/*
				 * Only the cardinality of a single-column foreign key with
				 * unknown cardinality is filled in, from the uniqueness of the
				 * indexed columns on both sides.
				 */
				if (oneForeignRelationship.getFromColumns().getNumElements() == 1) {
					RelationshipCardinality relationshipCardinality = RelationshipCardinality.UNKNOWN;

					// Without a column index on either side the relationship is skipped and keeps
					// UNKNOWN cardinality.
					ColumnIndex fromColumnIndex = indexManager.getColumnIndex(
							ColumnMatcher.createColumnSet(oneForeignRelationship.getFromColumns()));
					if (fromColumnIndex == null)
						continue;
					ColumnIndex toColumnIndex = indexManager.getColumnIndex(
							ColumnMatcher.createColumnSet(oneForeignRelationship.getToColumns()));
					if (toColumnIndex == null)
						continue;

					boolean fromMostlyUnique = ColumnMatcher.isMostlyUnique(fromColumnIndex, minimumUniquePercentage);
					boolean toMostlyUnique = ColumnMatcher.isMostlyUnique(toColumnIndex, minimumUniquePercentage);

					// Both mostly unique gives ONE_TO_ONE; for example a unique from-column with a
					// non-unique to-column gives ONE_TO_MANY, and neither unique gives
					// MANY_TO_MANY.
					if (fromMostlyUnique == true && toMostlyUnique == true)
						relationshipCardinality = RelationshipCardinality.ONE_TO_ONE;
					else if (fromMostlyUnique == true && toMostlyUnique == false)
						relationshipCardinality = RelationshipCardinality.ONE_TO_MANY;
					else if (fromMostlyUnique == false && toMostlyUnique == true)
						relationshipCardinality = RelationshipCardinality.MANY_TO_ONE;
					else
						relationshipCardinality = RelationshipCardinality.MANY_TO_MANY;

					oneForeignRelationship.setRelationshipCardinality(relationshipCardinality);
					continue;
				}
				else if (oneForeignRelationship.getFromColumns().getNumElements() > 1) {
					// multi-column foreign keys are left unchanged
				}
			}
			// testImpactOfDirty is called on the connection before it is closed with true.
			ImpactApi.testImpactOfDirty(repoConn);
			repoConn.close(true);
		} catch (Throwable t) {
			if (!repoConn.isClosed()) {
				repoConn.close(false);
			}
			DiscoveryRuntimeException.rethrow(t);
		} finally {
			// Covers the cancellation return inside the loop, which leaves the try block without
			// closing the connection.
			if (isCancelled && !repoConn.isClosed()) {
				repoConn.close(false);
			}
		}

	}

	private void removeTransitiveManyToManyRelationships() {
		RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
		try {

			RelationshipCriteria criteria = new RelationshipCriteria();
			criteria.setRelationshipTypes(new RelationshipType[] { RelationshipType.DISCOVERED });
			criteria.setRelationshipCardinalities(new RelationshipCardinality[] { RelationshipCardinality.MANY_TO_MANY });
			// All three lists are fetched before any deletion, so relationships deleted here are
			// still held in memory for the rest of the method.
			List<Relationship> existingManyToManyRelationships = repoConn.getRelationshipsByCriteria(resourceIds,
					criteria);

			criteria = new RelationshipCriteria();
			criteria.setRelationshipTypes(new RelationshipType[] { RelationshipType.DISCOVERED });
			criteria.setRelationshipCardinalities(new RelationshipCardinality[] { RelationshipCardinality.MANY_TO_ONE});
			List<Relationship> existingManyToOneRelationships = repoConn.getRelationshipsByCriteria(resourceIds,
					criteria);

			criteria = new RelationshipCriteria();
			criteria.setRelationshipTypes(new RelationshipType[] { RelationshipType.DISCOVERED });
			criteria.setRelationshipCardinalities(new RelationshipCardinality[] { RelationshipCardinality.ONE_TO_MANY });
			List<Relationship> existingOneToManyRelationships = repoConn.getRelationshipsByCriteria(resourceIds,
					criteria);
			if (isCancelled) {
				return;
			}
			/*
			 * Maps each column on the many side of a single-column relationship
			 * to the columns on the one side it relates to. A many-to-many
			 * relationship between two columns that share a one-side column is
			 * transitive and gets deleted.
			 */
			HashMap<Integer, HashSet<Integer>> manyToOneTable = new HashMap();
			// For MANY_TO_ONE the from-column is the many side, so it becomes the key and the
			// to-column is added to its set.
			Iterator<Relationship> iter = existingManyToOneRelationships.iterator();
			while (iter.hasNext()) {
				Relationship oneRelationship = iter.next();
				if (oneRelationship.getFromColumns().getNumElements() != 1)
					; // multi-column relationships are skipped
				else if (manyToOneTable.containsKey(oneRelationship.getFromColumns().getElementId(0))) {
					manyToOneTable.get(oneRelationship.getFromColumns().getElementId(0))
							.add(oneRelationship.getToColumns().getElementId(0));
				} else {
					HashSet<Integer> newHashSet = new HashSet();
					newHashSet.add(oneRelationship.getToColumns().getElementId(0));
					manyToOneTable.put(oneRelationship.getFromColumns().getElementId(0), newHashSet);
				}
			}

			numScannedRelationships+=existingManyToOneRelationships.size();

			if (isCancelled) {
				return;
			}

			// For ONE_TO_MANY the many side is the to-column, so the roles swap and entries go
			// into the same map.
			iter = existingOneToManyRelationships.iterator();
			while (iter.hasNext()) {
				Relationship oneRelationship = iter.next();
				if (oneRelationship.getFromColumns().getNumElements() != 1)
					; // multi-column relationships are skipped
				else if (manyToOneTable.containsKey(oneRelationship.getToColumns().getElementId(0))) {
					manyToOneTable.get(oneRelationship.getToColumns().getElementId(0))
							.add(oneRelationship.getFromColumns().getElementId(0));
				} else {
					HashSet<Integer> newHashSet = new HashSet();
					newHashSet.add(oneRelationship.getFromColumns().getElementId(0));
					manyToOneTable.put(oneRelationship.getToColumns().getElementId(0), newHashSet);
				}
			}

			numScannedRelationships+=existingOneToManyRelationships.size();

			if (isCancelled) {
				return;
			}
			// Example: A to C and B to C are both many-to-one, so the map holds A {C} and B {C}; a
			// many-to-many between A and B shares C and is deleted.
			iter = existingManyToManyRelationships.iterator();
			while (iter.hasNext()) {
				Relationship manyToManyRelationship = iter.next();
				// Multi-column many-to-many relationships, and those where either column has no
				// map entry, are kept.
				if (manyToManyRelationship.getFromColumns().getNumElements() != 1)
					; // multi-column relationships are skipped
				else if (manyToOneTable.containsKey(manyToManyRelationship.getFromColumns().getElementId(0)) == true
						&& manyToOneTable.containsKey(manyToManyRelationship.getToColumns().getElementId(0)) == true)
					if (hasCommonElements(
							manyToOneTable.get(manyToManyRelationship.getFromColumns().getElementId(0)),
							manyToOneTable.get(manyToManyRelationship.getToColumns().getElementId(0))) == true
							&& manyToManyRelationship != null) {
						manyToManyRelationship.delete();
					}
			}

			// The many-to-many list is counted in full, whether or not a relationship was deleted.
			numScannedRelationships+=existingManyToManyRelationships.size();

			ImpactApi.testImpactOfDirty(repoConn);

			repoConn.close(true);
		} catch (Throwable t) {
			if (!repoConn.isClosed()) {
				repoConn.close(false);
			}
			DiscoveryRuntimeException.rethrow(t);
		} finally {
			// Closes with false on the early cancellation returns; after a normal close(true) the
			// isClosed check makes this a no-op.
			if (!repoConn.isClosed()) {
				repoConn.close(false);
			}
		}

	}

	/**
	 * True when the two sets share at least one column id; callers check containsKey first, so
	 * both sets are non-null.
	 */
	private boolean hasCommonElements(HashSet<Integer> hs1, HashSet<Integer> hs2) {
		if (Collections.disjoint(hs1, hs2) == false) {
			return true;
		}
		return false;
	}

	/**
	 * Recursively collects table ids: metadata of type 2 is cast to Table and added when its table
	 * type is 1 or 2, otherwise children of kind 1 and then of kind 2 are visited.
	 */
	private List<Integer> addTableIds(Metadata metadata, List<Integer> tableIds, RepositoryConnection repoConn) {
		if (metadata.getType() == 2) {
			Table table = (Table) metadata;
			if (table.getTableType() == 2 || table.getTableType() == 1)
				tableIds.add(table.getId());
		} else {
			List<Metadata> children = metadata.getChildren((short) 1);
			for (Metadata child : children)
				tableIds = addTableIds(child, tableIds, repoConn);
			List<Metadata> tables = metadata.getChildren((short) 2);
			for (Metadata table : tables)
				tableIds = addTableIds(table, tableIds, repoConn);
		}
		return tableIds;
	}

	@Override
	public void cancel() {
		isCancelled = true;
	}

	@Override
	public void complete(TaskStatus status) {
		// Runs whatever the status, letting DiscoveryManager clear its cache if nothing else is
		// active.
		DiscoveryManager.Provider.getInstance().clearCacheIfInactive();
	}

	@Override
	public long rowsProcessed() {
		return numScannedRelationships;
	}

	@Override
	public long timeRemainingMillis() {
		// Each stage not yet passed adds its ScanRate estimate, or 1000 ms when no samples exist;
		// for example currentStage 1 with no samples for the last two stages returns 2000.
		long millis = 0;

		if (isFinished)
			return 0;

		if (currentStage <= 0) {
			if (deleteRelationshipsScanRate.getSampleSize() > 0)
				millis += deleteRelationshipsScanRate.calcRemainingTime(0, 1);
			else
				millis += 1000; // 1 second when no samples exist
		}

		if (currentStage <= 1) {
			if (updateForeignKeyRelationshipsScanRate.getSampleSize() > 0)
				millis += updateForeignKeyRelationshipsScanRate.calcRemainingTime(0, 1);
			else
				millis += 1000; // 1 second when no samples exist
		}

		if (currentStage <= 2) {
			if (removeTransitiveRelationshipsScanRate.getSampleSize() > 0)
				millis += removeTransitiveRelationshipsScanRate.calcRemainingTime(0, 1);
			else
				millis += 1000; // 1 second when no samples exist
		}

		return millis;
	}


}
