/*
 * Builds candidate multi-column keys from the single-column discovered relationships of one scan
 * and saves them for later indexing and scanning. run takes the scan's relationship cache, filling
 * it from the repository when it is empty. It splits the cache into runs of adjacent relationships
 * that share the same from and to tables. For each run it tries combinations of 2 up to the
 * configured width, keeping those whose columns don't repeat on either side. Each kept combination
 * goes into two shared fields: a per-table pool of column sets and a list of from/to column set
 * pairs. Both pools are then serialized into the scan's directory and handed to the index and
 * relationship managers, and the scan's cache is removed when run leaves its main try block.
 */
package com.lanlelix.discovery.relationship;

import com.telrator.common.config.NewConfig;
import com.telrator.common.repository.RelationshipCardinality;
import com.telrator.common.repository.RelationshipCriteria;
import com.telrator.common.repository.RelationshipType;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.internal.IdPair;
import com.telrator.server.task.AbstractTask;
import com.telrator.server.task.TaskManager;
import com.lanlelix.discovery.DiscoveryManager;
import com.lanlelix.discovery.ex.DiscoveryRuntimeException;
import com.lanlelix.discovery.index.ColumnIndex;
import com.lanlelix.discovery.index.IndexManager;
import com.lanlelix.discovery.relationship.factor.LocalityFactor;
import com.lanlelix.discovery.relationship.factor.NumMatchesFactor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class RelationshipAnalysis extends AbstractTask{
	/**
	 * Volatile so that a cancel made on another thread is seen by the loop in run, which checks it
	 * only when moving to a new table pair.
	 */
	private volatile boolean isCancelled = false;
	private boolean isFinished = false;
	/**
	 * Counts every relationship visited by run, including the one at which a cancel is noticed;
	 * rowsProcessed reports it.
	 */
	private long numScannedRelationships = 0;

	/**
	 * When true, only MANY_TO_MANY relationships of a table pair are used for combinations.
	 */
	private boolean checkOnlyManyToMany = false;
	/**
	 * Upper bound on how many single-column relationships per table pair feed the combination
	 * step; the constructor replaces this default of 1.
	 */
	private int maxNumSingleColumnRelationshipsBetweenTwoTables = 1;
	/**
	 * Largest key width tried; widths run from 2 up to this value inclusive.
	 */
	private int maxColumnsPerKeyForMultiColumnKey = 1;
	/**
	 * Maps a table id to the distinct column sets of that table that appear in any accepted
	 * multi-column key.
	 */
	private HashMap<Integer,HashSet<ColumnSet>> multiColumnKeyIndexingPool;
	/**
	 * One entry per accepted combination, pairing its from-side and to-side column sets in
	 * matching column order.
	 */
	private ArrayList<ColumnSetPair> multiColumnKeyRelationshipScanningPool;

	/**
	 * File names inside the per-scan directory, holding the serialized per-table column sets and
	 * the serialized column set pairs written at the end of run.
	 */
	public static final String fileNameForMultiColumnIndexer = "multiColumnKeyIndexingPool.obj";
	public static final String fileNameForMultiColumnRelationshipScanner = "multiColumnKeyRelationshipScanningPool.obj";
/**
 * Directory name prefix; run appends the scan id, so scan 42 uses a directory named scan42 under
 * the index directory.
 */
public static final String prefixMuliColumnScan = "scan";

	
	public RelationshipAnalysis(String taskName, 
			List<Integer> resourceIds, 
			List<Integer> fromResourceIds, 
			List<Integer> toResourceIds,
			Object objUsedInTask, 
			int scanId, 
			int chunkNumber, 
			long chunkSize, 
			int flags){

		super(taskName, resourceIds, fromResourceIds, toResourceIds, 
				objUsedInTask, scanId, chunkNumber, chunkSize, flags); 

		// Config values are read once here, when the task is built.
		checkOnlyManyToMany = NewConfig.getBoolean("/discovery/relationship/multicolumnkey/checkOnlyManyToMany");
		maxColumnsPerKeyForMultiColumnKey = NewConfig.getInteger("/discovery/relationship/multicolumnkey/maximumColumnsForMultiColumnKey");
		long maxKeysToBeCheckedForMultiColumnKey = NewConfig.getInteger("/discovery/relationship/multicolumnkey/maximumKeysToBeCheckedForMultiColumnKey");

		// Finds the smallest relationship count k whose combinations of width 2 up to the maximum
		// reach the key budget, and leaves k one past it because the increment comes before the
		// test. With maximum width 2 and budget 10: C(2,2)=1, C(3,2)=3, C(4,2)=6, C(5,2)=10
		// reaches the budget at k=5, so k leaves the loop as 6.
		int k = maxColumnsPerKeyForMultiColumnKey;
		long ans;
		do {
			ans = 0;

			for (int i = 2; i <= maxColumnsPerKeyForMultiColumnKey; i++) {
				ans += mChooseN(k,i);
			}

			k++;
		} while (ans < maxKeysToBeCheckedForMultiColumnKey);
		// This caps the per-table-pair relationship count in
		// createIndexingPoolAndRelationshipScanningPool.
		maxNumSingleColumnRelationshipsBetweenTwoTables = k; 
	} //constructor

	/**
	 * Binomial coefficient: multiplies the n factors m, m-1, ..., m-n+1, then divides by n, n-1,
	 * ..., 1 in turn. Each division is exact because a product of n consecutive integers is
	 * divisible by n!. For example, m=5 and n=3 give 60, then 20, 10, 10. Returns 1 for n=0.
	 */
	private long mChooseN(int m, int n) {
		long ans = 1;
		for (int i=0; i<n; i++) {
			ans *= (m-i);					
		}

		for (int i=n; i>0; i--) {
			ans /= i;
		}
		return ans;
	}


	@Override
	public void run() {
		RepositoryConnection repoConn = RepositoryManager.Provider.getInstance()
				.getReadOnlyConnection();

		IndexManager indexManager = DiscoveryManager.Provider.getInstance()
				.getIndexManager();
		RelationshipManager relationshipManager = DiscoveryManager.Provider.getInstance()
				.getRelationshipManager();

		// The per-scan directory is made with mkdir, which creates only the last level, so the
		// index directory must already exist.
		File scanInfoDirectory = new File(indexManager.getIndexDirectory(), prefixMuliColumnScan + scanId);
		if (scanInfoDirectory.exists() == false) {
			scanInfoDirectory.mkdir();
		}

		// A missing or empty cache is filled from the repository's single-column relationships and
		// then fetched again from the manager.
		ArrayList<DiscoveredRelationship> relationshipCache = relationshipManager.getRelationshipCacheByScanId(scanId);
		if (relationshipCache == null || relationshipCache.size() == 0) {
			relationshipManager.addInRelationshipsForMultiColumnKeyComparison(
					scanId, getSingleColumnDiscoveredRelationshipFromRepository(repoConn), 0.3f);
			relationshipCache = relationshipManager.getRelationshipCacheByScanId(scanId);
		}

		try{
			// With nothing to combine, run returns early; the finally block still closes the
			// connection and drops the cache, and no files are written.
			if(relationshipCache.size() == 0)
				return;

			// Relationships of one table pair form a single group only while they are adjacent in
			// the cache. The previous ids start at 0, so the first relationship opens a new group
			// unless both its table ids are 0.
			HashSet<IdPair> idPairs = new HashSet<IdPair>();
			int fromTableId = 0;
			int toTableId = 0;
			int prevFromTableId =0;
			int prevToTableId =0;
			ArrayList<DiscoveredRelationship> relationshipListInvolvingTwoTables = new ArrayList<DiscoveredRelationship>();
			multiColumnKeyIndexingPool = new HashMap<Integer,HashSet<ColumnSet>>();
			multiColumnKeyRelationshipScanningPool = new ArrayList<ColumnSetPair>();
			
			for(DiscoveredRelationship oneRelationship:relationshipCache){
				numScannedRelationships ++;
				fromTableId = oneRelationship.getFromColumns().tableId;
				toTableId = oneRelationship.getToColumns().tableId;

				idPairs.add(new IdPair(fromTableId, toTableId));

				// On a change of table pair, the group collected so far is processed before a new
				// one starts. Cancellation is checked only here, and returning skips writing the
				// files.
				if (fromTableId != prevFromTableId || toTableId != prevToTableId) {
					if (relationshipListInvolvingTwoTables.size() != 0) {
						createIndexingPoolAndRelationshipScanningPool(
								relationshipListInvolvingTwoTables, repoConn);
					}
					relationshipListInvolvingTwoTables = new ArrayList<DiscoveredRelationship>();

					prevFromTableId = fromTableId;
					prevToTableId = toTableId;

					if(isCancelled){
						return;
					}

				}
				relationshipListInvolvingTwoTables.add(oneRelationship);
			}

			//for last part
			if (relationshipListInvolvingTwoTables.size() != 0) {
				createIndexingPoolAndRelationshipScanningPool(relationshipListInvolvingTwoTables, repoConn);
			}

			// The pools are flattened to arrays before serialization; the indexing pool becomes
			// one row per table.
			ColumnSet[][] serializableColumnSetsForTables = getColumnSetsArrayFromHashMap(multiColumnKeyIndexingPool);
			ColumnSetPair[] multiColumnRelationshipScanListArray = new ColumnSetPair[multiColumnKeyRelationshipScanningPool.size()]; 
			int i_ColumnSetPair = 0;
			for (ColumnSetPair onePair : multiColumnKeyRelationshipScanningPool) {
				multiColumnRelationshipScanListArray[i_ColumnSetPair++] = onePair;
			}
			
			TaskManager taskManager = TaskManager.getDiscoveryInstance();
			taskManager.createTaskContext();
			
			File multiColumnIndexerFile = new File(scanInfoDirectory, fileNameForMultiColumnIndexer);
			File multiColumnRelationshipScannerFile = new File(scanInfoDirectory, fileNameForMultiColumnRelationshipScanner);
			try {
				// Each stream is closed in its own finally, so the first file is closed even if
				// writing fails. A failure there skips the second file and the manager
				// registration.
				ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(multiColumnIndexerFile));
				try {
					oos.writeObject(serializableColumnSetsForTables);
				} finally {
					oos.close();
				}

				oos = new ObjectOutputStream(new FileOutputStream(multiColumnRelationshipScannerFile));
				try {
					oos.writeObject(multiColumnRelationshipScanListArray);
				} finally {
					oos.close();
				}
			} catch (IOException e) {
				DiscoveryRuntimeException.rethrow(e);
			}			
			// Registration happens only after both files are written, and the managers get the
			// same arrays that were written to disk.
			indexManager.addInMultiColumnRelationshipScanningPoolForScanId(scanId, serializableColumnSetsForTables);
			relationshipManager.addInMultiColumnRelationshipScanningPoolForScanId(
					scanId, multiColumnRelationshipScanListArray);
		}catch(Throwable t){
			DiscoveryRuntimeException.rethrow(t);
		}finally{
			// Runs on completion, early return, cancellation and failure alike, so the scan's
			// cache does not outlive this run.
			repoConn.close(true);
			relationshipManager.removeRelationshipCacheByScanId(scanId);
		}
	}

	/**
	 * Collects the DISCOVERED relationships for the union of the task's resource, from and to ids.
	 * Each one with exactly one column on each side and an index on both columns becomes a
	 * DiscoveredRelationship. Stored factors, weights and score are copied; the number-of-matches
	 * and locality factors are recomputed from the two column indexes. The returned order follows
	 * the HashSet's iteration order.
	 */
	private ArrayList<DiscoveredRelationship> getSingleColumnDiscoveredRelationshipFromRepository(
			RepositoryConnection repoConn) {
		RelationshipCriteria criteria = new RelationshipCriteria();
		criteria.setRelationshipTypes(new RelationshipType[]{RelationshipType.DISCOVERED});
		HashSet<Relationship> existingRelationships = new HashSet<Relationship>();

		// Merging the three id lists through a set sends each resource id to the repository once.
		HashSet<Integer> resourceIdsCopy = new HashSet<Integer>();
		for (Integer resourceId : this.resourceIds) {
			resourceIdsCopy.add(resourceId);
		}
		for (Integer resourceId : this.fromResourceIds) {
			resourceIdsCopy.add(resourceId);
		}		
		for (Integer resourceId : this.toResourceIds) {
			resourceIdsCopy.add(resourceId);
		}				
		
		List<Integer> resourceIdsForRepoConn = new ArrayList<Integer>();
		resourceIdsForRepoConn.addAll(resourceIdsCopy);
		existingRelationships.addAll(repoConn.getRelationshipsByCriteria(resourceIdsForRepoConn, criteria));
		
		IndexManager indexManager = DiscoveryManager.Provider.getInstance()
				.getIndexManager();
		
		ArrayList<DiscoveredRelationship> existingRelationshipsForReturn = new ArrayList<DiscoveredRelationship>();
		
		NumMatchesFactor numMatchesFactorGenerator = new NumMatchesFactor();
		LocalityFactor localityFactorGenerator = new LocalityFactor();
		
		for (Relationship relationship : existingRelationships) {
			ColumnSet fromColumnSet = ColumnMatcher.createColumnSet(relationship.getFromColumns());
			ColumnSet toColumnSet = ColumnMatcher.createColumnSet(relationship.getToColumns());

			// Multi-column relationships are skipped because later steps read only the first
			// column of each side.
			if (fromColumnSet.columnIds.length != 1 || toColumnSet.columnIds.length != 1) {
				continue;
			}
			
			ColumnIndex fromColumnIndex = indexManager.getColumnIndex(fromColumnSet);

			if (fromColumnIndex == null) {
				continue; //no index for this column, skip the relationship
			}
			
			ColumnIndex toColumnIndex = indexManager.getColumnIndex(toColumnSet);
			if (toColumnIndex == null) {
				continue; //no index for this column, skip the relationship
			}			
			
			RelationshipCardinality relationshipCardinality = relationship.getRelationshipCardinality();
			
			ColumnFactors factors = new ColumnFactors();			
			factors.numMatches = relationship.getNumMatches();
			factors.keyFactor = relationship.getKeyFactor();
			factors.nameFactor = relationship.getNameFactor();
			factors.matchPercentage = relationship.getMatchPercentageFactor();		
			factors.numMatchesFactor = numMatchesFactorGenerator.getFactor(
					fromColumnIndex, toColumnIndex, relationshipCardinality, factors.numMatches);
			factors.locality = localityFactorGenerator.getFactor(
					fromColumnIndex, toColumnIndex, relationshipCardinality, factors.numMatches);			
			factors.keyFactorWeight = relationship.getKeyFactorWeight();
			factors.nameFactorWeight = relationship.getNameFactorWeight(); 
			factors.matchPercentageWeight = relationship.getMatchPercentageFactorWeight();
			factors.numMatchesFactorWeight = relationship.getNumMatchesFactorWeight();
			factors.localityWeight = relationship.getLocalityFactorWeight();
			float score = relationship.getScore();			
			existingRelationshipsForReturn.add(
					new DiscoveredRelationship(fromColumnSet, toColumnSet, factors, relationshipCardinality, score));
		}
		return existingRelationshipsForReturn;
	}
	
	/**
	 * Builds a jagged array with one row per table id, in key set order; the order inside a row
	 * follows that table's HashSet. Table ids are not kept in the result, so each ColumnSet's own
	 * tableId identifies its table.
	 */
	private static ColumnSet[][] getColumnSetsArrayFromHashMap(
			HashMap<Integer,HashSet<ColumnSet>> multiColumnIndexingPool) {
		Set<Integer> setOfTableIds = multiColumnIndexingPool.keySet();
		int[] tableIds = new int[setOfTableIds.size()];

		ColumnSet[][] columnSetsForTables = new ColumnSet[setOfTableIds.size()][];

		int id = 0;
		for (Integer tableId: setOfTableIds) {
			tableIds[id] = tableId;
			HashSet<ColumnSet> columnSetsForATable = multiColumnIndexingPool.get(tableId);			
			ColumnSet[] columnSetArray = new ColumnSet[columnSetsForATable.size()];

			int j = 0;
			for (ColumnSet oneColumnSet : columnSetsForATable) {
				columnSetArray[j++] = oneColumnSet;
			}
			columnSetsForTables[id++] = columnSetArray;
		}		
		return columnSetsForTables;
	}
	
	/**
	 * Builds one multi-column key from the relationships at the given indexes, exactly keyWidth of
	 * them, each giving the first column of each side, and adds it to both pools. Table name and
	 * id come from the first selected relationship, which works because all relationships passed
	 * in share the same pair of tables.
	 */
	private void setupMultiColumnKeyIndexingAndRelationshipScanningPool(
			ArrayList<DiscoveredRelationship> relationshipsInvolvingTwoTables, 
			ArrayList<Integer> copyOfIndicatorList, 
			int keyWidth) {
		int fromColumnIds[] = new int[keyWidth];
		int toColumnIds[] = new int[keyWidth];
		String fromColumnNames[] = new String[keyWidth];
		String toColumnNames[] = new String[keyWidth];

		int id = 0;
		for (Integer idx : copyOfIndicatorList) {
			fromColumnIds[id] = relationshipsInvolvingTwoTables.get(idx).getFromColumns().columnIds[0];
			fromColumnNames[id] = relationshipsInvolvingTwoTables.get(idx).getFromColumns().columnNames[0];
			toColumnIds[id] = relationshipsInvolvingTwoTables.get(idx).getToColumns().columnIds[0];
			toColumnNames[id] = relationshipsInvolvingTwoTables.get(idx).getToColumns().columnNames[0];			
			id++;
		}

		//Reorder the columns of both sides by ascending from-column id
		int modifiedFromColumnIds[] = new int[keyWidth];
		int modifiedToColumnIds[] = new int[keyWidth];
		String modifiedFromColumnNames[] = new String[keyWidth];
		String modifiedToColumnNames[] = new String[keyWidth];

		// The TreeMap maps each from-column id to its position and iterates keys in ascending
		// order, so both sides are reordered together and each from column stays paired with its
		// to column. For example, from ids [7,3] and to ids [12,9] become [3,7] and [9,12].
		// isValidMultiColumnKey has already rejected repeated from ids, so no map entry is
		// overwritten and all keyWidth slots get filled.
		int[] array = fromColumnIds;
		Map<Integer,Integer> map = new TreeMap<Integer,Integer>();

		for (int j = 0; j < array.length; j++) {
			map.put(array[j], j);
		}

		int k = 0;
		for(int i : map.values()){
			modifiedFromColumnIds[k] = fromColumnIds[i];
			modifiedFromColumnNames[k] = fromColumnNames[i];
			modifiedToColumnIds[k] = toColumnIds[i];
			modifiedToColumnNames[k] = toColumnNames[i];
			k++;
		}

		DiscoveredRelationship oneSampleRelationship = relationshipsInvolvingTwoTables.get(copyOfIndicatorList.get(0).intValue());
		ColumnSet fromColumns = new ColumnSet(
				oneSampleRelationship.getFromColumns().tableName,
				oneSampleRelationship.getFromColumns().tableId,  
				modifiedFromColumnNames,
				modifiedFromColumnIds);

		ColumnSet toColumns = new ColumnSet(
				oneSampleRelationship.getToColumns().tableName,
				oneSampleRelationship.getToColumns().tableId,				
				modifiedToColumnNames,
				modifiedToColumnIds);

		ColumnSetPair colSetPair = new ColumnSetPair(fromColumns, toColumns);
		// The scanning pool is a list, so each accepted combination adds one pair. The indexing
		// pool below keeps a set per table, so a column set shared by several pairs is stored once
		// as far as ColumnSet equality goes.
		multiColumnKeyRelationshipScanningPool.add(colSetPair);

		HashSet<ColumnSet> columnSetForFromTable = multiColumnKeyIndexingPool.get(fromColumns.tableId);
		// The set for a table is created the first time that table is seen.
		if (columnSetForFromTable == null) {
			multiColumnKeyIndexingPool.put(fromColumns.tableId, new HashSet<ColumnSet>());
			columnSetForFromTable = multiColumnKeyIndexingPool.get(fromColumns.tableId);
		}
		columnSetForFromTable.add(fromColumns);

		HashSet<ColumnSet> columnSetForToTable = multiColumnKeyIndexingPool.get(toColumns.tableId);
		if (columnSetForToTable == null) {
			multiColumnKeyIndexingPool.put(toColumns.tableId, new HashSet<ColumnSet>());
			columnSetForToTable = multiColumnKeyIndexingPool.get(toColumns.tableId);
		}
		columnSetForToTable.add(toColumns);	
	}



	/**
	 * Accepts a selection only if its from column ids are all distinct and its to column ids are
	 * all distinct, that is, both sets reach requireN. For example, A.x→B.p with A.x→B.q gives one
	 * from id for two picks and is rejected.
	 */
	private boolean isValidMultiColumnKey(
			ArrayList<DiscoveredRelationship> relationshipsInvolvingTwoTables, 
			ArrayList<Integer> idxOfSelected,
			int requireN	) {
		HashSet<Integer> fromColumnIds = new HashSet<Integer>();
		HashSet<Integer> toColumnIds = new HashSet<Integer>();		
		for (Integer idx: idxOfSelected) {
			fromColumnIds.add(relationshipsInvolvingTwoTables.get(idx).getFromColumns().columnIds[0]);
			toColumnIds.add(relationshipsInvolvingTwoTables.get(idx).getToColumns().columnIds[0]);			
		}

		if ((fromColumnIds.size() != requireN) || (toColumnIds.size() != requireN)) {
			return false;
		}

		return true;		
	}

	 /**
	  * Recursively extends parentIntList with increasing indexes starting at first, so each
	  * combination of keyWidth indexes below last is produced once, in ascending order. The bound
	  * last-require leaves room for later picks: with last 4, require 2 and first 1, i stops at 2
	  * so index 3 is still free. Each level copies the list so sibling branches share no entries,
	  * and when require reaches 1 the list is complete and is checked and stored.
	  */
	 private void combinationOfRelationshipUsingRecursion(
			 ArrayList<DiscoveredRelationship> relationshipsInvolvingTwoTables, 
			 ArrayList<Integer> parentIntList, 
			 int first, 
			 int require, 
			 int last, 
			 int keyWidth) {
		 for (int i=first; i<=(last-require); i++) {
			 ArrayList<Integer> copyOfIntList = new ArrayList<Integer>(keyWidth);
			 copyOfIntList.addAll(parentIntList);
			 copyOfIntList.add(i);
			
			 if (require==1) {
				 if (this.isValidMultiColumnKey(relationshipsInvolvingTwoTables, copyOfIntList, keyWidth)) {
					 setupMultiColumnKeyIndexingAndRelationshipScanningPool(
							 relationshipsInvolvingTwoTables, copyOfIntList, keyWidth);					 
				 }
			 } else {					 
				 combinationOfRelationshipUsingRecursion(relationshipsInvolvingTwoTables,
						 copyOfIntList, i+1, require-1, last, keyWidth);
			 }
		 }
	 }

	/**
	 * Handles one table pair's relationships. It keeps only MANY_TO_MANY ones when configured,
	 * then trims to the highest-scoring maxNumSingleColumnRelationshipsBetweenTwoTables. It then
	 * tries every combination of width 2 up to maxColumnsPerKeyForMultiColumnKey; with 4
	 * relationships and width 2 this gives the 6 pairs (0,1) through (2,3).
	 */
	private void createIndexingPoolAndRelationshipScanningPool(ArrayList<DiscoveredRelationship> relationshipsBetweenTwoTables, 
			RepositoryConnection repoConn) {		
		int totalRelationships = relationshipsBetweenTwoTables.size();
		// A single relationship cannot form a key of width 2. This check runs before filtering, so
		// the filtered list may still be too short, and then the loops below generate nothing.
		if (totalRelationships < 2)
			return;

		DiscoveredRelationship oneSample = relationshipsBetweenTwoTables.get(0);
		Table fromTable = (Table)repoConn.getResource(oneSample.getFromColumns().tableId);
		Table toTable = (Table)repoConn.getResource(oneSample.getToColumns().tableId);
		int numFromColumns = fromTable.getNumColumns();
		int numToColumns = toTable.getNumColumns();

		int maxKeyWidth = Math.min(numFromColumns, numToColumns);			

		//To limit the number of single column relationship between two tables
		ArrayList<DiscoveredRelationship> copyOfRelationshipsBetweenTwoTables = new ArrayList<DiscoveredRelationship>();
		if (this.checkOnlyManyToMany) {			
			for  (DiscoveredRelationship oneRelationship : relationshipsBetweenTwoTables) {
				if (oneRelationship.getRelationshipCardinality() == RelationshipCardinality.MANY_TO_MANY) {
					copyOfRelationshipsBetweenTwoTables.add(oneRelationship);
				}
			}
		} else {
			copyOfRelationshipsBetweenTwoTables.addAll(relationshipsBetweenTwoTables);
		}

		totalRelationships = copyOfRelationshipsBetweenTwoTables.size();
		// Sorted by descending score; Arrays.sort on objects is stable, so equal scores keep their
		// earlier order and the first entries after sorting are the ones kept.
		if (totalRelationships > maxNumSingleColumnRelationshipsBetweenTwoTables) {
			DiscoveredRelationship[] arrayOfRelationships = copyOfRelationshipsBetweenTwoTables.toArray(new DiscoveredRelationship[copyOfRelationshipsBetweenTwoTables.size()]);
			Arrays.sort(arrayOfRelationships, new Comparator<DiscoveredRelationship>() {
				@Override
				public int compare(
						DiscoveredRelationship r1, 							 
						DiscoveredRelationship r2) {
					float score1 = r1.getScore();
					float score2 = r2.getScore();
					if (score1 > score2) {
						return -1;
					} else if	(score1 == score2)	{
						return 0;
					} else {
						return 1;
					}

				}

			});
			copyOfRelationshipsBetweenTwoTables.clear();
			for (int i=0; i < maxNumSingleColumnRelationshipsBetweenTwoTables; i++) {
				copyOfRelationshipsBetweenTwoTables.add(arrayOfRelationships[i]);
			}
			totalRelationships = copyOfRelationshipsBetweenTwoTables.size();				
		}

		int requireN = 2; //the number of relationship needed as requirement

		//For a combination Algorithm, the first level need to be treated differently
		for (requireN = 2; requireN <= this.maxColumnsPerKeyForMultiColumnKey; requireN++) {			
						
			// The bound totalRelationships-requireN leaves enough later indexes for the remaining
			// picks. It is negative when fewer relationships remain than the width, so nothing is
			// generated.
			for (int i=0; i<=(totalRelationships-requireN); i++) {
				ArrayList<Integer> initIntList = new ArrayList<Integer>(requireN);
				initIntList.add(i);			
				combinationOfRelationshipUsingRecursion(
						copyOfRelationshipsBetweenTwoTables, 
						initIntList, 
						i+1, 
						requireN-1, 
						totalRelationships,
						requireN);		

			}
			
		}		
	}

	@Override
	public void cancel() {
		// Only sets the flag; run notices it at the next change of table pair.
		isCancelled = true;

	}

	@Override
	public long timeRemainingMillis() {
		// Returns a fixed 1000 ms estimate unless isFinished is true.
		if(isFinished){
			return 0;
		}
		return 1000;
	}

	@Override
	public long rowsProcessed() {
		// Reports scanned relationships, not table rows.
		return numScannedRelationships;
	}


}
