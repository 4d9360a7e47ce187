/*
 * Wraps one statement or procedure result and streams its rows to a client in batches. A result is
 * built either from a SQL request, whose result cursor is used only when the request is a select,
 * or from a procedure's table value, whose cursor is resolved lazily. fetchRowData does the
 * encoding: init prepares one shunt per column, then rows are written into a ByteBufferHolder
 * until a row or byte limit is reached, and the part marker is changed to last when the cursor
 * runs dry. processRowData drives this batch by batch over a connection, while close releases the
 * request, statement, transaction reference and buffer once.
 */
package com.telrator.server.dbchannel;

import com.telrator.common.StackTraceUtil;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.format.FormatPrimitives;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.dbchannel.resources.DbChannelMessageKeys;
import com.telrator.server.dbchannel.shunt.Shunt;
import com.telrator.server.dbchannel.shunt.ShuntFactory;
import com.telrator.server.qe.QEPreparedStatement;
import com.telrator.server.qe.QueryResult;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.SqlRequest;

import cs.jdbc.driver.JdbcUtil;
import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.Logger;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class CsResult implements Result, DbChannelMessageKeys {
    private static Logger logger = new ServerLogger(CsResult.class);
    /**
     * Debug setting; when true, init replaces a QueryResult cursor with the scan cursor it
     * returns, if that is not null.
     */
    private static ConfigValue turboCv = ConfigValue.get("/server/config/debug/disableAllConnectionSafetyChecks");
    /**
     * Debug setting; when true, fetchRowData drops encoded rows by rewinding the buffer instead of
     * keeping them for sending.
     */
    private static ConfigValue discardDataCv = ConfigValue.get("/server/config/debug/discardDbchannelData");
    /**
     * Set from outside; closeInternal releases its commit reference with the close status. When
     * null, no transaction reference is released.
     */
    private TransactionContextRef tcontextRef;
    private SqlRequest sqlRequest;
    private ProcedureRequest procedureRequest;
    private QEPreparedStatement qeps;
    private TableCursor tableCursor;
    /**
     * Procedure output; its cursor is fetched lazily into tableCursor by init, getMetaData or
     * cancel.
     */
    private Value tableValue;
    private ColumnMetaData[] metaData;
    /**
     * Set after the first getMetaData call, so even a null result is cached and not rebuilt.
     */
    private boolean fetchedMetaData;
    /**
     * Holds the answer of the last cursor next call, so isComplete is simply its negation.
     */
    private boolean hasMoreRows;
    private long fetchTime;
    /**
     * Buffer kept between processRowData calls until the result completes; freed on completion or
     * close.
     */
    private ByteBufferHolder bbh;
    /**
     * Row buffer filled by each cursor next call; index i matches shunts[i].
     */
    private Value[] values;
    /**
     * Makes close idempotent across threads: only the first caller runs the releases in
     * closeInternal.
     */
    private AtomicBoolean isClosed = new AtomicBoolean();
    /**
     * Non-null once init has run, which makes init a no-op on later calls.
     */
    private Shunt[] shunts;
    private long sendTime = 0l;
    private long batchCount = 0;

    public CsResult(SqlRequest sqlRequest, QEPreparedStatement qeps) {
        this.sqlRequest = sqlRequest;
        this.qeps = qeps;
        // Non-select requests keep hasMoreRows false, so they count as complete and fetchRowData
        // refuses them.
        if (sqlRequest.isSelect()) {
            tableCursor = sqlRequest.getResultCursor();
            hasMoreRows = true;
        }
    }

    public CsResult(Value tableValue, ProcedureRequest request) {
        this.procedureRequest = request;
        // only cursor values (or output cursors of the accepted sub types) are allowed
        if (tableValue.getBaseType() != 4097
                && (tableValue.getBaseType() != 4098
                    || tableValue.getBaseType() == 4098
                        && tableValue.getSubType() != 4225
                        && tableValue.getSubType() != 4229)) {
            throw new IllegalArgumentException(tableValue.toString());
        }
        this.tableValue = tableValue;
        hasMoreRows = true;
    }

    /**
     * Prepares cursor, value array and shunts on the first fetch. The value array is created
     * before the optional scan-cursor swap, so the swapped cursor fills an array built from the
     * original cursor.
     */
    void init() throws IOException {
        if (shunts != null) {
            return;
        }
        if (tableCursor == null) {
            tableCursor = tableValue.getTableCursor();
        }
        if (values == null) {
            values = tableCursor.createValueArray();
        }

        if (turboCv.getBoolean() && tableCursor instanceof QueryResult) {
            TableCursor tc = ((QueryResult) tableCursor).getSqlScanCursor();
            if (tc != null) {
                tableCursor = tc;
            }
        }

        // One shunt per column, chosen from that column's value object, so each column is encoded
        // the same way on every row.
        this.shunts = new Shunt[values.length];
        for (int i = 0; i < shunts.length; i++) {
            shunts[i] = ShuntFactory.fromValue(values[i]);
        }
    }

    @Override
    public SqlRequest getSqlRequest() {
        return sqlRequest;
    }

    public void setTransactionContextRef(TransactionContextRef tcontextRef) {
        this.tcontextRef = tcontextRef;
    }

    /**
     * Builds one ColumnMetaData per element of the cursor's record type, resolving the procedure
     * cursor if needed, and returns null when there is no cursor. Example: a three-column cursor
     * gives three entries built for indexes 0, 1 and 2.
     */
    public ColumnMetaData[] getMetaData() {
        if (fetchedMetaData) {
            return metaData;
        }

        if (tableCursor == null && tableValue == null) {
            metaData = null;
        } else {
            if (tableCursor == null) {
                tableCursor = tableValue.getTableCursor();
            }
            if (tableCursor == null) {
                metaData = null;
            } else {
                RecordDataType dt = tableCursor.getDataType();
                int columnCount = dt.getNumElements();
                metaData = new ColumnMetaData[columnCount];
                for (int c = 0; c < columnCount; c++) {
                    metaData[c] = new ColumnMetaData(dt, c);
                }
            }
        }
        fetchedMetaData = true;
        return metaData;
    }

    /**
     * Return true if result represents result of a DDL; false
     * otherwise.
     */
    public boolean isDdl() {
        return sqlRequest != null && sqlRequest.isDdl();
    }

    /**
     * Return true if result represents a result set.
     */
    public boolean isSelect() {
        return tableValue != null
                || (sqlRequest != null && sqlRequest.isSelect());
    }

    /**
     * Return number of affected rows for insert, update, delete.
     */
    public int getUpdateCount() {
        // -1 means there is no SQL request, as for a procedure result.
        return sqlRequest != null ? sqlRequest.getNumRowsAffected() : -1;
    }

    /**
     * Fetches one batch and writes it to the connection. Synchronized on this, so it cannot
     * overlap another batch or the buffer release in closeInternal.
     */
    public synchronized void processRowData(ServerChannelConnection connection,
        WireEncoder encoder, String sessionId, String requestId,
            int maxRows, int maxBytes, String requestIdOfExec,
            boolean sendMetaData) throws IOException {
        if (isClosed()) {
            throw new DbchannelRuntimeException("1906506"); /*
                                                             * Result is already
                                                             * closed.
                                                             */
        }
        if (connection == null || !connection.isConnected()) {
            throw new IOException(msg("1908512")); /*
                                                    * Client disconnection. Send
                                                    * fetch aborted.
                                                    */
        }

        // The buffer is allocated once and reused by later calls until the result completes.
        if (bbh == null) {
            bbh = createBuffer(connection, maxBytes);
        }

        long tm = 0;
        if (ServerChannelConnection.dataTransferPerfLogger.isDebug()) {
            tm = System.currentTimeMillis();
        }
        int rows = fetchRowData(bbh, encoder, maxRows, maxBytes, sessionId,
            requestId, sendMetaData);
        if (ServerChannelConnection.dataTransferPerfLogger.isDebug()) {
            fetchTime += System.currentTimeMillis() - tm;
            ServerChannelConnection.dataTransferPerfLogger.debug(FormatPrimitives.formatCurrentTime("yyyy-MM-dd'T'HH:mm:ss.SSS")
                    + ": " + ++batchCount + " FETCH TIME in CsResult("
                    + encoder.hashCode() + ") = " + fetchTime
                    + FormatPrimitives.LS + JdbcUtil.TABS[1] + "Thread "
                    + Thread.currentThread().getName() + " fetched "
                    + rows + " rows."
                    + FormatPrimitives.LS + JdbcUtil.TABS[1] + bbh);
        }

        // A local copy is needed because the field is cleared on completion, while the buffer must
        // still be written and freed.
        ByteBufferHolder tmp = bbh;
        // On the final batch the byte count goes to whichever request exists, and the request is
        // closed with status 6 before the response is written.
        if (isComplete()) {
            int byteCount = tmp.position();
            bbh = null;

            if (sqlRequest != null) {
                sqlRequest.incrementBytesOut(byteCount);

            } else if (procedureRequest != null) {
                procedureRequest.incrementBytesOut(byteCount);
            }
            connection.closeRequest(sessionId, requestIdOfExec,
                6);
        }

        if (ServerChannelConnection.dataTransferPerfLogger.isDebug()) {
            tm = System.currentTimeMillis();
        }

        try {
            // The write lock keeps this response from interleaving with other writers on the same
            // connection.
            synchronized (connection.getWriteLock()) {
                encoder.writeResponse(tmp, sessionId, requestIdOfExec);
            }
        } finally {
            // The final buffer is freed once it has been written, or when the write fails.
            if (isComplete()) {
                tmp.delete();
            }
        }

        if (ServerChannelConnection.dataTransferPerfLogger.isDebug()) {
            sendTime += System.currentTimeMillis() - tm;
            ServerChannelConnection.dataTransferPerfLogger.debug(FormatPrimitives.formatCurrentTime("yyyy-MM-dd'T'HH:mm:ss.SSS")
                    + ": " + batchCount + " SEND TIME in CsResult("
                    + encoder.hashCode() + ") = " + sendTime
                    + FormatPrimitives.LS + JdbcUtil.TABS[1] + "Thread "
                    + Thread.currentThread().getName()
                    + FormatPrimitives.LS + JdbcUtil.TABS[1] + bbh);
        }

        if (isComplete() && ServerChannelConnection.dataTransferPerfLogger.isDebug()) {
            ServerChannelConnection.dataTransferPerfLogger.debug(FormatPrimitives.formatCurrentTime("yyyy-MM-dd'T'HH:mm:ss.SSS")
                    + ": " + batchCount + " FINAL FETCH TIME in CsResult("
                    + encoder.hashCode() + ") = " + fetchTime);
            ServerChannelConnection.dataTransferPerfLogger.debug(FormatPrimitives.formatCurrentTime("yyyy-MM-dd'T'HH:mm:ss.SSS")
                    + ": " + batchCount + " FINAL SEND TIME in CsResult("
                    + encoder.hashCode() + ") = " + sendTime);
        }
    }

    /**
     * Fetch rows from the cursor and write them, optionally preceded by the
     * column metadata, into the given buffer. Each non-null column value is
     * written by the shunt created for that column.
     * <p>
     * @param bbh buffer the response is written to
     * @param encoder formats message structure over the wire
     * @param maxRows Maximum number of rows to fetch
     * @param maxBytes Maximum number of bytes to fetch
     * @param sessionId session id written in the header
     * @param requestId request id written in the header
     * @param sendMetaData Information about the response cursor
     * @return number of rows written
     * @throws IOException on socket error
     */
    public int fetchRowData(ByteBufferHolder bbh, WireEncoder encoder,
            int maxRows, int maxBytes, String sessionId, String requestId,
            boolean sendMetaData)
            throws IOException {
        // init runs on every call but only does work the first time.
        init();
        // Reached by a result that already returned its last batch, or by a non-select SQL
        // request.
        if(!hasMoreRows){
            throw new DbchannelRuntimeException("1918003"); /*Attempted to fetch from a closed Result*/
        }

        // byteCount starts as the size of the header plus the part marker, measured from buffer
        // positions.
        int byteCount = bbh.position();
        encoder.writeHeader(bbh, "result", sessionId, requestId);
        // Remembers where the marker text starts; after the footer it is overwritten in place with
        // last if the cursor is exhausted.
        int nextpartPosition = bbh.position() + 1;
        encoder.writeArg(bbh, "nextpart");
        byteCount = bbh.position() - byteCount;
        if (sendMetaData) {
            ColumnMetaData[] m = getMetaData();
            String tmp = "metadata=" + m.length;
            encoder.writeArg(bbh, tmp);
            // Counted by hand, because the return value of writeArg is not used.
            byteCount += tmp.length() + 1;
            for (ColumnMetaData c : m) {
                byteCount += encoder.writeRow(bbh);
                byteCount += encoder.writeString(bbh, c.getColumnName());
                byteCount += encoder.writeInt(bbh, c.getColumnType());
                byteCount += encoder.writeString(bbh, c.getColumnLabel());
                byteCount += encoder.writeInt(bbh, c.getColumnDisplaySize());
                byteCount += encoder.writeString(bbh, c.getCatalogName());
                byteCount += encoder.writeString(bbh, c.getSchemaName());
                byteCount += encoder.writeString(bbh, c.getTableName());
                byteCount += encoder.writeInt(bbh, c.getPrecision());
                byteCount += encoder.writeInt(bbh, c.getScale());
                byteCount += encoder.writeInt(bbh, c.isNullable());
                byteCount += encoder.writeBoolean(bbh, c.isAutoIncrement());
                byteCount += encoder.writeBoolean(bbh, c.isCaseSensitive());
                byteCount += encoder.writeBoolean(bbh, c.isCurrency());
                byteCount += encoder.writeBoolean(bbh,
                    c.isDefinitelyWritable());
                byteCount += encoder.writeBoolean(bbh, c.isReadOnly());
                byteCount += encoder.writeBoolean(bbh, c.isSearchable());
                byteCount += encoder.writeBoolean(bbh, c.isSigned());
                byteCount += encoder.writeBoolean(bbh, c.isWritable());
            }
        }
        byteCount++; // overhead
        int rowCount = 0;
        // Zero limits mean defaults: 131072 bytes and no row cap.
        maxBytes = maxBytes == 0 ? 131072 : maxBytes;
        maxRows = maxRows == 0 ? Integer.MAX_VALUE : maxRows;
        // Start of the row data, used by discard mode to throw away rows already written.
        int resetPosition = bbh.position();
        // Because the assignment sits in the condition, a batch cut by a limit leaves hasMoreRows
        // true even if that row was the cursor's last. The next call then gets no row and returns
        // an empty batch marked last.
        while (hasMoreRows = tableCursor.next(values)) {
            byteCount += encoder.writeRow(bbh);
            rowCount++;
            for (int i = 0; i < shunts.length; i++) {
                if (values[i].isNull()) {
                    byteCount += encoder.writeNull(bbh);
                } else {
                    byteCount += shunts[i].value2Buffer(values[i], encoder,
                        bbh);
                }
            }
            // Limits are checked only after a whole row, so a batch can overshoot maxBytes by up
            // to one row. Example: maxBytes 100, 30 bytes before the rows and 40-byte rows give 70
            // after row one and 110 after row two, so the batch stops at two rows.
            if (byteCount >= maxBytes || rowCount >= maxRows) {
                // In discard mode the loop never breaks on a limit, so it runs until the cursor is
                // exhausted.
                if (discardDataCv.getBoolean()) {
                    // reuse buffer, emulate that rows are completed
                    bbh.position(resetPosition);
                    rowCount = 0;
                    byteCount = 0;
                } else {
                    // we are done
                    break;
                }
            }
        }
        if (discardDataCv.getBoolean()) {
            // there is no output, just emulate we output completed rows
            bbh.position(resetPosition);
            // do not shrink the buffer allocated for metadata
            if (!sendMetaData) {
                bbh.setCommandTerminated(false);
            }
        }
        // finish writing data
        encoder.writeFooter(bbh);
        // Only when the cursor ran dry; otherwise the marker stays nextpart and the caller fetches
        // again.
        if (!hasMoreRows) {
            encoder.writeAscii(bbh, nextpartPosition, "last");
        }
        return rowCount;
    }

    /**
     * Also true from the start for a non-select SQL request.
     */
    public boolean isComplete() {
        return !hasMoreRows;
    }

    @Override
    public void cancel() {
        if (sqlRequest != null) {
            sqlRequest.cancel();
        }
        // The procedure cursor may not have been resolved yet, so it is fetched here in order to
        // cancel it.
        if (tableCursor == null && tableValue != null) {
            tableCursor = tableValue.getTableCursor();
        }
        if (tableCursor != null) {
            tableCursor.cancel();
        }
    }

    @Override
    public void close(int closeStatus) {
        closeInternal(closeStatus);

    }

    private boolean isClosed() {
        return isClosed.get();
    }

    /**
     * Each failure to close a resource is logged and the next close still runs. The exception is a
     * RuntimeException from the transaction context, which is rethrown after the buffer is
     * freed.
     */
    private void closeInternal(int closeStatus) {
        // compareAndSet lets exactly one caller proceed; later or concurrent calls return at once.
        if (!isClosed.compareAndSet(false, true)) {
            return;
        }

        if (sqlRequest != null) {
            try {
                sqlRequest.close(closeStatus);
            } catch (Exception e) {
                logger.error("Request close failed.", e);
            }
        }
        if (qeps != null) {
            try {
                qeps.close();
            } catch (Exception e) {
                logger.error("QEPS close failed.", e);
            }
        }
        // Holds a transaction failure so the buffer is still freed before the failure is rethrown.
        RuntimeException failure = null;
        if (tcontextRef != null) {
            try {
                tcontextRef.decrRefCountForCommit(closeStatus);
            } catch (RuntimeException e) {
                logger.warn("Closing transaction context for "
                        + (sqlRequest != null ? sqlRequest.getSourceCode()
                                : "") + " failed at repository connection cid: "
                        + tcontextRef.getTransactionContext()
                                .getRepositoryConnection().getCid()
                        + ": " + StackTraceUtil.LS
                        + StackTraceUtil.getExceptionStackTrace(e));
                failure = e;
            }
        }
        // Locking on this waits for any running processRowData batch before the buffer is deleted.
        synchronized (this) {
            // Freeing DirectByteBuffer
            ByteBufferHolder tmp = bbh;
            if (tmp != null) {
                tmp.delete();

            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Sizes a buffer from the byte limit: zero means 131072, otherwise 10000 is added, and the
     * result is doubled. Example: 50000 gives 120000, and 0 gives 262144.
     */
    public ByteBufferHolder createBuffer(ServerChannelConnection connection, int bytes) {
        // add room for the header, then double the size
        bytes = bytes == 0 ? 131072
                : bytes + 10000;
        bytes *= 2;
        // Doubling can overflow int, and a wrapped negative size falls back to 131072. Example:
        // 1100000000 becomes 1100010000, and doubling that wraps negative.
        if (bytes < 0) {
            bytes = 131072;
        }
        ByteBufferHolder bbh = new ByteBufferHolder(connection.getSocket(),
                bytes, connection.getSSLEngine(), logger);

        return bbh;
    }

    /**
     * Get a string from message resources.
     */
    private static String msg(String key) {
        return GetMessage.msg(key);
    }
}
