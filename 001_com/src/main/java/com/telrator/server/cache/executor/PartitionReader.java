/*
 * Reads a partitioned query in parallel, one partition statement per worker, and turns each
 * worker's result into a stream of typed rows. The factory creates an executor for each statement
 * in order and reports the statement count as its parallelism level. On its first call an executor
 * opens its own transaction and SQL request; each call then returns the next row, or null once the
 * partition is exhausted. A closed result cursor is treated as cancellation. destroy closes the
 * cursor, closes the request with a status code and rolls the transaction back.
 */
package com.telrator.server.cache.executor;

import com.telrator.common.logging.Logger;
import com.telrator.common.workflow.Cancellable;
import com.telrator.common.workflow.Recycler;
import com.telrator.common.workflow.TaskExecutor;
import com.telrator.common.workflow.templates.CancellableTaskExecutor;
import com.telrator.common.workflow.templates.ParallelTaskExecutorFactory;
import com.telrator.common.workflow.templates.ValueArrayRecycler;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.cursor.MeterListener;
import com.telrator.data.cursor.TypeMapMeterCursor;
import com.telrator.server.cache.CacheKeyCursor;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.session.Session;

import java.util.concurrent.atomic.AtomicInteger;

public class PartitionReader {

    private static final Logger logger = Logger.getLogger(PartitionReader.class);

    private PartitionReader() {
    }

    public static class Factory implements ParallelTaskExecutorFactory<Void, Value[]> {

        /**
         * Index of the next statement to assign; atomic so that executors created concurrently
         * each get a different statement.
         */
        private final AtomicInteger partitionIndex = new AtomicInteger(0);
        /**
         * One configuration object is shared by every executor this factory creates.
         */
        private final Executor.Configuration configuration;
        private final String[] partitionedStatements;

        public Factory(int cacheKey,
                       MeterListener meterListener,
                       int cid,
                       RecordDataType targetDataType,
                       Request parentRequest,
                       Session session,
                       boolean isInOtpsMode,
                       String... partitionedStatements) {
            this.configuration =
                    new Executor.Configuration(cacheKey, meterListener, targetDataType, cid,
                                               parentRequest, session, isInOtpsMode);
            this.partitionedStatements  = partitionedStatements;
        }

        /**
         * Like getParallelismLevel(), this assumes one call per statement; a call beyond
         * partitionedStatements.length runs past the array.
         */
        public TaskExecutor<Void, Value[]> createTaskExecutor() throws Exception {
            return new Executor(configuration,
                                partitionedStatements[partitionIndex.getAndIncrement()]);
        }

        /**
         * Input is Void, so there is nothing to recycle.
         */
        public Recycler<Void> getInputRecycler() {
            return null;
        }

        public Recycler<Value[]> getOutputRecycler() {
            // Output arrays are recycled as arrays shaped by targetDataType, the same type the
            // cursor maps each row to.
            return (Recycler) new ValueArrayRecycler(configuration.targetDataType);
        }

        @Override
        public int getParallelismLevel() {
            return partitionedStatements.length;
        }
    }

    private static class Executor extends CancellableTaskExecutor<Void, Value[]> {

        private final Configuration configuration;
        private final String partitionedStatement;

        /**
         * These three are set lazily by createPartitionCursor and stay null if it was never
         * reached or failed early, which is why destroy checks each one before releasing it.
         */
        private TransactionContext transactionContext;
        private SqlRequest request;
        private TableCursor partitionCursor;
        /**
         * Reused for every row: doExecute returns this same array on each call, so a consumer must
         * take what it needs before the next call.
         */
        private Value[] row;

        private Executor(Configuration configuration, String partitionedStatement) {
            this.configuration = configuration;
            this.partitionedStatement = partitionedStatement;
        }

