/*
 * Exports rows by running a SQL string, passed in as the consumable, on the source connection and
 * streaming the resulting cursor to the next operator. workOnConsumable stores the SQL through
 * export. gatherData opens a cursor with fetchInSeparateTxn, using the target table's record type,
 * and getNextDataRow reads one row per call until the cursor is exhausted, then throws to mark the
 * end. cleanup closes and clears the cursor so a later run can fetch again.
 */
package com.telrator.cdms.datasource.dataship;

import com.telrator.data.RecordDataType;
import com.telrator.data.Value;

import java.util.Arrays;
import java.util.List;

/**
 * This implementation of {@link DataExportHandler} extracts data from any data source
 * by issuing fetch operation on it.
 */
public class DataSrcConnDataExportHandlerImpl extends DataExportHandlerImpl {

    protected boolean m_hasMoreData = false;

    public DataSrcConnDataExportHandlerImpl() {
        m_taskName = "DataSrcConnDataExportHandler";
        m_exportedDataType = TransferTask.DataTypeSystem.CISTYPE;
    }

    @Override
    protected Object workOnConsumable(final Object consumable) throws CisProxyTransferTaskException {
        try{
            export((String)consumable);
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
    protected void gatherData() throws CisProxyTransferTaskException {

        // A cursor is opened only when none is held and SQL is set. An existing cursor is reused,
        // and with no SQL the flag stays false, so the first read throws.
        if(m_srcCursor == null && m_srcSqlString != null) {
            try {
                RecordDataType dataType = m_targetTableMetadata.getTableDataType();
                m_srcCursor = m_srcDsrcConnection.fetchInSeparateTxn(m_srcSqlString, dataType);
                m_hasMoreData = true;
            }
            catch(Exception e) {
                throw new CisProxyTransferTaskException(e);
            }
        }
    }

    @Override
    protected List getNextDataRow() throws CisProxyTransferTaskException {
        // The row array is shaped by the target table's type, so source values are read into the
        // target's column layout.
        RecordDataType dataType = m_targetTableMetadata.getTableDataType();
        Value[] rowValues = dataType.createValueArray();

        if (m_hasMoreData && m_srcCursor != null) {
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
            if (m_srcCursor != null) {
                m_srcCursor.close();
                m_srcCursor = null;
            }
        } catch (Throwable t) {
        }
    }
}
