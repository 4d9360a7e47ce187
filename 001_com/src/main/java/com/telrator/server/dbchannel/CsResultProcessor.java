/*
 * Fetches a result's rows on a separate thread and hands the encoded batches to whoever calls
 * send. run is the producer: it fills a fresh buffer per batch through CsResult.fetchRowData and
 * puts it on a bounded queue, blocking while the queue is full. send is the consumer: it takes one
 * item and rethrows it if it is an exception; otherwise it patches in the real request id, writes
 * the buffer and frees it. Once a buffer is put on the queue the queue owns it, and shutdown frees
 * whatever is left there.
 */
package com.telrator.server.dbchannel;

import com.telrator.common.format.FormatPrimitives;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.security.services.ServerSecurityContext;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.Logger;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CsResultProcessor implements Runnable {
    Logger logger;
    final ServerChannelConnection connection;
    CsResult result;
    final String sessionId;
    final String requestId;
    /**
     * Written as the request id into each batch header and replaced by the real id in send. The
     * constructor grows it to at least two characters more than requestId.
     */
    String queryIdHolder = "???????";
    final WireEncoder encoder;
    CsSession session;
    boolean sendMetadata;
    /**
     * Holds ByteBufferHolder batches and exceptions in order; its capacity limits how far run can
     * get ahead of send.
     */
    final BlockingQueue queue;
    /**
     * Read by run on its own thread; volatile so that a stop set from another thread is seen.
     */
    volatile boolean stopped;
    private long fetchTime = 0l;
    private long sendTime = 0l;
    private int batchCount = 0;

    public CsResultProcessor(ServerChannelConnection connection,
            CsResult result, String sessionId, String requestId,
            int queueSize, boolean sendMetadata) {
        this.connection = connection;
        this.logger = connection.getLogger();
        this.result = result;
        this.sessionId = sessionId;
        this.requestId = requestId;
        this.sendMetadata = sendMetadata;
        this.encoder = connection.getEncoder();
        queue = new LinkedBlockingQueue(queueSize);
        try {
            session = connection.getSession(sessionId, 0l);
        } catch (Exception e) {
            logger.clientError("BadSession,command='getrows' "+sessionId+" "+requestId+"'", e);
            try {
                queue.put(e);
            } catch (InterruptedException e1) {
            }
            stopped = true;
            return;
        }
        // Example: an 8-character request id needs 10 characters, so three ? are appended to the
        // seven-character default.
        while (queryIdHolder.length() < requestId.length() + 2) {
            // placeholder must be at least two characters longer than the request id
            queryIdHolder += "?";
        }
    }

    @Override
    public void run() {

        final int maxRows = connection.getFetchRows();
        final int maxBytes = connection.getFetchBytes();
        ByteBufferHolder bbh = null;

        try {
            IdentityService idsvc = IdentityService.Provider.getInstance();
            // The session's identity is installed on this thread for the fetch and cleared in
            // finally.
            idsvc.setContext(new ServerSecurityContext(
                session.getServerSession()));
    
            while (!stopped) {
                bbh = result.createBuffer(connection, maxBytes);

                result.fetchRowData(bbh, encoder, maxRows, maxBytes, sessionId,
                        queryIdHolder, sendMetadata);
                // Metadata goes out only with the first batch.
                sendMetadata = false;
                if (result.isComplete()) {
                    // Flagged so that send counts the bytes and closes the request for this
                    // buffer.
                    bbh.setLastPart(true);
                    queue.put(bbh);
                    // Clearing the local after put hands ownership to the queue, so the catch
                    // block never frees a buffer the consumer may still use.
                    bbh = null;
                    if (stopped) {
                        shutdown();
                    }
                    return;
                } else {
                    queue.put(bbh);
                    bbh = null;
                    if (stopped) {
                        shutdown();
                    }
                }
            }
        } catch (Exception e) {
            // Only a buffer not yet queued is freed here; the exception is then queued so that
            // send rethrows it.
            if (bbh != null) {
                try {
                    bbh.delete();
                } catch (Exception ex) {
                }
            }
            logger.clientError(e.getMessage(), e);
            try {
                queue.put(e);
            } catch (InterruptedException e1) {
            }
        } finally {
            IdentityService idsvc = IdentityService.Provider.getInstance();
            idsvc.clearCurrentContext();
        }
    }

    /**
     * Blocks until run produces a batch or an exception; each call sends at most one batch.
     */
    public void send(String queryId) throws IOException, Exception {
        long tm = 0;
        if (ServerChannelConnection.dataTransferPerfLogger.isDebug()) {
            tm = System.currentTimeMillis();
        }
        Object value = queue.take();

        if (ServerChannelConnection.dataTransferPerfLogger.isDebug()) {
            // Here fetch time is the time spent waiting on the queue.
            fetchTime += System.currentTimeMillis() - tm;
            ServerChannelConnection.dataTransferPerfLogger.debug(FormatPrimitives.formatCurrentTime("yyyy-MM-dd'T'HH:mm:ss.SSS")
                    + ": " + ++batchCount + " FETCH TIME in CsResultProcessor("
                    + encoder.hashCode() + ") = " + fetchTime);
        }

        // check exception
        if (value instanceof Exception) {
            // An error closes the request with status 8 before rethrowing.
            connection.closeRequest(sessionId, requestId, 8);
            throw (Exception) value;
        }

        ByteBufferHolder bbh = (ByteBufferHolder) value;
        if (ServerChannelConnection.dataTransferPerfLogger.isDebug()) {
            ServerChannelConnection.dataTransferPerfLogger.debug(bbh);
        }

        try {
            if (bbh.isLastPart()) {
                result.getSqlRequest().incrementBytesOut(bbh.position());
                connection.closeRequest(sessionId, requestId,
                    6);
            }
            if (ServerChannelConnection.dataTransferPerfLogger.isDebug()) {
                tm = System.currentTimeMillis();
            }
            // Left-pads with spaces to the placeholder's length so the id fills it exactly.
            // Example: a 10-character placeholder and the id q12 give seven spaces followed by
            // q12.
            while (queryId.length() < queryIdHolder.length()) {
                queryId = " " + queryId;
            }
            encoder.replaceArg(bbh, queryIdHolder, queryId);
            synchronized (connection.getWriteLock()) {
                encoder.writeResponse(bbh, sessionId, requestId);
            }
            if (ServerChannelConnection.dataTransferPerfLogger.isDebug()) {
                sendTime += System.currentTimeMillis() - tm;
                ServerChannelConnection.dataTransferPerfLogger.debug(FormatPrimitives.formatCurrentTime("yyyy-MM-dd'T'HH:mm:ss.SSS")
                        + ": " + batchCount + " SEND TIME in CsResultProcessor("
                        + encoder.hashCode() + ") = " + sendTime);
                ServerChannelConnection.dataTransferPerfLogger.debug(bbh);
                if (bbh.isLastPart()) {
                    ServerChannelConnection.dataTransferPerfLogger.debug("FINAL FETCH TIME in CsResultProcessor("
                            + encoder.hashCode() + ") = " + fetchTime);
                    ServerChannelConnection.dataTransferPerfLogger.debug("FINAL SEND TIME in CsResultProcessor("
                            + encoder.hashCode() + ") = " + sendTime);
                }
            }
        } finally {
            // The buffer is freed after every send, including when the write fails.
            if (bbh != null) {
                bbh.delete();
            }
        }
    }

    /**
     * Stops the producer and frees buffered batches; any queued exceptions are dropped with them.
     */
    public void shutdown() {
        stopped = true;
        // drain any buffered output and exceptions
        List drained = new ArrayList();
        queue.drainTo(drained);
        Object[] datas = drained.toArray();
        if (datas != null && datas.length > 0) {
            for (int i = 0; i < datas.length; i++) {
                if (datas[i] != null && (datas[i] instanceof ByteBufferHolder)) {
                    try {
                        ((ByteBufferHolder) datas[i]).delete();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

}
