/*
 * Plans and builds workflows that load a cache table by reading the source SQL, optionally split
 * into key-range partitions, and writing rows into the target table. buildCacheLoadingWorkflow
 * asks buildPartitionReaderFactory for the read side, obtains an insert executor factory from the
 * target connection, and then hands both to buildDataLoadingWorkflow, which assembles either one
 * combined read/write stage or a reader stage feeding a writer stage. Parallelism is decided in
 * buildReaderTableCursorAdapters from configuration, data source capabilities, processor count,
 * activity level and key column statistics. Any failed precondition falls back to a single
 * unpartitioned statement. ReaderTableCursorAdapter runs one statement in its own transaction and
 * must be init'ed before it is read and destroyed afterwards.
 */
package com.telrator.server.cache.parallel;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.format.FormatPrimitives;
import com.telrator.common.logging.Logger;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.stats.StatisticsUtil;
import com.telrator.common.workflow.StageSpecification;
import com.telrator.common.workflow.TaskExecutorFactory;
import com.telrator.common.workflow.Workflow;
import com.telrator.common.workflow.WorkflowBuilder;
import com.telrator.common.workflow.templates.CompositeTaskExecutorFactory;
import com.telrator.common.workflow.templates.ParallelTaskExecutorFactory;
import com.telrator.common.workflow.templates.TableCursorAdapter;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.cursor.MeterListener;
import com.telrator.data.cursor.TypeMapMeterCursor;
import com.telrator.server.cache.CacheException;
import com.telrator.server.cache.CacheKeyCursor;
import com.telrator.server.cache.CacheSql;
import com.telrator.server.cache.executor.PartitionReader;
import com.telrator.server.qe.QESqlRequest;
import com.telrator.server.qe.stats.AttributeData;
import com.telrator.server.qe.stats.CardinalityCache;
import com.telrator.server.qe.stats.CardinalityCacheKey;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.primitives.MetadataPrimitives;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.services.CompositeServer;
import com.telrator.server.session.Session;

import java.util.Arrays;

public class ParallelCacheLoader {

    // ------------------------------------------------------------------------
    // Variables
    // ------------------------------------------------------------------------
    private static Logger logger = Logger.getLogger(ParallelCacheLoader.class);

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public static Workflow buildCacheLoadingWorkflow(
            int cacheKey,
            MeterListener meterListener,
            int cid,
            Table targetTable,
            int[] columnIds,
            DataSourceConnection targetDataSourceConnection,
            Session session,
            QESqlRequest readRequest,
            Table sourceTable,
            boolean allowSinglePartition,
            boolean isInOtpsMode)
    {
        // A null result means the reader collapsed to one partition while single partitions were
        // not allowed; the caller gets null instead of a workflow. Passing null for the thread
        // count lets the parallelism be computed rather than forced.
        PartitionReader.Factory partitionReaderFactory = buildPartitionReaderFactory(cacheKey, meterListener, cid, targetTable, session, readRequest, sourceTable, allowSinglePartition, null, isInOtpsMode);
        if (partitionReaderFactory == null) {
            return null;
        }

        // Create a writer task executor factory
        TaskExecutorFactory<Value[],Boolean> writerFactory = null;
        // Any exception from the target connection is only logged, so a failure here also surfaces
        // to the caller as a null workflow, not as a thrown error.
        try {
            writerFactory = targetDataSourceConnection.getTableInsertTaskExecutorFactory(targetTable, columnIds, targetTable.getTableDataType());
        } catch (Exception e) {
            logger.warn("Workflow build failed.", e);
        }

        // Covers both a caught exception and a connection that returned no insert factory.
        if (writerFactory == null) {
            return null;
        }

        // Build the data loading workflow
        return buildDataLoadingWorkflow(targetTable, cacheKey, sourceTable, writerFactory, partitionReaderFactory);
    }

