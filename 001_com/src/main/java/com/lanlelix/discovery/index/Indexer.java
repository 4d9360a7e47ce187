/*
 * Builds or deletes discovery indexes for the resources given to the task, and the lowest bit of
 * flags (value 1) picks the mode. In build mode, scan first counts all tables for progress, loads
 * the data-domain patterns if the config enables them, and then walks each table. For each table
 * it queues one TableIndexer child that carries the row count and push-sampling flags, and it
 * schedules them all at once through a single TaskContext. In delete mode, the ids of tables under
 * the resources are collected once, and the index manager deletes each table's indexes.
 * scanUpdate, cancel and timeRemainingMillis can be called while run is working and share the
 * progress counters and rate objects with it.
 */
package com.lanlelix.discovery.index;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.common.CSUtility;
import com.telrator.common.config.NewConfig;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.task.TaskStatus;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SystemQuery;
import com.telrator.server.repository.Table;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.task.AbstractTask;
import com.telrator.server.task.TaskContext;
import com.telrator.server.task.TaskManager;
import com.lanlelix.discovery.DiscoveryManager;
import com.lanlelix.discovery.DiscoveryTableIterator;
import com.lanlelix.discovery.ex.DiscoveryRuntimeException;
import com.lanlelix.discovery.ex.DiscoveryRuntimeWarning;
import com.lanlelix.discovery.logging.DiscoveryLogger;
import com.lanlelix.discovery.util.ScanRate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The master indexer will travese a resource and spawn a TableIndexer for each table within.
 *
 */
public class Indexer extends AbstractTask {

    /** The logger for this component. */
    private static DiscoveryLogger logger = DiscoveryLogger.getLogger(Indexer.class);

    /**
     * Shared by every Indexer instance, so a new scan can estimate its remaining time from earlier
     * scans before it has taken any samples of its own.
     */
    private static ScanRate globalCardinalityScanRate = new ScanRate();

    static final int MIN_ROW_CHUNK_SIZE = 10000;



    /**
     * Volatile because cancel() writes it while the scan and delete loops poll it between tables.
     */
    private volatile boolean isCancelled;
    /**
     * Set in run's finally block, after which timeRemainingMillis reports 0.
     */
    private boolean isFinished;
    /**
     * Set by scanUpdate(); the next cardinalityScanUpdate or delete-loop pass takes one rate
     * sample and clears it.
     */
    private boolean needScanUpdate;
    /**
     * Only created in build mode; deleteScanRate is only created in delete mode, so the other one
     * stays null.
     */
    private ScanRate localCardinalityScanRate;

    /**
     * currentTable counts tables that received a child task; lastTable is its value at the last
     * rate sample; tableCount is the total from countTables, which includes views and skipped
     * adapters.
     */
    private int currentTable;
    private int lastTable;
    private int tableCount;

    /**
     * Running sum of fetched row counts, published per scanId so later tasks such as
     * MultiColumnIndexer can estimate their work.
     */
    private long totalCardinality;
    private long cardinalityScanTime;

    /**
     * Built lazily by fetchDeletionList and set back to null when run finishes.
     */
    private ArrayList<Integer> tablesToDelete;
    private ScanRate deleteScanRate;
    private long currentDeleteIndex;

    private boolean indexOnViews = false;



    public Indexer(String name, List<Integer> resourceIds, List<Integer> fromResourceIds, List<Integer> toResourceIds,
            Object objUsedInTask, int scanId, int chunkNumber, long chunkSize, int flags) {

        super(name, resourceIds, fromResourceIds, toResourceIds, objUsedInTask, scanId, chunkNumber, chunkSize, flags);

        // bit 1 selects index deletion instead of index creation
        if ((flags & 1) == 0)
            localCardinalityScanRate = new ScanRate();
        else
            deleteScanRate = new ScanRate();

    }

