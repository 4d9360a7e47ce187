/*
 * Builds hashed multi-column keys for one table by reading its row image files and feeding the
 * hashes into pinned column indexes. The constructor splits the requested column sets into chunks,
 * with a chunk size set by the table's row count. run() handles one chunk at a time: it pins that
 * chunk's indexes, rescans every image file and hashes each row once per column set. The hashes
 * are buffered in term records, interned whenever the records fill, and committed at the end of
 * the chunk. cancel() and scanUpdate() only set volatile flags that the row loop polls, and
 * timeRemainingMillis() reads the shared and per-task scan rates that the same loop feeds.
 */
package com.lanlelix.discovery.index;

import com.telrator.common.task.TaskStatus;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Table;
import com.telrator.server.task.AbstractTask;
import com.lanlelix.discovery.DiscoveryManager;
import com.lanlelix.discovery.ex.DiscoveryOutOfMemoryException;
import com.lanlelix.discovery.ex.DiscoveryRuntimeException;
import com.lanlelix.discovery.relationship.ColumnSet;
import com.lanlelix.discovery.util.ScanRate;
import com.lanlelix.discovery.util.TermRecord;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This is a task that is responsible for populating the index with data from,
 * one and only one table. It should not be submitted to the TaskManager,
 * if there is more than one table id in the constructor.
 */
public class MultiColumnTableIndexer extends AbstractTask {
    /**
     * Shared by every instance, so a task that has not processed any rows yet can still estimate
     * its time from rates measured by other tasks.
     */
    static ScanRate globalRowScanRate = new ScanRate();
    private int oneTableId;

    /**
     * Fed only from this task's own row loop, and used for estimates once rowProcessed is nonzero.
     */
    private ScanRate localRowScanRate;
    /**
     * Set by scanUpdate() from another thread and cleared by the row loop after it records a
     * sample, so each request adds at most one sample.
     */
    private volatile boolean needScanUpdate;
    private volatile boolean isCancelled;
    private volatile boolean isFinished;

    /**
     * Row count from the constructor argument, or parsed from the task name; it scales the
     * remaining-time estimate.
     */
    private long numRowsInATable;
    private int numColumns;

    /**
     * Ceiling of totalMultiColumnKeys divided by numConcurrentScansForKeysInAChunk, and zero when
     * there are no column sets.
     */
    private int totalChunks;
    private int currentChunk;
    private int totalMultiColumnKeys;

    /**
     * Counts rows across all image files and all chunks, so it keeps growing as each chunk rescans
     * the same files.
     */
    private long rowProcessed;

    /**
     * Number of column sets whose keys are built in one pass over the image files.
     */
    private int numConcurrentScansForKeysInAChunk;

    private ColumnSet[] columnSetsToBeIndexed;

    /**
     * Passed as the owner id to every pin and unpin call.
     */
    private int taskId = -1;

    public MultiColumnTableIndexer(String name, List<Integer> resourceIds, List<Integer> fromResourceIds,
        List<Integer> toResourceIds, Object objUsedInTask, int scanId, int chunkNumber, long chunkSize, int flags,
        long numRowsInATable, int numColumns) {
        super(name, resourceIds, fromResourceIds, toResourceIds, objUsedInTask, scanId, chunkNumber, chunkSize, flags);
        this.oneTableId = resourceIds.get(0);


        localRowScanRate = new ScanRate();
        needScanUpdate = false;
        isCancelled = false;

        // The task object must be a ColumnSet array or null; anything else makes this cast throw.
        columnSetsToBeIndexed = (ColumnSet[]) objUsedInTask;
        this.numRowsInATable = numRowsInATable;
        this.numColumns = numColumns;

        // Smaller tables get more keys per pass: 50 keys under 10,000 rows, 20 under 50,000 rows,
        // otherwise 10.
        numConcurrentScansForKeysInAChunk = (numRowsInATable < 10 * 1000) ? 50 : numRowsInATable < 50 * 1000 ?
            20 : 10;
        if (columnSetsToBeIndexed != null) {
            this.totalMultiColumnKeys = this.columnSetsToBeIndexed.length;
        } else {
            this.totalMultiColumnKeys = 0;
        }
        this.totalChunks = totalMultiColumnKeys / numConcurrentScansForKeysInAChunk;

        // Rounds the chunk count up, e.g. 45 keys at 20 per chunk give 2 full chunks plus 1 for
        // the remaining 5.
        int extraOne = (this.totalMultiColumnKeys % numConcurrentScansForKeysInAChunk) == 0 ? 0 : 1;
        this.totalChunks += extraOne;
        this.currentChunk = 0;

        this.rowProcessed = 0;
    }