    /**
     * Thread count comes only from the reader factory, and the writer stage reuses it, so readers
     * and writers always run with equal parallelism. When cachedResource is null, stage names fall
     * back to generic data-load labels without a cache key.
     */
    public static <RFOT> Workflow buildDataLoadingWorkflow(
            Table targetTable,
            Integer cacheKey,
            Resource cachedResource,
            TaskExecutorFactory<RFOT, Boolean> writerFactory,
            ParallelTaskExecutorFactory<Void, RFOT> readerFactory)
    {
        int numberOfThreads = readerFactory.getParallelismLevel();
        // The prefix is cosmetic and only affects stage names, e.g. four reader threads yield
        // "Parallel CacheReaderStage - ...".
        String stagePrefix = numberOfThreads > 1 ? "Parallel " : "";

        // Reduced stages - Couple writers with readers
        if (ConfigValue.get("/server/config/debug/cache/coupleWritersWithReaders").getBoolean()) {
            // In coupled mode each thread runs reader and writer back to back inside one composite
            // task, so the workflow has a single stage and no hand-off between stages.
            CompositeTaskExecutorFactory factory =
                    new CompositeTaskExecutorFactory(readerFactory, writerFactory);
            StageSpecification<Void, Boolean> readWriteStage =
                    new StageSpecification<Void, Boolean>(
                            cachedResource != null ?
                                    stagePrefix + "CacheReadWriteStage - " + cachedResource.getPath() + "[" + cacheKey + "]" :
                                    stagePrefix + "DataLoadReadWriteStage",
                            IdentityService.Provider.getInstance().getUserIdInContext(),
                            numberOfThreads,
                            0,
                            factory);
            return WorkflowBuilder.build(readWriteStage);
        }

        // Reader Stage Specification
        StageSpecification<Void, RFOT> readStageSpecification =
                new StageSpecification<Void, RFOT>(
                        cachedResource != null ?
                                stagePrefix + "CacheReaderStage - " + cachedResource.getPath() + "[" + cacheKey + "]" :
                                stagePrefix + "DataLoadReaderStage",
                        IdentityService.Provider.getInstance().getUserIdInContext(),
                        numberOfThreads,
                        2 * numberOfThreads,
                        readerFactory);

        // Writer Stage Specification
        StageSpecification<RFOT,Boolean> writeStageSpecification =
                new StageSpecification<RFOT,Boolean>(
                        cachedResource != null ?
                                stagePrefix + "CacheWriterStage - " + targetTable.getPath() + "[" + cacheKey + "]" :
                                stagePrefix + "DataLoadWriterStage - " + targetTable.getPath(),
                        readStageSpecification.user,
                        readStageSpecification.numberOfThreads,
                        0,
                        writerFactory);

        // Return compiled workflow
        return WorkflowBuilder.build(readStageSpecification, writeStageSpecification);
    }

    /**
     * The cast below holds because both paths of buildReaderTableCursorAdapters create
     * ReaderTableCursorAdapter arrays. Only the statement strings reach the returned factory. The
     * adapters built here are used to choose and hold the partition SQL, and are never init'ed.
     */
    public static PartitionReader.Factory buildPartitionReaderFactory(
            int cacheKey,
            MeterListener meterListener, int cid,
            Table targetTable,
            Session session,
            SqlRequest readRequest,
            Table sourceTable,
            boolean allowSinglePartition,
            Integer requestedNumberOfThreads,
            boolean isInOtpsMode)
    {
        // Determine the parallelism level
        ReaderTableCursorAdapter[] readerTableCursorAdapters = (ReaderTableCursorAdapter[]) buildReaderTableCursorAdapters(cacheKey, meterListener, cid, targetTable, session, readRequest, sourceTable, requestedNumberOfThreads, isInOtpsMode);

        // An array of length one arises whenever any parallelism precondition failed or the thread
        // count was 1, so callers that disallow single partitions get null and must load by other
        // means.
        if (!allowSinglePartition && readerTableCursorAdapters.length == 1) {
            // Allow single partition override is false
            // Single partition detected
            // Parallel reader is not used
            return null;
        }
        String[] partitionedStatements = collectPartitionedStatements(readerTableCursorAdapters);

        // Create a reader task executor factory
        PartitionReader.Factory readStageFactory = new PartitionReader.Factory(
                cacheKey,
                meterListener,
                cid,
                targetTable.getTableDataType(),
                readRequest,
                session,
                isInOtpsMode,
                partitionedStatements);
        return readStageFactory;
    }