    /**
     * Views are only indexed in build mode and only when TableIndexer.indexOnViewsFlag is set in
     * the incoming flags.
     */
    @Override
    public void run() {

        try {
            if ((this.flags & 1) == 0) {
                if((this.flags & TableIndexer.indexOnViewsFlag) != 0)
                    indexOnViews = true;
                scan();
            } else {
                deleteIndexes();
            }
        } finally {
            // isFinished is set even when scan or delete throws, so the remaining-time estimate
            // drops to 0.
            isFinished = true;
            tablesToDelete = null;
        }

    }

    /**
     * Scans a tree of schemas and tables and indexes each table.
     *
     */
    private void scan() {

        // Child tasks collect in this context and only run after scheduleAndCommit, so a cancelled
        // scan schedules none of them.
        TaskContext taskContext = TaskManager.getDiscoveryInstance().createTaskContext();
        RepositoryManager reposMgr = RepositoryManager.Provider.getInstance();
        RepositoryConnection repoConn = reposMgr.getReadOnlyConnection();

        try {
            // First pass over the resources only counts tables, which gives the denominator for
            // the remaining-time estimate.
            tableCount = 0;
            for (Integer id : resourceIds) {
                Resource resource = repoConn.getResource(id);
                if (resource != null)
                    tableCount += countTables(resource);
            }

            totalCardinality = 0;
            // Start of the first rate sample, taken before any table work begins.
            cardinalityScanTime = System.currentTimeMillis();

            // fetch all the data domains (if enabled) - this is used in the tableIndexer
            DiscoveryDataObjectList dataDomains = null;
            boolean enableDataDomains = NewConfig.getBoolean("/discovery/index/enableDataObjectDetection");
            if (enableDataDomains) {
                dataDomains = new DiscoveryDataObjectList(repoConn.getAllDiscoveryDataObjects());
                // setup compiles each domain's regex, and it must run before any TableIndexer
                // calls getCanonicalDataForm; the same list is shared by every child.
                dataDomains.setup();
            }

            for (Integer id : resourceIds) {
                Resource resource = repoConn.getResource(id);

                if (resource == null) {
                    logger.info("Resource " + id + " no longer exists.");
                    continue;
                }

                // A new cache per resource, so a data source is looked up once per resource and
                // not across resources.
                HashMap<Integer, DataSource> dataSourceMap = new HashMap<Integer, DataSource>();
                addTableScanTasks(resource, taskContext, repoConn, dataSourceMap, dataDomains);

                if (isCancelled)
                    break;
            }
            // Forces a last sample, so the tables done since the previous sample are counted in
            // the rates.
            needScanUpdate = true;
            cardinalityScanUpdate();

            if (isCancelled) {
                return;
            }

            taskContext.scheduleAndCommit();

        } finally {
            // Releases the read-only connection on every exit path, including cancel and
            // exceptions.
            repoConn.close(true);
        }

    }

    /**
     * Counts the number of tables in the subtree rooted at the given metadata.
     *
     * @param metadata
     * @return the number of tables in the subtree rooted at the given metadata
     */
    private int countTables(Metadata metadata) {
        // Uses the same iterator as addTableScanTasks, so the count includes tables that are later
        // skipped.
        int count = 0;

        DiscoveryTableIterator i = new DiscoveryTableIterator(metadata);
        while(i.hasNext()) {
            ++count;
            i.next();
        }

        return count;
    }