    public MultiColumnTableIndexer(String name, List<Integer> resourceIds, List<Integer> fromResourceIds,
        List<Integer> toResourceIds,
        Object objUsedInTask, int scanId, int chunkNumber, long chunkSize, int flags) {
        // Row and column counts are parsed from the task name, so the name must carry them in the
        // form IndexManager parses.
        this(name, resourceIds, fromResourceIds, toResourceIds, objUsedInTask, scanId, chunkNumber, chunkSize, flags,
            IndexManager.parseNumRowsFromTaskName(name), IndexManager.parseNumColumnsFromTaskName(name));
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public void run() {

        // This connection is closed in the outer finally, which also covers the early return when
        // there are no column sets.
        RepositoryConnection repoConn = RepositoryManager.Provider.getInstance()
            .getReadOnlyConnection();
        IndexManager indexManager = DiscoveryManager.Provider.getInstance()
            .getIndexManager();
        Table table = (Table) repoConn.getResource(this.oneTableId);
        ColumnIndex[] pinnedIndexes = null;
        try {

            boolean doUnpin = true;

            File tableDir = new File(DiscoveryManager.Provider.getInstance()
                .getIndexManager().getIndexDirectory(),
                Integer.toString(oneTableId));
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".tableImg");
                }
            };
            // list returns null when the directory is missing or unreadable; then no image file is
            // read, and each chunk commits zero rows.
            String[] fileNamesOfTableImg = tableDir.list(filter);

            // Stays a one-element array with a null entry when no files were listed; the read loop
            // tests fileNamesOfTableImg, so that entry is never opened.
            File[] tableImgFile = new File[1];

            if (fileNamesOfTableImg != null) {
                tableImgFile = new File[fileNamesOfTableImg.length];
                for (int i = 0; i < fileNamesOfTableImg.length; i++) {
                    tableImgFile[i] = new File(tableDir, fileNamesOfTableImg[i]);
                }
            }


            if (columnSetsToBeIndexed == null || columnSetsToBeIndexed.length == 0) {
                return;
            }

            /*
            * Copy all ColumnIds to an array list. It is used when reading the image file to decide if which fields
            * are required to form the keys for scanning.
            */
            ArrayList<Integer> columnIdsList = new ArrayList<Integer>();
            // Each row is later read as totalColumns longs and addressed by position in this list,
            // so a column's index here is its field offset in a record.
            Column[] columns = TableIndexer.columnsToIndex(table);
            for (Column oneColumn : columns) {
                columnIdsList.add(oneColumn.getId());
            }

            int totalColumns = columnIdsList.size();
            /*
            * Calculate the position of each field composing the key after converting field id
            * in the position where each record is stored.
            */
            HashMap<ColumnSet, ArrayList<Integer>> columnSetMapToRecordIds =
                new HashMap<ColumnSet, ArrayList<Integer>>();

            // Offsets come from indexOf, so every column of a set must be among those that
            // columnsToIndex returns.
            for (ColumnSet oneColumnSet : columnSetsToBeIndexed) {
                ArrayList<Integer> recordIds = new ArrayList<Integer>();

                int[] columnIdArray = oneColumnSet.columnIds;

                for (Integer columnId : columnIdArray) {
                    recordIds.add(columnIdsList.indexOf(columnId));
                }

                columnSetMapToRecordIds.put(oneColumnSet, recordIds);
            }


            ColumnSet[] columnSetArray = columnSetsToBeIndexed;
            int tmpI = 0;
            for (ColumnSet oneColumnSet : columnSetsToBeIndexed) {
                columnSetArray[tmpI++] = oneColumnSet;
            }

            long lastScanUpdateRow = 0;
            long curTime = System.currentTimeMillis();
            long scanTime = System.currentTimeMillis();

