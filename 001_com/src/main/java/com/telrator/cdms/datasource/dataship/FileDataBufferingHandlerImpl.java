/*
 * Buffers rows as delimited text in temp files that an import step reads by path. initialize opens
 * the first file through setupNextBuffer, and writeToBuffer appends one line per row.
 * makeBufferReadyForImport flushes and closes the writer, and getImportInput hands out the file's
 * absolute path. setupNextBuffer can then open a fresh file. cleanup deletes the current file only
 * when no row was written to it, and clears the buffer name.
 */
package com.telrator.cdms.datasource.dataship;

import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.TempFileUtil;
import com.telrator.server.repository.Table;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteOrder;
import java.util.List;

public class FileDataBufferingHandlerImpl extends DataBufferingHandlerImpl
{

    static final String DEFAULT_ROW_DELIMITER    = "\n";

    private Writer      m_fileWriter;

    private String      nullIndicator            = null;

    private String      columnDelimiter          = getColumnDelimiter();

    private String      rowDelimiter             = DEFAULT_ROW_DELIMITER;

    private String      emptystrIndicator        = "";

    /**
     * Read when a buffer is opened, so it must be set before initialize to affect the first file.
     */
    private boolean     unicode;

    /**
     * True from the moment a file is opened until its first row is written; cleanup uses it to
     * delete files that would stay empty.
     */
    private boolean     m_emptyFile;

    private boolean     lastColumnNeedDelimiter  = false;

    public void setEmptystrIndicator(String s)
    {
        emptystrIndicator = s;
    }

    public void setUnicode(boolean unicode)
    {
        this.unicode = unicode;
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
        try
        {
            setupNextBuffer();
        }
        catch (CisProxyTransferTaskException e)
        {
            throw new CompositeRuntimeException(e);
        }
    }

    public void setNullIndicator(String v)
    {
        nullIndicator = v;
    }

    public void setColumnDelimiter(String columnDelimiter)
    {
        this.columnDelimiter = columnDelimiter;
    }

    public void setRowDelimiter(String rowDelimiter)
    {
        this.rowDelimiter = rowDelimiter;
    }

    /**
     * Only the text "true", ignoring case, turns the trailing delimiter on; no value turns it back
     * off once it is set.
     */
    public void setLastColumnNeedDelimiter(String lastColumnNeedDelimiter)
    {
        if ("true".equalsIgnoreCase(lastColumnNeedDelimiter))
        {
            this.lastColumnNeedDelimiter = true;
        }
    }

    /**
     * Example with columnDelimiter "|", emptystrIndicator "" and no null indicator: the row ["a",
     * "", null] is written as a|| followed by the row delimiter. A null column writes nothing
     * unless a null indicator is set.
     */
    @Override
    protected void writeToBuffer(List dataRow) throws CisProxyTransferTaskException
    {
        m_emptyFile = false;
        int columnCount = dataRow.size();
        try
        {
            // Every column except the last is followed by the delimiter; the last is handled
            // below, so the delimiter after it can be optional.
            for (int columnIndex = 0; columnIndex < columnCount - 1; ++columnIndex)
            {
                Object objColData = dataRow.get(columnIndex);

                if (objColData != null)
                {
                    String str = objColData.toString();
                    if (str.length() == 0)
                    {
                        m_fileWriter.write(emptystrIndicator);
                    }
                    else
                    {
                        m_fileWriter.write(str);
                    }
                }
                else if (nullIndicator != null)
                {
                    m_fileWriter.write(nullIndicator);
                }

                m_fileWriter.write(columnDelimiter);
            }

            // An empty row makes this index -1, which throws and is reported through the catch
            // below.
            Object objColData = dataRow.get(columnCount - 1);

            if (objColData != null)
            {
                String str = objColData.toString();
                if (str.length() == 0)
                {
                    m_fileWriter.write(emptystrIndicator);
                }
                else
                {
                    m_fileWriter.write(str);
                }
            }
            else if (nullIndicator != null)
            {
                m_fileWriter.write(nullIndicator);
            }

            if (lastColumnNeedDelimiter)
            {
                m_fileWriter.write(columnDelimiter);
            }
            m_fileWriter.write(rowDelimiter);

        }
        catch (Exception e)
        {
            // The writer is closed before the rethrow so the file handle is not left open; after
            // this the buffer cannot take more rows.
            try
            {
                m_fileWriter.flush();
                m_fileWriter.close();
            }
            catch (Exception e1)
            {
                // ignore any exception while closing.
            }
            throw new CisProxyTransferTaskException(e);
        }
    }

    @Override
    protected void makeBufferReadyForImport()
    {
        try
        {
            m_fileWriter.flush();
            m_fileWriter.close();
        }
        catch (IOException e)
        {
            throw new CompositeRuntimeException(new RuntimeException());
        }
    }

    @Override
    protected Object getImportInput()
    {
        return m_bufferName;
    }

    @Override
    protected void setupNextBuffer() throws CisProxyTransferTaskException
    {
        try
        {
            // Each call starts a new file, resets m_emptyFile and replaces the writer; the
            // previous writer is not closed here.
            File f = getNextFile(null);
            m_emptyFile = true;
            m_bufferName = f.getAbsolutePath();
            if (!unicode)
            {
                // FileWriter encodes with the platform default charset.
                m_fileWriter = new FileWriter(f);
            }
            else
            {
                String unicodeEncoding = null;
                // Writes UTF-16 in the JVM's native byte order, and the byte order mark written
                // first lets a reader tell which order that is.
                if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)
                {
                    unicodeEncoding = "UTF-16BE";
                }
                else
                {
                    unicodeEncoding = "UTF-16LE";
                }
                m_fileWriter = new OutputStreamWriter(new FileOutputStream(f), unicodeEncoding);

                // writing UNICODE byte order mark:
                m_fileWriter.write('\ufeff');
            }

        }
        catch (Exception e)
        {
            if (m_fileWriter != null)
            {
                try
                {
                    m_fileWriter.close();
                }
                catch (IOException ignore)
                {
                    // Exception while closing non-essential. So, ignore it.
                }
            }

            throw new CisProxyTransferTaskException(new RuntimeException());
        }
    }

    @Override
    protected void cleanup()
    {
        // A file that received rows is kept and its writer is left as it is; only a still-empty
        // file is closed and deleted.
        if (m_emptyFile)
        {
            if (m_fileWriter != null)
            {
                try
                {
                    m_fileWriter.close();
                }
                catch (IOException ignore)
                {
                    // Exception while closing non-essential. So, ignore it.
                }
            }
            TempFileUtil.deleteTempFile(new File(m_bufferName));
        }

        m_bufferName = null;
    }

}
