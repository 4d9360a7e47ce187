/*
 * Splits the indexing of one table into row-range child tasks. run() first clears every indexed
 * column of the table while its indexes are pinned. Unless cancelled, it then creates one
 * TableIndexer per row range, names each after its range, and schedules them all through one task
 * context. timeRemainingMillis() estimates the whole table's work from the shared TableIndexer and
 * DataIndexer rates, and loads the indexed column count from the repository on its first call.
 */
package com.lanlelix.discovery.index;

import com.telrator.common.task.TaskStatus;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Table;
import com.telrator.server.task.AbstractTask;
import com.telrator.server.task.TaskContext;
import com.telrator.server.task.TaskManager;
import com.lanlelix.discovery.DiscoveryManager;
import com.lanlelix.discovery.ex.DiscoveryOutOfMemoryException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * This is a task that is responsible for populating the index with data from
 * one and only one table. It should not be submitted to the TaskManager,
 * if there is more than one table id in the constructor.
 */
public class PartitionedIndexer extends AbstractTask {
    private volatile boolean isCancelled;
    private volatile boolean isFinished;
    /**
     * -1 means not loaded yet; timeRemainingMillis fills it on its first call and keeps it.
     */
    private int columnsToIndexCount;
    /**
     * The chunkSize argument carries the row count of the whole table, which is also appended to
     * each child's name.
     */
    private long totalCardinality;

