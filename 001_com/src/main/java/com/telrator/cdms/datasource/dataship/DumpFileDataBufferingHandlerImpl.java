/*
 * Provides a file-system buffer whose path, not its rows, is handed to the import step: either a
 * named pipe made with mkfifo or a regular temp file. initialize creates the buffer and stores its
 * absolute path in m_bufferName, which getImportInput returns. Rows never flow through this
 * handler, since both row entry points throw. cleanup removes a fifo in every case, and removes a
 * regular file unless the debug setting asks to keep it.
 */
package com.telrator.cdms.datasource.dataship;

import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.TempFileUtil;
import com.telrator.common.config.ConfigValue;
import com.telrator.server.repository.Table;

import java.io.File;
import java.util.List;

public class DumpFileDataBufferingHandlerImpl extends DataBufferingHandlerImpl
{

    private boolean m_pipe;

    private File    m_dumpFile;

    /**
     * Must be called before initialize, which reads m_pipe to choose between a fifo and a regular
     * file.
     */
    public void setPipe(boolean pipe)
    {
        m_pipe = pipe;
    }

    @Override
    protected void initialize(Table targetTableMetadata,
                              DataSourceConnection srcDsrcConnection,
                              DataSourceConnection targetDsrcConnection,
                              WorkerModel workerModel,
                              CisProxyTransferTask nextDFlowOperator,
                              String taskName)
    {
        super.initialize(targetTableMetadata, srcDsrcConnection, targetDsrcConnection, workerModel, nextDFlowOperator, taskName);

        String fileName = null;
        try
        {
            m_bufferName = getNextFileName();

            if (m_pipe)
            {
                // The temp file only reserves a unique path: it is deleted, and mkfifo then
                // creates the pipe at that same path, with waitFor ensuring the pipe exists before
                // the path is used.
                m_dumpFile = TempFileUtil.createTempFile(DATASHIP_TEMP_DIR, "fifo_", m_bufferName);
                m_bufferName = m_dumpFile.getAbsolutePath();
                m_dumpFile.delete();
                Runtime.getRuntime().exec(new String[] { "mkfifo", m_bufferName }).waitFor();

                if (m_logger.isDebug())
                    m_logger.debug("Created fifo " + m_bufferName);
            }
            else
            {
                m_dumpFile = getNextFile(fileName);
                m_bufferName = m_dumpFile.getAbsolutePath();
                if (m_logger.isDebug())
                    m_logger.debug("Created regular file " + m_bufferName);
            }
        }
        catch (Throwable e)
        {
            // Any failure, including an interrupted mkfifo run, surfaces from initialize as an
            // unchecked CompositeRuntimeException.
            throw new CompositeRuntimeException(e);
        }
    }

    @Override
    public boolean isAPipeHandler()
    {
        return m_pipe;
    }

    @Override
    protected Object workOnConsumable(Object consumable) throws CisProxyTransferTaskException
    {
        throw new CisProxyTransferTaskException(new RuntimeException("Nohing To DO"));
    }

    @Override
    protected void writeToBuffer(List dataRow)
    {
        throw new CompositeRuntimeException(new RuntimeException("Unsupported Operation"));
    }

    @Override
    protected void makeBufferReadyForImport()
    {
        // Do Nothing
    }

    @Override
    protected Object getImportInput()
    {
        return m_bufferName;
    }

    @Override
    protected void setupNextBuffer() throws CisProxyTransferTaskException
    {
        // Do Nothing
    }

    @Override
    protected void cleanup()
    {
        boolean deleteFile = true;

        if (m_pipe)
        {
            deleteFile = true; // fifos are always deleted
        }
        else
        {
            boolean keepTempFileTables = ConfigValue.get("/server/config/debug/keepDataShipTempFileTables").getBoolean();
            deleteFile = !keepTempFileTables;
        }

        if (deleteFile)
            TempFileUtil.deleteTempFile(m_dumpFile);
    }

    @Override
    protected Object getLeftOverData()
    {
        // A pipe keeps nothing once it has been read, so no left-over data is reported for it; a
        // regular file defers to the parent.
        if (m_pipe)
            return null;
        else
            return super.getLeftOverData();
    }

}
