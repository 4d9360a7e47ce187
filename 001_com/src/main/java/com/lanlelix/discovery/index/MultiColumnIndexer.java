/*
 * Schedules multi-column key indexing for a scan by adding one MultiColumnTableIndexer child per
 * table, each given that table's pool of column sets. The pool comes from the index manager, or is
 * deserialized from scan<id>/multiColumnKeyIndexingPool.obj in the index directory; if that file
 * is absent the task finishes with no children. For each table, the row count is read from the
 * existing single-column index of its first indexable column, and all children are committed
 * together at the end. Progress is reported as tables processed, and the time estimate is based on
 * the table count or, before that is known, on the total row count Indexer stored for the scan.
 */
package com.lanlelix.discovery.index;

import com.telrator.server.repository.Column;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Table;
import com.telrator.server.task.AbstractTask;
import com.telrator.server.task.TaskContext;
import com.telrator.server.task.TaskManager;
import com.lanlelix.discovery.DiscoveryManager;
import com.lanlelix.discovery.ex.DiscoveryRuntimeException;
import com.lanlelix.discovery.relationship.ColumnSet;
import com.lanlelix.discovery.util.ScanRate;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MultiColumnIndexer extends AbstractTask {

    static ScanRate scanRate = new ScanRate();

    /**
     * Volatile because cancel() writes it while run polls it between tables.
     */
    private volatile boolean isCancelled = false;
    private boolean isFinished = false;

    /**
     * Stays 0 until run has read the pool; timeRemainingMillis treats 0 as "not counted yet".
     */
    private int totalTables = 0;
    private long tableProcessed;
    /**
     * Each row holds the column sets of one table, and the table is identified by the tableId of
     * the row's first element.
     */
    private ColumnSet[][] multiColumnIndexingPool;

    public MultiColumnIndexer(String taskName, List<Integer> resourceIds, List<Integer> fromResourceIds, List<Integer> toResourceIds,
            Object objUsedInTask, int scanId, int chunkNumber, long chunkSize, int flags) {
        super(taskName, resourceIds, fromResourceIds, toResourceIds, objUsedInTask, scanId, chunkNumber, chunkSize, flags);
    }

    // Collects the ids of tables (type 2) except subtypes -121 and -125; other nodes are traversed.
    private void addTableIdsForThisScan(Metadata metadata, HashSet<Integer> requiredTableIds) {

        if(metadata.getType() == 2 && metadata.getSubType() != -121
                && metadata.getSubType() != -125){
            requiredTableIds.add(((Table) metadata).getId());
        } else {
            List<Metadata> children = metadata.getChildren();
            for (Metadata child : children) {
                addTableIdsForThisScan(child, requiredTableIds);
            }
        }
    }

    @Override
    public void run() {
        IndexManager indexManager = DiscoveryManager.Provider.getInstance().getIndexManager();
        // Frees unpinned index memory before the pool and the column indexes are loaded.
        indexManager.reclaimUnpinnedMemoryActively(3);

        // The in-memory pool is preferred; the file below is only read when the index manager has
        // none for this scan.
        multiColumnIndexingPool = indexManager.getMultiColumnRelationshipScanningPoolForScanId(scanId);

        if(multiColumnIndexingPool == null) {
            File scanInfoDirectory = new File(indexManager.getIndexDirectory(), "scan" + scanId);
            if(!scanInfoDirectory.exists()) {
                throw new DiscoveryRuntimeException(
                        "Scan related files are stored in " + scanInfoDirectory + " , but the folder doesn't exist.");
            }
            ObjectInputStream input;
            FileInputStream fileInput = null;
            try {
                File fileForMultiColumnIndexer = new File(scanInfoDirectory, "multiColumnKeyIndexingPool.obj");
                // No pool file means there is nothing to index: the task ends as finished without
                // scheduling children.
                if(!fileForMultiColumnIndexer.exists()) {
                    this.isFinished = true;
                    return;
                }
                fileInput = new FileInputStream(fileForMultiColumnIndexer);
                input = new ObjectInputStream(fileInput);
                multiColumnIndexingPool = (ColumnSet[][]) input.readObject();
                // Closing the ObjectInputStream also closes the file stream; the catch only closes
                // fileInput when reading fails.
                input.close();
            } catch(Exception e) {
                if(fileInput != null) {
                    try { fileInput.close(); } catch(Exception ignored) { }
                }
                DiscoveryRuntimeException.rethrow(e);
            }
        }
        
        int[] tableIds = new int[multiColumnIndexingPool.length];
        
        // collect the table id of each group of column sets
        int idxInArray = 0;

        for (ColumnSet[] columnSetsForATable : multiColumnIndexingPool) {
            // tableIds[k] is the table of pool row k, so the loop below can pair ids and rows by
            // position.
            tableIds[idxInArray++] = columnSetsForATable[0].tableId;
        }

        RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        totalTables = tableIds.length;

        try {

            TaskContext taskContext = TaskManager.getDiscoveryInstance().createTaskContext();
            // idxInArray again walks the pool in step with tableIds.
            idxInArray = 0;
            for(int oneTableId : tableIds) {
                if(isCancelled) {
                    return;
                }
                // Counted before the child is added; rowsProcessed reports this value.
                ++tableProcessed;
                Table table = (Table) repoConn.getResource(oneTableId);
                Column[] columns = TableIndexer.columnsToIndex(table);
                int numColumns = columns.length;

                // use the index of the first column to get the number of rows in the table
                ColumnSet oneColumnSet = new ColumnSet(table.getName(), table.getId(), new String[] {columns[0].getName()}, new int[] {columns[0].getId()});
                ColumnIndex oneColumnIndex = indexManager.getColumnIndex(oneColumnSet);
                long numRowsInATable = oneColumnIndex.getScannedNumEntries();
                ColumnSet[] columnSetsForATable = multiColumnIndexingPool[idxInArray];
                
                if(columnSetsForATable != null){
                List<Integer> tableResourceId = new ArrayList<Integer>();
                tableResourceId.add(oneTableId);

                String displayName = "Multicolumn Index " + table.getPath() + " , numKeys:" + columnSetsForATable.length + ", numRows:" + numRowsInATable + ", numColumns:" + numColumns;

                // The child receives the column sets as its task object, -1 for chunk number and
                // chunk size, and also the row and column counts.
                taskContext.addChildTaskIfAbsent(this, new MultiColumnTableIndexer(displayName, tableResourceId , null, null, columnSetsForATable, scanId,
                        -1, -1, flags, numRowsInATable, numColumns));
               
                idxInArray++;
                }
            }

            // Children are only committed here, so returning on cancel leaves none scheduled;
            // finally still closes the connection and marks the task finished.
            taskContext.scheduleAndCommit();
        } catch(Throwable t) {
            DiscoveryRuntimeException.rethrow(t);
        } finally {
            repoConn.close(true);
            isFinished = true;
        }

    }

    @Override
    public void cancel() {
        isCancelled = true;
    }

    @Override
    public long timeRemainingMillis() {
        long millis = 0;

        if(isFinished) {
            return 0;
        }

        if(totalTables == 0) { // tables not counted yet, estimate from the scan's total cardinality
	        long totalCardinality = DiscoveryManager.Provider.getInstance().getIndexManager().getTotalCardinalityForScanId(scanId);
	        if(totalCardinality == 0) {
	        	// No row total stored for the scan yields a fixed large estimate.
	        	millis = 100000000;
	        } else {
	        	if(MultiColumnTableIndexer.globalRowScanRate.getSampleSize() > 0) {
	        		millis += MultiColumnTableIndexer.globalRowScanRate.calcRemainingTime(0, totalCardinality);
	        	} else {
	        		// With no rate samples, 3 ms per row is assumed: 2,000,000 rows give 6,000,000
	        		// ms.
	        		millis += totalCardinality * 3;
	        	}
        	}
	        return millis;
        }
        // Once tables are counted, the estimate is a flat 100 ms per table, for example 40 tables
        // give 4000 ms, no matter how many are done.
        return totalTables * 100;
    }

    @Override
    public long rowsProcessed() {
        return tableProcessed;
    }
}