            // Each chunk rereads all image files, so the table is scanned totalChunks times in
            // full, not once per key.
            for (int chunkId = 0; chunkId < totalChunks; chunkId++) {
                this.currentChunk = chunkId;
                int numKeysInAChunk = numConcurrentScansForKeysInAChunk;
                // The last chunk takes the remainder, e.g. 45 keys at 20 per chunk leave 45 - 2*20
                // = 5 keys for chunk 2.
                if (chunkId == totalChunks - 1) {
                    numKeysInAChunk = totalMultiColumnKeys - (chunkId * numConcurrentScansForKeysInAChunk);
                }

                int startKeyId = chunkId * numConcurrentScansForKeysInAChunk;
                ColumnSet[] columnSetArrayInAChunk = new ColumnSet[numKeysInAChunk];
                for (int i = 0; i < numKeysInAChunk; i++) {
                    columnSetArrayInAChunk[i] = columnSetArray[startKeyId + i];
                }

                // Kept in pinnedIndexes so the outer finally can unpin them if this chunk ends
                // early through an exception or cancel.
                ColumnIndex[] columnIndexes = indexManager.pinColumnIndexes(this.taskId, columnSetArrayInAChunk);
                pinnedIndexes = columnIndexes;

                TermRecord[] termRecords = new TermRecord[numKeysInAChunk];
                for (int i = 0; i < numKeysInAChunk; i++) {
                    // Every record of the chunk starts empty with the same size, which lets the
                    // flush checks below look only at record 0.
                    termRecords[i] = columnIndexes[i].getTermContainer().createTermRecordForCommit(1024);
                    termRecords[i].begPos = 0;
                    termRecords[i].wordsLength = 0;
                    termRecords[i].wordsHashed = true;

                    ArrayList<Integer> columnIds = columnSetMapToRecordIds.get(columnSetArrayInAChunk[i]);
                    Column[] tmpColumns = new Column[columnIds.size()];

                    for (int j = 0; j < columnIds.size(); j++) {
                        tmpColumns[j] = columns[columnIds.get(j)];
                    }

                    /*
                    * TODO Remove this logic of clear. It is not required anymore as all unpinning is now done
                    * at the  end of each chunk
                    */
                    if (columnIndexes[i].getScannedNumEntries() > 0) {
                        columnIndexes[i].clear();
                    }

                    // Binds each index to the table and to the columns of its set, in the set's
                    // order.
                    columnIndexes[i].updateIndexInfo(table, tmpColumns);
                }

                long totalRows = 0;

                for (int k = 0; fileNamesOfTableImg != null && k < fileNamesOfTableImg.length; k++) {
                    /**
                     * Reading image file of concerned table
                     */
                    DataInputStream tableImgFileReader = new DataInputStream(
                        new BufferedInputStream(
                            new FileInputStream(tableImgFile[k])));

                    scanTime = System.currentTimeMillis();

                    // Primary data indexer loop
                    try {
                    // available() > 0 serves as the end-of-file test, and each row is read as
                    // totalColumns longs.
                    while (tableImgFileReader.available() > 0) {
                        this.rowProcessed++;
                        long[] rawWord = new long[totalColumns];
                        for (int i = 0; i < totalColumns; i++) {
                            rawWord[i] = tableImgFileReader.readLong();
                        }

                        for (int i = 0; i < numKeysInAChunk; i++) {
                            ArrayList<Integer> arrayIntIds = columnSetMapToRecordIds.get(columnSetArrayInAChunk[i]);
                            // Folds the key's field values in the set's column order, starting
                            // from 1; a one-column set hashes as hashTwoLong(1, value).
                            long hashLong = 1;
                            for (Integer idAfterMap : arrayIntIds) {
                                hashLong = TermRecord.hashTwoLong(hashLong, rawWord[idAfterMap]);
                            }
                            termRecords[i].wordsHash[termRecords[i].wordsLength++] = hashLong;
                        }

                        // Every record gains one hash per row, so when record 0 is full every
                        // record is; all are interned and then reset together.
                        if (termRecords[0].wordsLength == termRecords[0].words.length) {

                            for (int i = 0; i < numKeysInAChunk; i++) {
                                try {
                                    columnIndexes[i].getTermContainer().internWords(termRecords[i]);
                                } catch (DiscoveryOutOfMemoryException dex) {
                                    // Retries once after asking the index manager to reclaim
                                    // unpinned memory; a second failure propagates and ends the
                                    // task through the outer catch.
                                    indexManager.reclaimUnpinnedMemoryActively(3);
                                    try {
                                        columnIndexes[i].getTermContainer().internWords(termRecords[i]);
                                    } catch (DiscoveryOutOfMemoryException dex2) {
                                        // TODO give up.
                                        // TODO reduce the total data allowed in memory, so this doesn't happen
                                        // too often
                                        throw dex2;
                                    }
                                }
                            }
                            for (int i = 0; i < numKeysInAChunk; i++) {
                                termRecords[i].begPos = 0;
                                termRecords[i].wordsLength = 0;
                            }
                        }

                        /* 
                         * update the scan rate when an update has been requested
                         */
                        if (needScanUpdate && rowProcessed > lastScanUpdateRow) {
                            // Each sample pairs the time since scanTime with the rows since the
                            // last sample, then both marks move forward.
                            curTime = System.currentTimeMillis();
                            long exeTime = curTime - scanTime;
                            long rowDiff = rowProcessed - lastScanUpdateRow;
                            localRowScanRate.addScanSample(exeTime, rowDiff);
                            globalRowScanRate.addScanSample(exeTime, rowDiff);

                            scanTime = curTime;
                            lastScanUpdateRow = rowProcessed;
                            needScanUpdate = false;
                        }
                        /* 
                         * check for cancel.
                         */

                        if (isCancelled) {
                            // Cancel is checked once per row; returning here skips the chunk's
                            // commit, and the outer finally unpins the chunk's indexes.
                            tableImgFileReader.close();
                            return;
                        }

                        // Counts rows for this chunk's pass only, and that count becomes the entry
                        // count committed to every index.
                        totalRows++;
                    }
                    } finally {
                        tableImgFileReader.close();
                    }
                }

                // Flushes the partly filled records left over after the last file.
                if (termRecords[0].wordsLength > 0) {
                    for (int i = 0; i < numKeysInAChunk; i++) {
                        try {
                            columnIndexes[i].getTermContainer().internWords(termRecords[i]);
                        } catch (DiscoveryOutOfMemoryException dex) {
                            indexManager.reclaimUnpinnedMemoryActively(5);
                            try {
                                columnIndexes[i].getTermContainer().internWords(termRecords[i]);
                            } catch (DiscoveryOutOfMemoryException dex2) {
                                // TODO give up.
                                // TODO reduce the total data allowed in memory, so this doesn't happen too often
                                throw dex2;
                            }
                        }
                    }
                }

                for (int i = 0; i < numKeysInAChunk; i++) {
                    if (termRecords[0].wordsLength > 0) {
                        // markForCommit runs only when hashes remain in the records, but commit
                        // and incrNumEntries run for every index even when no rows were read.
                        termRecords[i].markForCommit();
                    }

                    columnIndexes[i].incrNumEntries(totalRows, totalRows);
                    columnIndexes[i].commit(termRecords[i]);

                }

                for (int i = 0; i < numKeysInAChunk; i++) {
                    termRecords[i].begPos = 0;
                    termRecords[i].wordsLength = 0;
                }

                if(doUnpin) {
                    if (columnIndexes != null) {
                        indexManager.unpinColumnIndexes(this.taskId, columnIndexes);
                    }
                }
                // Cleared after the unpin so the outer finally does not unpin the same indexes a
                // second time.
                pinnedIndexes = null;
                termRecords = null;
                columnSetArrayInAChunk = null;
            } // for each chunks

