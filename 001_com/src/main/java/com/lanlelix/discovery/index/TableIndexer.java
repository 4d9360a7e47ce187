package com.lanlelix.discovery.index;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.config.NewConfig;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.task.TaskStatus;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.repository.Catalog;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Schema;
import com.telrator.server.repository.SystemQuery;
import com.telrator.server.repository.Table;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.task.AbstractTask;
import com.lanlelix.discovery.DiscoveryManager;
import com.lanlelix.discovery.ex.DiscoveryOutOfMemoryException;
import com.lanlelix.discovery.ex.DiscoveryRuntimeException;
import com.lanlelix.discovery.logging.DiscoveryLogger;
import com.lanlelix.discovery.util.ScanRate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Indexes a table to the discovery repository.
 */
public class TableIndexer extends AbstractTask {

    private static DiscoveryLogger logger = DiscoveryLogger.getLogger(TableIndexer.class);

    // global scan rates shared by all table indexers
    static ScanRate globalExecScanRate = new ScanRate();
    static ScanRate globalRowScanRate = new ScanRate();

    // the scan rate for this task
    private ScanRate localRowScanRate;

    // plugins for all of the data objects that need to be scanned
    private DataScannerPlugin[] plugins;

    // indicates that a scan update needs to be reported on the next row
    private boolean needScanUpdate;

    // current row (used for estimating how long the scan will take)
    private long currentRow;

    // indicates that the query has finished executing
    private boolean isQueryFinished;

    // when finished is true the query is done (successful, failed or cancelled) and the row is not actively being indexed
    private boolean isFinished;

    // when cancelled is true, the query should be terminated
    private volatile boolean isCancelled;

    // error starting query
    private Throwable error;

    // the number of columns being indexed
    private int columnsToIndexCount;

    // the query to be executed on the data source
    private SystemQuery query;
    private DiscoveryDataObjectList dataDomains = null;

    // The estimated chunk size
    private long estimatedChunkSize;

    // Should we do sampling on the data sources that support it
    private boolean useSampling = NewConfig.getBoolean("/discovery/index/samplingIsEnabled");
    // Amount of sampling to do on the data sources that support it
    private long sampleSize = (NewConfig.getInteger("/discovery/index/samplingSize"));

    // This is the the flags which we will or against to mark the flag for this on (if it is on).
    public static int pushSamplingFlag = 0x02;
    // This is the flag for pushing the Oracle SAMPLE clause.
    public static int oraclePushSamplingFlag = 0x04;
    // This is the flag for pushing the DB2 TABLESAMPLE clause.
    public static int db2PushSamplingFlag = 0x08;

    // This is the flag for indexing on views.
    public static int indexOnViewsFlag = 0x400;

    // Is push sampling enabled in the task flags
    private boolean doPushSampling = false;

    // Are we going to generate the sql to use the database sampling built or (for Oracle the SAMPLE and DB2 the TABLESAMPLE keywords)
    private boolean doNativeSAMPLEfunctionPushSampling = false;