    /**
     * The decision runs as a chain. The global switch comes first, then the cache data source's
     * capability flag, then a debug override, and finally an automatic estimate. The first rule
     * that applies wins.
     */
    private static int determineNumberOfThreads(Table targetTable, TransactionContext transactionContext) {
        // Check whether parallel loading is enabled
        if (!ConfigValue.get("/server/config/cache/loading/enableParallelLoading").getBoolean()) {
            return 1;
        }

        // Obtain Cache/Materialized Views data source
        Resource cacheDataSourceResource = MetadataPrimitives.getParentDataSource(targetTable);

        // Obtain the data source meta data
        DataSource cacheDataSource = null;
        Capabilities capabilities = null;
        try {
            // Capabilities are read from the data source that owns the target table, not from the
            // source; a metadata failure is rethrown wrapped in CacheException rather than falling
            // back to one thread.
            cacheDataSource = DataSourceManager.Provider.getInstance().getDataSource(cacheDataSourceResource.getId(), transactionContext.getRepositoryConnection());
            capabilities = cacheDataSource.getMetaInfo(transactionContext);
        } catch (DataSourceException e) {
            throw new CacheException(e);
        }

        // Check whether parallel loading is supported by the underlying data source
        if (capabilities.getBoolean("jdbcds.no_support_parallel_inserts")) {
            return 1;
        }

        // Obtain configuration override from /server/config/debug/cache/parallelLoadingLevel
        //
        // 0         - determine the parallelism level automatically
        // otherwise - use the configured value
        int configuredValue = ConfigValue.get("/server/config/debug/cache/parallelLoadingLevel").getInteger();
        // Any non-zero configured value is returned as-is, bypassing the processor and activity
        // heuristic.
        if (configuredValue != 0) {
            return configuredValue;
        }

        // Determine the parallelism level from the number of processors and the current activity level.
        int result = 1;
        int numberOfProcessors = CompositeServer.RuntimeMonitor.getNumberOfProcessors();
        double activityLevel = CompositeServer.RuntimeMonitor.getActivityLevel();
        // The quotient halves from processors/2, and the first one whose threshold 10/quotient is
        // not below the activity level gives twice its value. Example: 8 processors and activity
        // 3.0 gives quotient 4 (limit 2.5, fails), then 2 (limit 5.0, passes), so 4 threads. With
        // activity above 10, or one processor, the loop finds nothing and the result stays 1.
        for (int quotient = numberOfProcessors / 2; quotient != 0; quotient /= 2) {
            if (activityLevel <= 10.0d / quotient) {
                result = quotient * 2;
                break;
            }
        }
        if (logger.isDebug()) {
            logger.debug("numberOfProcessors = " + numberOfProcessors + ", activityLevel = " + activityLevel + " => numberOfThreads = " + result);
        }
        return result;
    }