            columnSetMapToRecordIds = null;
            columnSetArray = null;
        } catch (Throwable t) {
            // Any failure, including running out of memory while interning, is passed to
            // DiscoveryRuntimeException.rethrow.
            DiscoveryRuntimeException.rethrow(t);
        } finally {
            repoConn.close(true);
            if (pinnedIndexes != null) {
                indexManager.unpinColumnIndexes(this.taskId, pinnedIndexes);
            }
            // Set even after a failure or a cancel, so timeRemainingMillis reports 0.
            this.isFinished = true;
        }
    }

    @Override
    public void cancel() {
        if (!isCancelled) {
            isCancelled = true;
        }
    }

    @Override
    public void complete(TaskStatus status) {
    }

    @Override
    public void scanUpdate() {
        needScanUpdate = true;
    }

    @Override
    public long timeRemainingMillis() {
        if (isFinished) {
            return 0;
        }

        long millis = 0;
        if (rowProcessed == 0) {
            // Before the first row the shared rate is used because this task has no samples yet;
            // either way the total is numRowsInATable times (totalChunks + 1).
            millis += globalRowScanRate.calcRemainingTime(0, numRowsInATable * (totalChunks + 1));
        } else {
            millis += localRowScanRate.calcRemainingTime(rowProcessed, numRowsInATable * (totalChunks + 1));
        }
        return millis;
    }

    @Override
    public long rowsProcessed() {
        return rowProcessed;
    }

}