    /**
     * Walks the tables under rootMetadata and adds one TableIndexer per table to taskContext.
     * Returns early on cancel and after the first table whose setup fails; views are skipped when
     * views are not indexed.
     */
    private void addTableScanTasks(Metadata rootMetadata, TaskContext taskContext, RepositoryConnection repoConn,
            HashMap<Integer, DataSource> dataSourceMap, DiscoveryDataObjectList dataDomains) {

        DiscoveryTableIterator i = new DiscoveryTableIterator(rootMetadata);

        while(i.hasNext()) {
            Metadata metadata = i.next();
            // Checked before each table, so a cancel stops the walk without adding more children.
            if (isCancelled) {
                return;
            }

            // Takes a rate sample only if scanUpdate asked for one and at least one table has
            // finished since the last sample.
            cardinalityScanUpdate();

            IndexManager indexManager = DiscoveryManager.Provider.getInstance().getIndexManager();

            Table table = (Table)metadata;
            // Table type 1 is handled as a view here and in the cardinality check below; skipped
            // tables do not advance currentTable.
            if(!indexOnViews && table.getTableType() == 1) {
                continue;
            }

            List<Integer> tableResourceId = Arrays.asList(new Integer[] {table.getId()});

            long cardinality = 0;
            boolean canDoPushSampling = false;
            boolean oracleDoPushSampling = false;
            boolean db2DoPushSampling = false;

            try {
                // cache data sources by id
                DataSource ds = dataSourceMap.get(table.getDatasourceId());
                if (ds == null) {
                    DataSourceManager dsm = DataSourceManager.Provider.getInstance();
                    ds = dsm.getDataSource(table.getDatasourceId(), repoConn);
                    dataSourceMap.put(table.getDatasourceId(), ds);
                }

                // Disable indexing Essbase and SAP BW nodes
                if ("Essbase".equals(ds.getAdapterName())
                		|| "SAP BW".equals(ds.getAdapterName())) {
                    logger.debug("Discovery Indexing is not supported for " + table.getPath());
                    continue;
                }

                // Don't do Cardinality scan if Views or DS is Salesforce or Essbase.
                if (table.getTableType() == 1 || ds.getAdapterName().equals("Salesforce.com")
                        || ds.getAdapterName().equals("Essbase")) {
                    // -1 marks a row count that was never fetched; the display-name choice below
                    // depends on it.
                    cardinality = -1;
                } else {
                    // May throw, either as a privilege warning or a query failure, and the catch
                    // below turns that into an error-carrying child task.
                    cardinality = fetchCardinality(table, repoConn);
                    totalCardinality += cardinality;
                    indexManager.putTotalCardinalityForScanId(scanId,totalCardinality);
                }

                // Push sampling for the adapters that support it.
                if (ds.getAdapterName().startsWith("Oracle") || ds.getAdapterName().startsWith("DB2") ||
                        ds.getAdapterName().startsWith("Microsoft SQL") || ds.getAdapterName().startsWith("MySQL") ||
                        ds.getAdapterName().startsWith("Netezza")) {
                    // Every supported adapter gets pushSamplingFlag; only Oracle and DB2 also get
                    // their own adapter flag.
                    canDoPushSampling = true;
                    if (ds.getAdapterName().startsWith("Oracle"))
                        oracleDoPushSampling = true;
                    else if (ds.getAdapterName().startsWith("DB2")) {
                        db2DoPushSampling = true;
                    }
                }
            } catch(Throwable t) {
                // On any failure the table still gets a TableIndexer with the error attached, so
                // the failure shows up as a task result; the method then returns, and the rest of
                // this root's tables get no tasks, while scan moves on to the next resource.
                ++currentTable;
                String displayName = "Scan " + table.getPath();
                TableIndexer tableIndexer = new TableIndexer(displayName, tableResourceId, null, null, null, scanId, -1, cardinality,
                        flags);
                tableIndexer.setDataDomains(dataDomains);
                tableIndexer.setError(t);
                taskContext.addChildTaskIfAbsent(this, tableIndexer);
                return;
            }

            String displayName;
            // A count of -1 gives "Index <path> , numColumns:N"; 0 gives "Empty table <path>";
            // 1500 gives "Index <path> from 1 to 1500 , numColumns:N", with the numbers formatted
            // by CSUtility.
            if(cardinality == -1) {
                displayName = "Index " + table.getPath() + " , numColumns:" + CSUtility.getLocalizedIntegralNumber(TableIndexer.columnsToIndex(table).length);
            } else if(cardinality == 0) {
                displayName = "Empty table " + table.getPath();
            } else {
                displayName = "Index " + table.getPath() + " from 1 to " + CSUtility.getLocalizedIntegralNumber(cardinality) +
                        " , numColumns:" + CSUtility.getLocalizedIntegralNumber(TableIndexer.columnsToIndex(table).length);
            }


            boolean doPartitionedScan = false;

            if(doPartitionedScan) {

                taskContext.addChildTaskIfAbsent(this, new PartitionedIndexer(displayName, tableResourceId,
                        null, null, null, scanId, 0, cardinality, flags));
            } else {
                // The child's flags are rebuilt from scratch: for example an Oracle source gives
                // pushSamplingFlag | oraclePushSamplingFlag, and an unsupported adapter gives 0.
                flags = canDoPushSampling ? TableIndexer.pushSamplingFlag : 0;
                if(oracleDoPushSampling)
                    flags |= TableIndexer.oraclePushSamplingFlag;
                else if(db2DoPushSampling) {
                    flags |= TableIndexer.db2PushSamplingFlag;
                }

                TableIndexer tableIndexer = new TableIndexer(displayName, tableResourceId, null, null, null, scanId, -1, cardinality,
                        flags);
                tableIndexer.setDataDomains(dataDomains);
                taskContext.addChildTaskIfAbsent(this, tableIndexer);

            }

            // Only counted once a task has been added, which keeps currentTable in step with the
            // queued children.
            ++currentTable;
        }
    }