    /**
     * The singleton adapter is built up front and returned from every fallback branch. It holds
     * the unmodified source SQL and no parent request.
     */
    public static TableCursorAdapter<Integer>[] buildReaderTableCursorAdapters(
            int cacheKey,
            MeterListener meterListener,
            int cid,
            Table targetTable,
            Session session,
            SqlRequest readRequest,
            Table sourceTable,
            Integer requestedNumberOfThreads,
            boolean isInOtpsMode)
    {
        // Build single threaded data source
        TableCursorAdapter<Integer>[] singletonTableCursorAdapter =
                buildSingletonReaderTableCursorAdapter(
                        cacheKey, meterListener, cid,
                        targetTable.getTableDataType(), session, readRequest,
                        sourceTable, isInOtpsMode);

        // Determine the parallelism level
        int numberOfThreads = requestedNumberOfThreads != null ?
                requestedNumberOfThreads :
                determineNumberOfThreads(targetTable, readRequest.getTransactionContext());
        if (numberOfThreads == 1) {
            if (logger.isDebug()) {
                logger.debug("Using a single thread to load the cache for " + sourceTable.getPath());
            }
            return singletonTableCursorAdapter;
        }

        // Declared key columns are tried first; only if the table has none is a copy of the read
        // request executed to let the query engine infer them.
        Integer[] keyColumnIndices = MetadataPrimitives.getKeyColumnIndices(sourceTable, true);
        if(keyColumnIndices == null) {
            // Infer the key columns by executing a copy of the read request
            QESqlRequest copyRequest = null;
            try {
                // The copy runs in the read request's own transaction context with no parent. A
                // RuntimeException closes it as failed and is swallowed, leaving keyColumnIndices
                // null so the code falls back to one thread. Otherwise the finally block closes it
                // as successful.
                copyRequest = (QESqlRequest) RequestManager.Provider.getInstance().createSqlRequest(null, readRequest.getTransactionContext(), readRequest.getSourceCode(), true);
                copyRequest.execute();
                keyColumnIndices = copyRequest.getInferredKeyColumnIndices(true);
            } catch(RuntimeException ex) {
                if (copyRequest != null) {
                    copyRequest.close(Request.REQUEST_STATUS_FAILED);
                }
            } finally {
                if (copyRequest != null && !copyRequest.isClosed()) {
                    copyRequest.close(Request.REQUEST_STATUS_SUCCESS);
                }
            }
        }

        if (keyColumnIndices == null) {
            if (logger.isDebug()) {
                logger.debug("No key column found for " + sourceTable.getPath());
                logger.debug("Using a single thread to load the cache for " + sourceTable.getPath());
            }
            return singletonTableCursorAdapter;
        }

        // Only numeric or string key columns qualify, since the partition points are compared
        // against these values. A column whose statistics carry a distribution wins immediately.
        // Without one, the first column with both min and max is kept while the scan continues
        // looking for a distribution.
        Column keyColumn = null, statsKeyColumn = null;
        AttributeData keyColumnStats = null;
        for (int i = 0; i < keyColumnIndices.length; i++) {
            Column currKeyColumn = sourceTable.getColumn(keyColumnIndices[i]);
            DataType keyDataType = currKeyColumn.getDataType();
            if (StatisticsUtil.isNumeric(keyDataType) || StatisticsUtil.isString(keyDataType)) {
                keyColumn = currKeyColumn;
                AttributeData currKeyColumnStats = (AttributeData) CardinalityCache.getInstance(null).get(new CardinalityCacheKey(currKeyColumn.getId()));
                if (currKeyColumnStats != null) {
                    if (currKeyColumnStats.getDistribution() != null) {
                        keyColumnStats = currKeyColumnStats;
                        statsKeyColumn = keyColumn;
                        break;
                    } else if (keyColumnStats == null && currKeyColumnStats.getMin() != null && currKeyColumnStats.getMax() != null) {
                        keyColumnStats = currKeyColumnStats;
                        statsKeyColumn = keyColumn;
                    }
                }
            }
        }

        // Without this, keyColumn would be the last qualifying column scanned, which may not be
        // the one whose statistics were chosen.
        if (statsKeyColumn != null) {
            keyColumn = statsKeyColumn;
        }

        if (keyColumn == null) {
            if (logger.isDebug()) {
                logger.debug("No key column of numeric or string type found in resource " + sourceTable.getPath());
                logger.debug("Using a single thread to load the cache for " + sourceTable.getPath());
            }
            return singletonTableCursorAdapter;
        }

        // A key column with no usable statistics cannot be split into ranges, so one thread is
        // used even though a key was found.
        if (keyColumnStats == null) {
            if (logger.isDebug()) {
                logger.debug("No statistics found for numeric or string key columns of resource " + sourceTable.getPath());
                logger.debug("Using a single thread to load the cache for " + sourceTable.getPath());
            }
            return singletonTableCursorAdapter;
        }

        if (logger.isDebug()) {
            logger.debug("Stats for key column " + keyColumn.getName() + " of " + sourceTable.getPath() + ": " + keyColumnStats);
        }
        // Points are requested for the computed thread count, but the statistics may return fewer
        // or more of them; null means no split was possible.
        Object[] partitionPoints = keyColumnStats.getPartitionPoints(numberOfThreads, keyColumn.getName());
        if (partitionPoints == null) {
            if (logger.isDebug()) {
                logger.debug("No partitions could be determined for key column " + keyColumn.getName() + " of " + sourceTable.getPath());
                logger.debug("Using a single thread to load the cache for " + sourceTable.getPath());
            }
            return singletonTableCursorAdapter;
        }
        // The thread count is reset from the actual boundaries, since n points cut the key range
        // into n+1 partitions. For example, three points give four statements and four adapters.
        numberOfThreads = partitionPoints.length + 1;
        // One SQL statement is produced per partition from the original source, using the key
        // column and boundaries. The array is indexed by adapter position below.
        String[] partitionedStatements = CacheSql.CacheDataSql.SourceSql.PartitionBuilder.buildPartitions(readRequest.getSourceCode(), keyColumn, partitionPoints, numberOfThreads);
        if (logger.isDebug()) {
            logger.debug("Loading the cache for " + sourceTable.getPath() + " using the following " + partitionedStatements.length + " partitions: " +
                    FormatPrimitives.LS + FormatPrimitives.printDelimited(Arrays.asList(partitionedStatements), FormatPrimitives.LS));
        }
        ReaderTableCursorAdapter[] result = new ReaderTableCursorAdapter[numberOfThreads];
        for (int i = 0; i < numberOfThreads; i++) {
            // Partition adapters keep the read request as their parent request, unlike the
            // singleton, which passes null.
            result[i] = new ReaderTableCursorAdapter(
                    partitionedStatements[i],
                    cacheKey,
                    meterListener,
                    targetTable.getTableDataType(),
                    cid,
                    readRequest,
                    session,
                    isInOtpsMode);
        }

        return result;
    }