    public TableIndexer(String name, List<Integer> resourceIds,
                        List<Integer> fromResourceIds, List<Integer> toResourceIds,
                        Object objUsedInTask, int scanId, int chunkNumber, long chunkSize, int flags) {

        super(name, resourceIds, fromResourceIds, toResourceIds, objUsedInTask, scanId, chunkNumber, chunkSize, flags);
        // Each task keeps its own row rate in addition to the static rates shared by all indexers.
        localRowScanRate = new ScanRate();
        needScanUpdate = false;
        columnsToIndexCount = -1;

        // Push sampling comes only from the task flags; the sampling switch and size come from
        // configuration.
        doPushSampling = (flags & pushSamplingFlag) > 0;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public void setDataDomains(DiscoveryDataObjectList discoveryDataDomains) {
        this.dataDomains = discoveryDataDomains;
    }

    public void setEstimatedChunkSize(long estimatedChunkSize) {
        this.estimatedChunkSize = estimatedChunkSize;
    }

    @Override
    public void run() {
        // if there was an error starting the query then re-throw the execption
        if (error != null) {
            // An error recorded through setError before run stops the task before any plugin is
            // created.
            DiscoveryRuntimeException.rethrow(error);
        }

        // create the plugins for this column
        plugins = new DataScannerPlugin[IndexManager.PLUGIN_CLASSES.length];
        for (int i = 0; i < IndexManager.PLUGIN_CLASSES.length; ++i) {
            try {
                // Each plugin class needs an accessible no-argument constructor; a failure to
                // instantiate aborts the whole task.
                plugins[i] = (DataScannerPlugin) IndexManager.PLUGIN_CLASSES[i].newInstance();

                // Only DataIndexer plugins get the task id and data domains, and they get them
                // before startDataScan.
                if (plugins[i] instanceof DataIndexer) {
                    ((DataIndexer)plugins[i]).setTaskId(this.taskId);
                    ((DataIndexer)plugins[i]).setDataDomains(this.dataDomains);
                }
            }
            catch (InstantiationException ex) {
                throw new CompositeRuntimeException(ex);
            }
            catch (IllegalAccessException ex) {
                throw new CompositeRuntimeException(ex);
            }
        }

        // get the table information for the tables to be scanned
        RepositoryManager repoMgr = RepositoryManager.Provider.getInstance();
        RepositoryConnection repoConn = repoMgr.getReadOnlyConnection();
        try {
            // get the table resource
            Table table = (Table) repoConn.getResource(resourceIds.get(0));
            // Only the first resource id is used as the table to scan.
            if (table == null) {
                // no table found, might have been deleted - nothing to do for this table
                return;
            }

            // create the query
            IdentityService identSvc = IdentityService.Provider.getInstance();
            query = new SystemQuery(identSvc.getUserIdInContext());
            // Stays null unless native SAMPLE or TABLESAMPLE SQL is built; only that path fetches
            // through it.
            DataSourceConnection jdbcConnection = null;
            RecordDataType recordDataType = null;
            //TODO - add support for scanning by start row number

            long rowsToSkip = 0L;

            // select the metadata needed for this column (sql escape the column name by adding quotes)
            StringBuilder sql = new StringBuilder();
            String conjunction = "select ";
            Column[] columns = columnsToIndex(table);
            // Recorded here so timeRemainingMillis does not need to look the table up again.
            columnsToIndexCount = columns.length;
            for (Column c : columns) {
                sql.append(conjunction);
                conjunction = ", ";
                sql.append("\"" + c.getName() + "\"");
            }

            // if there are no columns to scan then finish immediately
            if (sql.length() == 0) {
                return;
            }

            // append the from clause
            sql.append(" from " + table.getPath().toSqlString());

            /** Will add a new section to handle doing just the top 10 * numOfSamples records. * */
            // If we are doing push sampling then we do more of the profile work that is done on the server side
            if (useSampling == true && doPushSampling == true && chunkNumber == -1 && chunkSize == -1) {
                // With an unknown chunk size the query is capped at ten times the sample size,
                // e.g. sampleSize 1000 gives 10000 rows.
                sql.append(" fetch " + (10 * sampleSize) + " rows only");

            } else if (useSampling == true && doPushSampling == true && chunkNumber == -1 && chunkSize > sampleSize) {
                ////////////////////////////////////////////////////////////////////////////////////////////////////
                // Should we generate the always random Oracle and DB2 sampling SQL
                ////////////////////////////////////////////////////////////////////////////////////////////////////
                if ((flags & oraclePushSamplingFlag) > 0 || (flags & db2PushSamplingFlag) > 0) {
                    String nativeTableName = null;

                    try {

                        // get the datasource based on the it in the table
                        // this will tell us if it is Oracle or DB2 which supports the varient of SQL called "SAMPLE".

                        int dId = table.getDatasourceId();
                        TransactionContext tcontext = query.getTransactionContext();

                        DataSourceManager dsMgr = DataSourceManager.Provider.getInstance();
                        DataSource ds = dsMgr.getDataSource(dId, repoConn);

                        jdbcConnection = ds.getDataSourceConnection(tcontext);

                        // ---- BEGIN Code to get the table that has been named the same way it is in the database so we can make our SQL. ----
                        StringBuilder strb = new StringBuilder();
                        Capabilities metaInfo = ds.getMetaInfo(tcontext);//only call this once
                        Schema sch = null;
                        Catalog cat = null;
                        // -102 is the schema subtype, -101 the catalog subtype
                        if (metaInfo.getBoolean("jdbcds.schemas_in_tables")
                                && table.getParent().getSubType() == -102) {
                            // The cast is made only after the parent's subtype check, and the
                            // catalog is added only inside the schema case.
                            sch = (Schema) table.getParent();
                            if (metaInfo.getBoolean("jdbcds.catalogs_in_tables")
                                    && sch.getParent().getSubType() == -101) {
                                cat = (Catalog) sch.getParent();
                                strb.append("\"" + cat.getName() + "\"" + ".");
                            }
                            strb.append("\"" + sch.getName() + "\"" + ".");
                        }
                        strb.append("\"" + table.getName() + "\"");

                        nativeTableName = strb.toString();
                        // ---- END Code to get the table that has been named the same way it is in the database so we can make our SQL. ----
                    } catch (DataSourceException dse) {
                        throw new DiscoveryRuntimeException(dse);
                    }

                    // The select is rebuilt against the native table name because it is sent
                    // directly over the data source connection, not through the system query.
                    sql = new StringBuilder();
                    conjunction = "SELECT ";
                    for (Column c : columns) {
                        sql.append(conjunction);
                        conjunction = ", ";
                        sql.append("\"" + c.getName() + "\"");
                    }
                    sql.append(" FROM ");
                    // Use the real table name here
                    sql.append(nativeTableName);
                    // Only reached when chunkSize > sampleSize, so the value stays below 100.
                    // Example: sampleSize 1000 and chunkSize 200000 give 0.5.
                    double samplePercentage = (100.0 * sampleSize / chunkSize);
                    if ((flags & oraclePushSamplingFlag) > 0) {
                        sql.append(" SAMPLE ( " + samplePercentage + " ) ");
                    } else if ((flags & db2PushSamplingFlag) > 0) {
                        sql.append(" TABLESAMPLE SYSTEM ( " + samplePercentage + " ) ");
                    }

                    // A direct fetch needs the row type supplied; its elements are set in the same
                    // order as the select list.
                    recordDataType = DataTypeFactory.createTableDataType(nativeTableName);
                    recordDataType.setNumElements(columns.length);

                    for (int ndx = 0; ndx < columns.length; ndx++) {
                        recordDataType.setElementId(ndx, columns[ndx].getId());
                        recordDataType.setElementName(ndx, columns[ndx].getName());
                        recordDataType.setElementType(ndx, columns[ndx].getDataType());
                    }

                    doNativeSAMPLEfunctionPushSampling = true;
                    ///////////////////////////////////////////////////////////////////////
                    // End of native sampling SQL have not set the query to execute.
                    ///////////////////////////////////////////////////////////////////////
                } else {
                    ////////////////////////////////////////////////////////////////////////////////////////////////////
                    // We are going to generate the always random SQL that will work for any database that supports
                    // the RANDOM SQL function.
                    ////////////////////////////////////////////////////////////////////////////////////////////////////

                    // ---- BEGIN Code that generates the random SQL string for data set reduction via sampling. ----
                    sql = new StringBuilder();
                    // The outer select lists only the indexed columns, so RANDOMFLOAT from the
                    // inner select is dropped and each record has one value per column.
                    conjunction = "SELECT { OPTION DISABLE_SELECTION_REWRITER } ";
                    for (Column c : columns) {
                        sql.append(conjunction);
                        conjunction = ", ";
                        sql.append("\"" + c.getName() + "\"");
                    }
                    String begsql = new String(sql.toString());

                    sql = new StringBuilder();
                    conjunction = " SELECT ";
                    for (Column c : columns) {
                        sql.append(conjunction);
                        conjunction = ", ";
                        sql.append("\"" + c.getName() + "\"");
                    }
                    sql.append(" , RANDOM() AS RANDOMFLOAT ");
                    // The inner select uses the repository path because this SQL runs through the
                    // system query, unlike the native-name SQL sent straight to the data source.
                    sql.append(" FROM " + table.getPath().toSqlString());

                    StringBuilder realsql = new StringBuilder();
                    realsql.append(begsql.toString());
                    realsql.append(" FROM ( ");
                    realsql.append(sql.toString());
                    realsql.append(" ) TMPTTT WHERE RANDOMFLOAT < ");

                    // Example: sampleSize 1000 and chunkSize 200000 give 0.005, which RANDOMFLOAT
                    // is compared against; this branch also requires chunkSize > sampleSize.
                    double ratio = ((double) sampleSize / (double) chunkSize);
                    realsql.append(ratio);

                    sql = new StringBuilder();
                    sql.append(realsql.toString());
                    // ----- END Code that generates the random SQL string for data set reduction via sampling. ----
                }
            }

            ArrayList<String> primaryKeyCanBeOrderedByList = TableIndexer.getPrimaryKeyCanBeOrderedBy(table);

            // chunking needs an orderable primary key
            if (primaryKeyCanBeOrderedByList.size() == 0 && chunkNumber != -1) {
                // Chunking needs an orderable primary key; an unchunked scan (chunkNumber -1) goes
                // ahead without one.
                throw new IllegalStateException(taskName+" : chunking table with no primary key");
            } else {
                // A cancel that arrives before this point makes run return without starting the
                // plugins; later cancels are checked once per row.
                if (isCancelled) {
                    return;
                }

                double sampleRatio = -1;
                int sampleMode     = 0;
                // Plugins sample here only when nothing is pushed, or when push sampling has an
                // unknown chunk size (pushed as a fetch limit only). The pushed
                // SAMPLE/TABLESAMPLE/RANDOM branches leave sampleRatio at -1 and sampleMode at 0.
                if (useSampling == true && (doPushSampling == false || (doPushSampling == true && chunkSize == -1)) ) {
                    // figure out which mode we are using (1 = system, 0 = ORA_HASH partition)
                    if (chunkNumber == -1) {
                        // Example: sampleSize 1000 and chunkSize 50000 give 0.02. A chunkSize of
                        // -1 or 0 is below sampleSize and gives 1.0; -1 also selects mode 1, while
                        // a chunkSize from 1 up to sampleSize resets the ratio to -1.
                        sampleRatio = (chunkSize < sampleSize ? 1.0 : ((double) sampleSize / (double) chunkSize));
                        if (chunkSize == -1) {
                            sampleMode = 1;
                        } else if (chunkSize > 0 && chunkSize < sampleSize) {
                            sampleRatio = -1;
                        }
                    } else {
                        // we are hashing by the partition size selection
                        sampleRatio = (double) sampleSize / IndexManager.parseTotalCardinalityFromTaskNameInChunkedTableIndexer(taskName);
                    }
                }

                // start the data scan by initializing each plugin
                MemoryToken token = new MemoryToken();
                for (int i = 0; i < plugins.length; ++i) {
                    try {
                        // The chunked flag is derived from chunkNumber; rowsToSkip is always 0
                        // here.
                        plugins[i].startDataScan(table, chunkNumber, rowsToSkip, chunkNumber!=-1, sampleMode, sampleRatio);
                    }
                    catch (DiscoveryOutOfMemoryException ex) {
                        DiscoveryManager dm = DiscoveryManager.Provider.getInstance();
                        IndexManager im = dm.getIndexManager();
                        im.reclaimMemory(ex.getBytesNeeded(), token);
                        // The decrement makes the loop retry the same plugin after memory is
                        // reclaimed; the loop only moves on once startDataScan returns normally.
                        i--;
                    }
                }

                // this value is updated with the current row value (used to estimate how long the column scan will take)
                currentRow = 0;
                long lastScanUpdateRow = 0;

                long scanTime = System.currentTimeMillis();
                // execute the query
                Throwable failEx = null;
                DataScannerPlugin.State state;
                TableCursor cursor = null;
                try {
                    // fetch the query (only fetch the columns that are to have indexing)
                    if (doNativeSAMPLEfunctionPushSampling) {
                        // Oracle SAMPLE keyword support test
                        if ((flags & oraclePushSamplingFlag) > 0) {
                            // always tack on the rownum <= stopping value
                            String sqlText = String.format("select * from (%s) where rownum <= %d", sql.toString(), sampleSize);
                            cursor = jdbcConnection.fetch(sqlText, recordDataType);
                        } else {// DB2 or VANILLA
                            cursor = jdbcConnection.fetch(sql.toString(), recordDataType);
                        }
                    } else {// run through the system query
                        cursor = query.executeQuery(sql.toString());
                    }

                    // fetch the first row
                    Value[] record = cursor.createValueArray();
                    boolean hasNext = cursor.next(record);

                    // read the first row to determine how long the query takes to execute
                    long curTime = System.currentTimeMillis();
                    // Execution time is measured up to the first row, so the global execution rate
                    // covers query start-up and not row reading.
                    long execTime = curTime - scanTime;
                    globalExecScanRate.addScanSample(execTime, 1);
                    scanTime = curTime;
                    // Any update requested before the first row is dropped so the row rate samples
                    // start after query execution.
                    needScanUpdate = false;

                    // if there is at least one row to be scanned then read all of the rows so the initial query can be released
                    if (hasNext) {
                        // For use with the token to work
                        token = new MemoryToken();

                        do {
                            // pass the row to all of the plugins
                            try {
                                for (DataScannerPlugin plugin : plugins) {
                                    plugin.scanRow(record, currentRow);
                                }
                            }
                            // out of memory exception, reclaim memory and run again
                            catch (DiscoveryOutOfMemoryException ex) {
                                DiscoveryManager dm = DiscoveryManager.Provider.getInstance();
                                IndexManager im = dm.getIndexManager();
                                im.reclaimMemory(ex.getBytesNeeded(), token);
                                // The continue jumps to the while test with hasNext still true and
                                // record unchanged, so after reclaiming memory the same row goes
                                // to every plugin again, starting from the first, and currentRow
                                // is not advanced.
                                continue;
                            }

                            // update the current row
                            ++currentRow;

                            // perform the scan update if needed
                            if (needScanUpdate && currentRow > lastScanUpdateRow) {
                                needScanUpdate = false;

                                // update the performance related information
                                curTime = System.currentTimeMillis();
                                long sample = curTime - scanTime;
                                localRowScanRate.addScanSample(sample, currentRow - lastScanUpdateRow);
                                globalRowScanRate.addScanSample(sample, currentRow - lastScanUpdateRow);
                                lastScanUpdateRow = currentRow;
                                scanTime = curTime;
                            }

                            // if the column is cancelled stop processing - break out of the loop
                            if (isCancelled) {
                                hasNext = false;
                            } else {
                                // fetch the next row
                                hasNext = cursor.next(record);
                            }
                        }
                        while (hasNext);
                    }

                    // we have no rows to be scanned or we finished all the rows without being quick - close the connection
                    if(doNativeSAMPLEfunctionPushSampling){
                        // Only the direct-fetch cursor is closed here; the system query path is
                        // released by query.close().
                        cursor.close();
                    }
                    query.close();

                    // indicate the scan was successful (or in the case of being cancelled)
                    state = isCancelled ? DataScannerPlugin.State.CANCELLED : DataScannerPlugin.State.SUCCESS;

                    // perform a final scan update for the rows that were skipped
                    if (currentRow > lastScanUpdateRow) {
                        curTime = System.currentTimeMillis();
                        long sample = curTime - scanTime;
                        localRowScanRate.addScanSample(sample, currentRow - lastScanUpdateRow);
                        // The final partial sample always updates this task's rate but feeds the
                        // shared global rate only when more than 100 ms elapsed.
                        if (sample > 100L) {
                            globalRowScanRate.addScanSample(sample, currentRow - lastScanUpdateRow);
                        }
                    }
                }
                catch (Throwable t) {
                    // indicate that the task failed
                    if (doNativeSAMPLEfunctionPushSampling && cursor != null) {
                        try {
                            cursor.close();
                        } catch (Throwable closeEx) {
                            // keep the original failure
                        }
                    }
                    query.error(t);
                    state = DataScannerPlugin.State.FAILED;
                    t.printStackTrace();      // this is the actual exception, can't continue on after printing it because it would be overwritten
                    failEx = t;
                }
                finally {
                    // The query is cleared here so cancel() no longer calls a closed query and
                    // timeRemainingMillis stops counting query time.
                    isQueryFinished = true;
                    query = null;
                }

                // end the data scan to all of the plugins
                token = new MemoryToken();
                for (int i = 0; i < plugins.length; ++i) {
                    try {
                        // if it is sampling and chunkNumber is -1 then we are dealing with sampling.
                        if (useSampling && doPushSampling && chunkNumber == -1) {
                            // With push sampling on an unchunked table the plugins receive
                            // chunkSize, not the rows read, because only a sample of the rows was
                            // fetched.
                            plugins[i].endDataScan(state, chunkSize);
                        }
                        // this is just a regular index so since we reached the end of the table
                        // we always have the amount of rows we loaded as our current row value.
                        else {
                            plugins[i].endDataScan(state, currentRow);
                        }
                    }
                    catch (DiscoveryOutOfMemoryException ex) {
                        DiscoveryManager dm = DiscoveryManager.Provider.getInstance();
                        IndexManager im = dm.getIndexManager();
                        im.reclaimMemory(ex.getBytesNeeded(), token);
                        // As in startDataScan, the decrement retries endDataScan on the same
                        // plugin after memory is reclaimed; other throwables do not retry and only
                        // the first one is kept.
                        i--;
                    }
                    catch (Throwable t) {
                        if (failEx == null) {
                            t.printStackTrace();
                            failEx = t;
                        }
                    }
                }

                // if there was an exception rethrow it
                if (failEx != null) {
                    // The first failure from the scan or from endDataScan is rethrown only after
                    // every plugin's endDataScan has run.
                    DiscoveryRuntimeException.rethrow(new DiscoveryRuntimeException(failEx.getMessage(), failEx));
                }
            }
        }
        finally {
            // indicate that the query has finished executing (successful, failed or cancelled)
            isQueryFinished = true;
            isFinished = true;

            // free up the objects that are no longer needed
            repoConn.close(true);
            plugins = null;
            query = null;
            localRowScanRate = null;
        }
    }

    @Override
    public void cancel() {
        // cancel the query only the first time
        if (!isCancelled) {
            // indicate that the task has been cancelled
            isCancelled = true;

            // if the query has not finished executing then cancel the query
            SystemQuery q = query;
            // query and plugins are read once into locals because run() may set them to null on
            // another thread between the check and the call.
            if (q != null) {
                q.cancel();
            }
        }

        // if the plugins have not finished executing then cancel the plugins
        DataScannerPlugin[] tmpPlugins = plugins;
        if (tmpPlugins != null) {
            for (DataScannerPlugin plugin : tmpPlugins) {
                if (plugin != null) {
                    plugin.cancel();
                }
            }
        }
    }

    @Override
    public void complete(TaskStatus status) {

    }

    /**
     * Schedules a scan update for the next scanned row.
     * Scan updates update the table indexer scan rate information.
     */
    @Override
    public void scanUpdate() {
        // Only sets a flag; the sample itself is taken on the next row scanned in run().
        needScanUpdate = true;
    }

    /**
     * Returns the number of rows which have been processed by this task.
     *
     * @return The number of rows which have been processed.
     */
    @Override
    public long rowsProcessed() {
        return currentRow;
    }

    /**
     * Returns the estimated time remaining in milliseconds.
     *
     * @return The estimated time remaining in milliseconds.
     */
    @Override
    public long timeRemainingMillis() {
        // if the task is finished there is nothing left to do
        if (isFinished) {
            return 0L;
        }

        // if the number of columns to index is not known then get the table and see how many columns will be indexed
        if (columnsToIndexCount == -1) {
            RepositoryManager mgr = RepositoryManager.Provider.getInstance();
            RepositoryConnection conn = mgr.getReadOnlyConnection();
            try {
                Table table = (Table) conn.getResource(resourceIds.get(0));
                if (table == null) {
                    // A table that no longer exists counts as zero columns, matching run()
                    // returning without work.
                    columnsToIndexCount = 0;
                }
                else {
                    Column[] columns = columnsToIndex(table);
                    columnsToIndexCount = columns.length;
                }
            }
            finally {
                conn.close(true);
            }
        }

        long millis = 0L;

        // estimate the amount of time needed to execute the query
        if (currentRow == 0) {
            // Query execution time is only counted until the first row has been scanned.
            millis += globalExecScanRate.calcRemainingTime(0, 1);
        }

        // estimate the amount of time needed to run the query
        if (!isQueryFinished) {
            // An unknown size (-1) assumes the scan is halfway done: 5000 rows read gives a size
            // of 10000, i.e. 5000 rows left. With no rows read the size is 0 and nothing is added.
            long size = estimatedChunkSize > 0 ? estimatedChunkSize : chunkSize;
            if (size == -1) {
                size = currentRow * 2;
            }

            if (currentRow < size) {
                ScanRate tmpLocalRowScanRate = localRowScanRate;
                // This task's own rate is preferred once it has samples; until then the rate
                // shared by all indexers is used.
                if (tmpLocalRowScanRate != null && tmpLocalRowScanRate.getSampleSize() > 0) {
                    millis += tmpLocalRowScanRate.calcRemainingTime(currentRow, size);
                }
                else {
                    millis += globalRowScanRate.calcRemainingTime(currentRow, size);
                }
            }
        }

        // plus the estimate time for all of the plugins to finish execution
        DataScannerPlugin[] tmpPlugins = plugins;
        if (tmpPlugins != null) {
            for (DataScannerPlugin plugin : tmpPlugins) {
                if (plugin != null) {
                    long commitMillis = plugin.timeRemainingMillis(0, columnsToIndexCount);
                    // A plugin returning -1 has no estimate and adds nothing.
                    if (commitMillis != -1) {
                        millis += commitMillis;
                    }
                }
            }
        }

        return millis;
    }

    /**
     * Returns a list of all the columns in the table that can be indexed.
     * Note that not all columns are indexed.
     *
     * @param table The table.
     *
     * @return A list of all the columns in the table that can be indexed.
     */
    public static Column[] columnsToIndex(Table table) {
        ArrayList<Column> list = new ArrayList<Column>();
        int numColumns = table.getNumColumns();
        for (int i = 0; i < numColumns; ++i) {
            Column column = table.getColumn(i);
            if (canBeIndexed(column)) {
                list.add(column);
            }
        }

        return list.toArray(new Column[list.size()]);
    }

    /**
     * Returns the names of the orderable primary key columns of the table.
     * We can use this to determine
     * the table can be chunked or not.
     * @param table The table.
     * @return the orderable primary key column names, empty if there are none
     */
    public static ArrayList<String> getPrimaryKeyCanBeOrderedBy(Table table) {
        Iterator<String> indexNames = table.getIndexNames();

        ArrayList<String> colIndexNamesList = new ArrayList<>();
        // find out if there is a primary key
        while(indexNames.hasNext()) {
            Index index = table.getIndex(indexNames.next());
            if(index.getIndexType() == 5/*int value for primary key*/) {// is primary key
                // Only the first column of each primary key index is checked and added, so a
                // composite key contributes just its first column.
                Column indexedColumn = table.getColumn(index.getColumnName(0));
                // primary key column is indexed in metadata
                if(indexedColumn != null) {
                    final DataType colDataType = indexedColumn.getDataType();
                    // is of orderable type
                    if(DataTypeComparator.isOrderable(colDataType)) {
                        colIndexNamesList.add(index.getColumnName(0));
                    }
                }
            }
        }
        return colIndexNamesList;
    }

    /**
     * Checks if the metadata is a table that can be indexed.
     */
    public static boolean isTableToIndex(Metadata metadata) {
        return (metadata.getType() == 2) &&
                (metadata.getSubType() != -121) &&
                (metadata.getSubType() != -125);
    }

    /**
     * Checks if the column can be indexed.
     *
     * @param column The column to check.
     *
     * @return {@code true} if the column can be indexed, otherwise {@code false}.
     */
    private static boolean canBeIndexed(Column column) {
        if (column == null) {
            return false;
        }

        DataType dataType = column.getDataType();
        if (dataType == null) {
            return false;
        }

        int baseType = dataType.getBaseType();
        // Columns whose base type is one of these four codes are never selected or indexed.
        if (baseType == 258 ||
            baseType == 260 ||
            baseType == 269 ||
            baseType == 270)
        {
            return false;
        }

        return true;
    }
}
