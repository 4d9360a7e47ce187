/*
 * Collects incoming rows in a buffer and hands a full buffer down the chain as import input.
 * workOnConsumable writes each row through the subclass's writeToBuffer and counts it. Once the
 * count passes the flush threshold, it returns getLeftOverData's result as the job output and
 * starts a fresh buffer with setupNextBuffer. Buffer files come from getNextFile in the shared
 * dataship temp directory, which is emptied when the class loads.
 */
package com.telrator.cdms.datasource.dataship;

import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.TempFileUtil;
import com.telrator.common.config.NewConfig;
import com.telrator.server.repository.Table;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base implementation of {@link DataBufferingHandler}. This contains methods
 * to coordinate the filling of buffers and the filling and emptying of the
 * buffers.
 */
public abstract class DataBufferingHandlerImpl extends CisProxyTransferTaskImpl
        implements DataBufferingHandler {

    protected String m_bufferName;

    /**
     * Static, so every instance draws from one counter when naming temp files.
     */
    private static AtomicLong m_fileNameCounter = new AtomicLong();
    private Random m_fileNameSeed = new Random();

    /**
     * Stays Long.MAX_VALUE unless configuration supplies a value, in which case rows are never
     * flushed by count.
     */
    private long m_bufferFlushingThreshold = Long.MAX_VALUE;
    private long m_currentBufferRowCount;

    public long getBufferFlushThreshold() {
        return m_bufferFlushingThreshold;
    }

    public String getName() {
        return m_bufferName;
    }

    public boolean isAPipeHandler() {
        return false;
    }

    static {
        // Runs once per class load, before any instance creates buffer files.
        TempFileUtil.clearTempDirectory(DATASHIP_TEMP_DIR);
    }

    protected void initialize(Table targetTableMetadata,
                              DataSourceConnection srcDsrcConnection,
                              DataSourceConnection targetDsrcConnection,
                              WorkerModel workerModel,
                              CisProxyTransferTask nextDFlowOperator,
                              final String taskName) {
        super.initialize(targetTableMetadata, srcDsrcConnection,
                targetDsrcConnection, workerModel, nextDFlowOperator, taskName);

        try {
            // A missing or unreadable setting is only logged at debug level and leaves the
            // threshold unchanged.
            m_bufferFlushingThreshold = NewConfig.getInteger("/sources/common/dataship/bufferFlushThreshold");
        }
        catch(Exception e) {
            // Don't need to necessarily flag this
            m_logger.debug("Couldn't get buffer flush threshold: " + e.getMessage());
        }
    }

    @Override
    protected Object workOnConsumable(final Object consumable)
            throws CisProxyTransferTaskException {
        Object jobOutput = null;

        try {
            writeToBuffer((List)consumable);

            ++m_currentBufferRowCount;

            // The comparison is strict: with a threshold of 1000, the buffer is handed on after
            // the 1001st row.
            if (m_currentBufferRowCount > m_bufferFlushingThreshold) {
                // if we have filled up the buffer pass it along the operator chain
                jobOutput = getLeftOverData();
                setupNextBuffer();
                m_currentBufferRowCount = 0;
            }

            return jobOutput;
        }
        catch(CisProxyTransferTaskException e) {
            throw e;
        }
        catch(Throwable e) {
            throw new CisProxyTransferTaskException(e);
        }

    }

    protected Object getLeftOverData() {
        Object jobOutput = null;

        // Order matters: the subclass must finish the buffer before its import input is read.
        makeBufferReadyForImport();
        jobOutput = getImportInput();

        return jobOutput;
    }

    protected abstract void writeToBuffer(final List data)
            throws CisProxyTransferTaskException;

    protected abstract void makeBufferReadyForImport();

    protected abstract void setupNextBuffer()
            throws CisProxyTransferTaskException;

    protected abstract Object getImportInput();

    protected String getNextFileName() {
        // The prefix is the random long's digits followed by the counter's, e.g. random -42 and
        // counter 7 give "-427".
        String fileNamePrefix = Long.toString(m_fileNameSeed.nextLong()) +
                Long.toString(m_fileNameCounter.incrementAndGet());
        // Resets the shared counter once it reaches Long.MAX_VALUE, so incrementAndGet never
        // overflows.
        if (m_fileNameCounter.get() == Long.MAX_VALUE) {
            m_fileNameCounter.set(0);
        }
        return fileNamePrefix;
    }

    protected File getNextFile(final String fileName) {
        File f = null;

        try {
            String fileNamePrefix = fileName;
            String fileNameSuffix = null;
            // With no name given, a generated prefix and the suffix "Buffer" are used; a given
            // name becomes the prefix with no suffix.
            if(fileName == null) {
                fileNamePrefix = getNextFileName();
                fileNameSuffix = "Buffer";
            }

            f = TempFileUtil.createTempFile(DATASHIP_TEMP_DIR,
                    fileNamePrefix, fileNameSuffix);
        }
        catch(IOException e) {
            throw new CompositeRuntimeException(new RuntimeException());
        }

        return f;
    }

}