        @Override
        protected Value[] doExecute(Void inputWork) throws Exception {

            // The cursor is opened lazily on the first call, so the transaction and request exist
            // only once the executor actually runs.
            if (partitionCursor == null) {
                partitionCursor = createPartitionCursor();
                row = partitionCursor.createValueArray();
            }

            try {
                // next fills row in place and returns false once the partition has no more rows.
                if (partitionCursor.next(row)) {
                    return row;
                }
            }
            catch (final Exception e) {
                // there was an error; if the result cursor is closed, this means the
                // request was cancelled
                if (request.getResultCursor().isClosed()) {
                    cancelled = true;
                    throw new Cancellable.CancellationException(
                            "Request was terminated. [" + request.getSourceCode() +"]");
                }
                throw e;
            }

            // Running out of data on a closed cursor is also treated as cancellation, so a
            // terminated request is not mistaken for a partition that simply ended.
            if (request.getResultCursor().isClosed()) {
                cancelled = true;
                throw new Cancellable.CancellationException(
                            "Request was terminated. [" + request.getSourceCode() +"]");
            }
            // Null tells the caller that this partition is exhausted.
            return null;
        }

        private TableCursor createPartitionCursor() throws Exception {

            // Each executor opens its own explicit-commit transaction on a read-only connection
            // for the configured cid.
            transactionContext = TransactionManager.createTransaction(
                    configuration.session,
                    TransactionContext.TXN_MODE_EXPLICIT_COMMIT,
                    0,
                    RepositoryManager.Provider.getInstance()
                            .getReadOnlyConnection(configuration.cid));

            request = RequestManager.Provider.getInstance()
                    .createSqlRequest(
                            configuration.parentRequest,
                            transactionContext,
                            partitionedStatement,
                            false,
                            true);
            request.execute();

            TableCursor resultCursor = request.getResultCursor();
            // The optional CacheKeyCursor wraps the raw result first, so TypeMapMeterCursor sees
            // its output, maps that to targetDataType and reports to the meter listener.
            if (!configuration.isInOtpsMode) {
                // the cache key is added only when not in otps mode
                resultCursor = new CacheKeyCursor(configuration.cacheKey, resultCursor, null);
            }
            resultCursor = new TypeMapMeterCursor(configuration.targetDataType, resultCursor,
                                                  configuration.meterListener);

            return resultCursor;
        }

        /**
         * Each release step has its own try/catch, so a failure to close the cursor still lets the
         * request be closed and the transaction rolled back; failures are only logged.
         */
        public void destroy(boolean success) {
            if (partitionCursor != null) {
                try {
                    partitionCursor.close();
                } catch (final Throwable t) {
                    logger.warn("Failed to close result cursor for partition: " + partitionedStatement, t);
                }
            }
            if (request != null) {
                try {
                    // The close code is 6 on success, 8 if doExecute flagged a cancellation, and 7
                    // otherwise.
                    request.close(success ? 6 :
                                  cancelled ? 8 : 7);
                } catch (final Throwable t) {
                    logger.warn("Failed to close request for partition: " + partitionedStatement, t);
                }
            }
            if (transactionContext != null) {
                try {
                    // The transaction is rolled back in every case, never committed, since it only
                    // served a read on a read-only connection.
                    transactionContext.rollback();
                } catch (final Throwable t) {
                    logger.warn("Failed to rollback transaction for partition: " + partitionedStatement, t);
                }
            }
        }

        /**
         * Immutable bundle of the settings that every executor of one factory needs.
         */
        private static class Configuration {
            private final int cacheKey;
            private final MeterListener meterListener;
            private final RecordDataType targetDataType;
            private final int cid;
            private final Request parentRequest;
            private final Session session;
            private final boolean isInOtpsMode;

            private Configuration(int cacheKey,
                                  MeterListener meterListener,
                                  RecordDataType targetDataType,
                                  int cid,
                                  Request parentRequest,
                                  Session session,
                                  boolean isInOtpsMode) {
                this.cacheKey = cacheKey;
                this.meterListener = meterListener;
                this.targetDataType = targetDataType;
                this.cid = cid;
                this.parentRequest = parentRequest;
                this.session = session;
                this.isInOtpsMode = isInOtpsMode;
            }
        }
    }
}