    /**
     * Example: with lastTable 4, currentTable 10 and 3000 ms since the last sample, 3000 ms over 6
     * tables is added to both the local and the global rates, and the baseline then moves to 10
     * and the current time.
     */
    private void cardinalityScanUpdate() {
        if (needScanUpdate) {
            if (currentTable > lastTable) {
                needScanUpdate = false;

                long curTime = System.currentTimeMillis();
                long sample = curTime - cardinalityScanTime;

                localCardinalityScanRate.addScanSample(sample, currentTable - lastTable);
                globalCardinalityScanRate.addScanSample(sample, currentTable - lastTable);

                lastTable = currentTable;
                cardinalityScanTime = curTime;

            }
        }
    }

    private void deleteIndexes() {
        // The list may already exist if timeRemainingMillis built it first; after a cancel it can
        // still be null, which the check below guards.
        fetchDeletionList();

        if (isCancelled)
            return;

        IndexManager indexManager = DiscoveryManager.Provider.getInstance().getIndexManager();

        long scanTime = System.currentTimeMillis();
        long lastScanDeleteIndex = 0;
        for (int id : tablesToDelete) {
            indexManager.deleteIndexesForTable(id);
            if (isCancelled)
                return;
            // Counted only after a deletion has finished, so the count matches the tables actually
            // done.
            ++currentDeleteIndex;

            // Same sampling scheme as cardinalityScanUpdate, but it counts deleted tables and
            // ignores whether any were deleted since the last sample.
            if (needScanUpdate) {
                needScanUpdate = false;

                long curTime = System.currentTimeMillis();
                long sample = curTime - scanTime;

                deleteScanRate.addScanSample(sample, currentDeleteIndex - lastScanDeleteIndex);

                lastScanDeleteIndex = currentDeleteIndex;
                scanTime = curTime;
            }
        }
    }

    /**
     * Synchronized, and it builds the list at most once, because both the run thread and
     * timeRemainingMillis callers can reach it.
     */
    private synchronized void fetchDeletionList() {
        if (isCancelled) {
            return;
        }
        if (tablesToDelete != null) {
            return;
        }

        tablesToDelete = new ArrayList<Integer>();
        RepositoryManager reposMgr = RepositoryManager.Provider.getInstance();
        RepositoryConnection repoConn = reposMgr.getReadOnlyConnection();

        try {

            for (Integer id : resourceIds) {
                Resource resource = repoConn.getResource(id);
                if (resource == null) {
                    logger.info("Resource " + id + " no longer exists.");
                    continue;
                }
                addTablesToDelete(resource, tablesToDelete);
            }
        } finally {
            repoConn.close(true);
        }
    }

