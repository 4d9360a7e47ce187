/*
 * Streams rows from a TableCursor, passed in as the consumable, to the next operator in the
 * transfer chain. workOnConsumable hands the cursor to the inherited export, gatherData arms the
 * m_hasMoreData flag, and getNextDataRow pulls one row per call. When the cursor is exhausted it
 * throws CisProxyTransferTaskException to mark the end of data, and cleanup closes the cursor.
 */
package com.telrator.cdms.datasource.dataship;

import com.telrator.data.TableCursor;
import com.telrator.data.Value;

import java.util.Arrays;
import java.util.List;

/**
 * Implementation of {@link DataExportHandler} that extracts data from any data source
 * by using {@link TableCursor}.
 */
public class CursorDataExportHandlerImpl extends DataExportHandlerImpl {

    /**
     * Stays false until gatherData runs, so a read before that throws without touching the cursor.
     */
    protected boolean m_hasMoreData = false;

    public CursorDataExportHandlerImpl() {
        m_taskName = "CursorDataExportHandlerImpl";
        m_exportedDataType = TransferTask.DataTypeSystem.CISTYPE;
    }

    @Override
    protected Object workOnConsumable(final Object consumable) throws CisProxyTransferTaskException {
        try{
            export((TableCursor)consumable);
            return null;
        }
        catch(CisProxyTransferTaskException e) {
            throw e;
        }
        catch(Exception e) {
            throw new CisProxyTransferTaskException(e);
        }
    }

    @Override
    protected void gatherData() {
        m_hasMoreData = true;
    }

    @Override
    protected List getNextDataRow() throws CisProxyTransferTaskException {
        Value[] rowValues = m_targetTableMetadata.getTableDataType().createValueArray();

        if (m_hasMoreData) {
            // Once next returns false the flag stays false, so later calls throw without reading
            // the cursor again.
            m_hasMoreData = m_srcCursor.next(rowValues);
        }

        if (!m_hasMoreData) {
            throw new CisProxyTransferTaskException(new Exception("No more data."));
        }

        return Arrays.asList(rowValues);
    }

    @Override
    protected void cleanup() {
        try {
            if (m_srcCursor != null)
                m_srcCursor.close();
        } catch (Throwable t) {
        }
    }
}