    public PartitionedIndexer(String name, List<Integer> resourceIds, List<Integer> fromResourceIds,
        List<Integer> toResourceIds, Object objUsedInTask, int scanId, int chunkNumber, long chunkSize, int flags) {
        super(name, resourceIds, fromResourceIds, toResourceIds,
                objUsedInTask, scanId, chunkNumber, chunkSize, flags);
        totalCardinality = chunkSize;
        columnsToIndexCount = -1;
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public void run() {
        try {
            // get estimated rows of the table, and divide it into smaller chunks
            long cardinality = this.chunkSize;
            // At least 10,000 rows per child, otherwise twice as many ranges as concurrent tasks;
            // e.g. 1,000,000 rows with 4 tasks give 1,000,000 / 8 = 125,000.
            long rowChunkSize = Math.max(10 * 1000,  // 10K minimum
                    (cardinality / (TaskManager.getDiscoveryInstance().getMaxConcurrentTasks()
                                    * 2)));
            RepositoryConnection repoConn = RepositoryManager.Provider.getInstance()
                    .getReadOnlyConnection();
            try {
                Table table = (Table)repoConn.getResource(resourceIds.get(0));
                // A missing table ends the task without creating children, and the outer finally
                // still sets isFinished.
                if(table == null) {
                    // should we throw?
                    return;
                }
                IndexManager indexManager = DiscoveryManager.Provider.getInstance()
                        .getIndexManager();
                // Pinned only for the clearing; the inner finally unpins them even if clear fails
                // with another exception.
                ColumnIndex[] columnIndexes = indexManager.pinColumnIndexes(this.taskId,
                        table, TableIndexer.columnsToIndex(table));
                try {
                    MemoryToken token = new MemoryToken();
                    for(int i = 0; i < columnIndexes.length; i++) {
                        try {
                            columnIndexes[i].clear();
                        } catch(DiscoveryOutOfMemoryException ex) {
                            // Decrementing i before continue makes the loop retry the same index
                            // after memory is reclaimed, and it keeps retrying as long as each
                            // clear runs out of memory.
                            indexManager.reclaimMemory(ex.getBytesNeeded(), token);
                            // retry the operation
                            i--;
                            continue;
                        }
                    }
                } finally {
                    indexManager.unpinColumnIndexes(this.taskId, columnIndexes);
                }
            } finally {
                repoConn.close(true);
            }
            /*
             * First of all, make sure we should still be running.
             */
            if (isCancelled) {
                return;
            }
            TaskContext taskContext = TaskManager.getDiscoveryInstance().createTaskContext();
            // The last range is shortened, e.g. 260,000 rows at 125,000 per range give ranges of
            // 125,000, 125,000 and 10,000, numbered 0 to 2.
            for(long chunk = 0; chunk < cardinality; chunk += rowChunkSize) {
                int number = (int)(chunk/ rowChunkSize);
                long estimatedChunkSize = Math.min(rowChunkSize, cardinality - chunk);
                String displayName = getTableScannerDisplayName(chunk, estimatedChunkSize);
                // The child gets the full rowChunkSize as its chunk size, and
                // setEstimatedChunkSize gives it the actual range length.
                TableIndexer indexer = new TableIndexer(displayName, resourceIds, null, null, null,
                        scanId, number, rowChunkSize, flags);
                indexer.setEstimatedChunkSize(estimatedChunkSize);
                taskContext.addChildTaskIfAbsent(this, indexer);
                if (isCancelled) {
                    // Returning here skips scheduleAndCommit for the children already added.
                    return;
                }
            }
            // Children are scheduled only after all ranges have been added.
            taskContext.scheduleAndCommit();
        } finally {
            this.isFinished = true;
        }
    }

    private String getTableScannerDisplayName(long chunk, long size) {
        /* it's important to honor the numColumns listed in original Task name */
        String displayName = taskName;
        int numColumns = IndexManager.parseNumColumnsFromTaskName(taskName);
        // Any existing " from ..." tail is dropped so ranges do not pile up; the new range is
        // 1-based and inclusive, e.g. chunk 0 with size 125,000 gives "from 1 to 125000".
        int index = displayName.lastIndexOf(" from ");
        if (index != -1) {
            displayName = displayName.substring(0, index);
        }
        displayName += (" from " + (chunk + 1) + " to " + (chunk + size) +
                " , numColumns:" + numColumns + " , totalCardinality:" + totalCardinality);

        return displayName;
    }

    @Override
    public void cancel() {
        this.isCancelled = true;
    }

    @Override
    public void complete(TaskStatus status) {
    }

    @Override
    public long rowsProcessed() {
        // Rows are counted by the child tasks, not by this task.
        return 0;
    }

    @Override
    public long timeRemainingMillis() {
        if(isFinished) {
            return 0;
        }
        long millis = 0;
        // Loaded lazily on its own connection, which the finally closes; a missing table counts as
        // zero columns.
        if(columnsToIndexCount == -1) {
            RepositoryConnection repoConn = RepositoryManager.Provider.getInstance()
                    .getReadOnlyConnection();
            try {
                Table table = (Table)repoConn.getResource(resourceIds.get(0));
                if(table == null) {
                    columnsToIndexCount = 0;
                } else {
                    Column[] columns = TableIndexer.columnsToIndex(table);
                    columnsToIndexCount = columns.length;
                }
            } finally {
                repoConn.close(true);
            }
        }
        // one scan startup, a scan over all rows, and one commit per indexed column
        millis += TableIndexer.globalExecScanRate.calcRemainingTime(0, 1);
        long cardinality = this.chunkSize;
        millis += TableIndexer.globalRowScanRate.calcRemainingTime(0, cardinality);
        millis += DataIndexer.globalCommitScanRate.calcRemainingTime(0, columnsToIndexCount);
        return millis;
    }

    /**
     * Copies in 4 KB blocks until read returns -1; errors on close are ignored, while read or
     * write errors propagate after both streams are closed.
     */
    private static void copyFile(File fromFile, File toFile) throws IOException {
        FileInputStream from = null;
        FileOutputStream to = null;
        try {
            from = new FileInputStream(fromFile);
            to = new FileOutputStream(toFile);
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = from.read(buffer)) != -1)
            {
                to.write(buffer, 0, bytesRead);
            }
        }
        finally
        {
            if (from != null) {
                try {
                    from.close();
                } catch (IOException e) {
                }
            }
            if (to != null) {
                try {
                    to.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