    /**
     * Recurses down the metadata tree and adds ids of nodes of type 2, walking both getChildren()
     * and the type-2 children of every other node.
     */
    private void addTablesToDelete(Metadata metadata, ArrayList<Integer> tablesToDelete) {
        if (isCancelled) {
            return;
        }

        // type 2 is a table
        if (metadata.getType() == 2) {
            Table table = (Table) metadata;
            tablesToDelete.add(table.getId());
        } else {
            List<Metadata> children = metadata.getChildren();

            for (Metadata child : children) {
                addTablesToDelete(child, tablesToDelete);
            }

            List<Metadata> tables = metadata.getChildren((short) 2);

            for (Metadata table : tables) {
                addTablesToDelete(table, tablesToDelete);
            }
        }
    }

    @Override
    public void cancel() {
        isCancelled = true;
    }

    /**
     * The index manager cache is only cleared once no discovery task is still active, so running
     * tasks keep their cached data.
     */
    @Override
    public void complete(TaskStatus status) {
        if (!TaskManager.getDiscoveryInstance().hasActiveTasks()) {
            DiscoveryManager.Provider.getInstance().getIndexManager().clearCache();
        }
    }

    @Override
    public void scanUpdate() {
        needScanUpdate = true;
    }

    @Override
    public long rowsProcessed() {
        return 0;
    }

    @Override
    public long timeRemainingMillis() {
        if (isFinished) {
            return 0;
        }

        long millis = 0;

        // In build mode the local rate is used once it has samples, and otherwise the global rate
        // from earlier scans.
        if ((this.flags & 1) == 0) {
                if (localCardinalityScanRate.getSampleSize() > 0) {
                millis += localCardinalityScanRate.calcRemainingTime(currentTable, tableCount);
            } else {
                millis += globalCardinalityScanRate.calcRemainingTime(currentTable, tableCount);
            }
        } else {
            // May walk the repository from the caller's thread if the deletion list is not built
            // yet.
            fetchDeletionList();
            // Local copy because run's finally block can null the field at the same time.
            ArrayList<Integer> tmpTablesToDelete = tablesToDelete;
            if (tmpTablesToDelete != null)
                millis += deleteScanRate.calcRemainingTime(currentDeleteIndex, tmpTablesToDelete.size());
        }
        return millis;
    }

    /**
     * Gets the number of rows in table using select count(*), run as the user in context.
     *
     * @param table
     * @param repoConn
     *
     * @return number of rows in table using select count(*).
     */
    private static long fetchCardinality(Table table, RepositoryConnection repoConn) {
        // The count query runs as the user in context, and its outcome is reported through
        // countQuery.close or countQuery.error.
        IdentityService idService = IdentityService.Provider.getInstance();
        SystemQuery countQuery = new SystemQuery(idService.getUserIdInContext());
        long cardinality = 0;
        boolean hasPrivileges = false;
        try {
            // check to see if the user can read the table
            AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
            if(azm.hasEffectiveResourcePrivilege(repoConn, table, 8)) {
                hasPrivileges = true;
                Path tablePath = table.getPath();
                // The table path is rendered with toSqlString to build the count(*) query.
                TableCursor cursor = countQuery.executeQuery("select count(*) from " + tablePath.toSqlString());
                Value[] record = cursor.createValueArray();
                cursor.next(record);
                cardinality = record[0].getLong();
                countQuery.close();
            }
        } catch (Throwable t) {
            countQuery.error(t);
            // Any failure, including a failed privilege check call, is marked as an error on the
            // query and rethrown as a DiscoveryRuntimeException.
            throw DiscoveryRuntimeException.rethrow(new DiscoveryRuntimeException(t.getMessage(), t));
        }
        // A missing privilege is a warning and not an error, and the caller's catch handles it
        // like any other failure.
        if(!hasPrivileges) {
            countQuery.error(null);
            throw new DiscoveryRuntimeWarning("Insufficient privileges to execute a select query on " + table.getPath());
        }
        return cardinality;
    }

}