    private static TableCursorAdapter<Integer>[] buildSingletonReaderTableCursorAdapter(
            int cacheKey,
            MeterListener meterListener,
            int cid,
            RecordDataType targetDataType,
            Session session,
            SqlRequest readRequest,
            Table sourceTable,
            boolean isInOtpsMode)
    {
        // The singleton reads the whole source with its original SQL.
        ReaderTableCursorAdapter[] result = new ReaderTableCursorAdapter[1];
        result[0] = new ReaderTableCursorAdapter(
                readRequest.getSourceCode(),
                cacheKey,
                meterListener,
                targetDataType,
                cid,
                null,
                session,
                isInOtpsMode);
        return result;
    }

    /**
     * Order is preserved, so statement i of the result belongs to adapter i.
     */
    private static String[] collectPartitionedStatements(ReaderTableCursorAdapter[] readerTableCursorFactories) {
        int count = readerTableCursorFactories.length;
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = readerTableCursorFactories[i].readStatement;
        }
        return result;
    }

    // ========================================================================
    // Cursor adapter
    // ========================================================================
    private static class ReaderTableCursorAdapter implements
            TableCursorAdapter<Integer>
    {
        /**
         * The statement this adapter runs; it is also used in log messages and as its string form.
         */
        private final String readStatement;
        private final int cacheKey;
        private final MeterListener meterListener;
        private final RecordDataType targetDataType;
        private final int cid;
        /**
         * Parent passed when the SQL request is created; null for the single-statement fallback.
         */
        private final Request parentRequest;
        private final Session session;
        private final boolean isInOtpsMode;

        /**
         * Set by init and read by destroy and isDestroyed; null before init or if request creation
         * failed.
         */
        private SqlRequest request;
        /**
         * Holds the outermost cursor of the wrapping chain after init, so every read method
         * delegates through cache-key and type mapping.
         */
        private TableCursor resultCursor;

        private ReaderTableCursorAdapter(
                String readStatement,
                int cacheKey,
                MeterListener meterListener,
                RecordDataType targetDataType,
                int cid,
                Request parentRequest,
                Session session,
                boolean isInOtpsMode)
        {
            this.readStatement = readStatement;
            this.cacheKey = cacheKey;
            this.meterListener = meterListener;
            this.targetDataType = targetDataType;
            this.cid = cid;
            this.parentRequest = parentRequest;
            this.session = session;
            this.isInOtpsMode = isInOtpsMode;
        }

        @Override
        public void init() throws Exception {
            // Each partition gets its own explicit-commit transaction on a read-only repository
            // connection, so partitions read independently of each other and of the caller's
            // transaction.
            final TransactionContext transactionContext = TransactionManager.createTransaction(
                    session,
                    TransactionContext.TXN_MODE_EXPLICIT_COMMIT,
                    0,
                    RepositoryManager.Provider.getInstance().getReadOnlyConnection(cid));
            try {
                this.request = RequestManager.Provider.getInstance()
                        .createSqlRequest(
                                parentRequest, transactionContext, readStatement, false, true);
            } catch (Exception e) {
                // If the request cannot be created, destroy would see a null request and never
                // reach this transaction, so it is rolled back here before rethrowing. A rollback
                // failure is only logged so the original exception still propagates.
                try {
                    transactionContext.rollback();
                } catch (Throwable t) {
                    logger.warn("Failed to rollback transaction for partition: " + readStatement, t);
                }
                throw e;
            }
            request.execute();
            this.resultCursor = request.getResultCursor();
            // Outside OTPS mode each row is wrapped with the cache key. The type and meter wrapper
            // is applied last, so it sees those rows, maps them to the target record type and
            // reports to the meter listener.
            if (!isInOtpsMode) {
                this.resultCursor = new CacheKeyCursor(cacheKey, resultCursor, null);
            }
            this.resultCursor = new TypeMapMeterCursor(targetDataType, resultCursor, meterListener);
        }

        @Override
        public RecordDataType getDataType() {
            return resultCursor.getDataType();
        }

        @Override
        public Value[] createValueArray() {
            return resultCursor.createValueArray();
        }

        @Override
        public boolean next(Value[] record) {
            return resultCursor.next(record);
        }

        /**
         * Cursor, request and transaction are released in that order. Each step catches and logs
         * its own failure so a broken cursor does not leave the request open or the transaction
         * active.
         */
        @Override
        public void destroy(Integer status) {
            if (resultCursor != null) {
                try {
                    resultCursor.close();
                } catch (Throwable t) {
                    logger.warn("Failed to close result cursor for partition: " + readStatement, t);
                }
            }
            if (request != null) {
                try {
                    request.close(status);
                } catch (Throwable t) {
                    logger.warn("Failed to close request for partition: " + readStatement, t);
                }
            }

            // The transaction is reached through the request, so it is only rolled back when init
            // got far enough to create one. Rolling back ends it, since the adapter only reads.
            TransactionContext transactionContext = request != null ? request.getTransactionContext() : null;
            if (transactionContext != null) {
                try {
                    transactionContext.rollback();
                } catch (Throwable t) {
                    logger.warn("Failed to rollback transaction for partition: " + readStatement, t);
                }
            }
        }

        @Override
        public boolean isDestroyed() {
            // Before init there is nothing to release, so the adapter reports itself as not
            // destroyed.
            if (request == null) {
                return false;
            }
            return request.getResultCursor().isClosed();
        }

        @Override
        public String toString() {
            return readStatement;
        }

    }

}
