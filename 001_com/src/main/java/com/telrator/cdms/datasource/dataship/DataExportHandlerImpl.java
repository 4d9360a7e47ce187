/*
 * Base for exporters that feed rows to the next operator in the chain. export first lets
 * gatherData prepare the source, then, unless m_dumpsToFile is set, queues each row from
 * getNextDataRow on m_nextDFlowOperator. The overloads set m_srcSqlString or m_srcCursor before
 * delegating. On every path, export ends by throwing CisProxyTransferTaskException, which reports
 * the end of data.
 */
package com.telrator.cdms.datasource.dataship;

import com.telrator.data.TableCursor;

/**
 * Base implementation of {@link DataExportHandler}.  This defines the gathering method
 * to gather data for data extraction.  It also contains multiple export methods used by implementing
 * classes.
 */
public abstract class DataExportHandlerImpl extends CisProxyTransferTaskImpl
    implements DataExportHandler {

    protected TransferTask.DataTypeSystem m_exportedDataType;
    protected String m_srcSqlString;
    protected TableCursor m_srcCursor;
    protected boolean m_dumpsToFile = false;
    protected String m_dumpFile;

    protected DataExportHandlerImpl() {
    }

    public TransferTask.DataTypeSystem getExportedDataTypeSystem() {
        return m_exportedDataType;
    }

    public boolean dumpsToFile() {
        return m_dumpsToFile;
    }


    public void setDumpFile(String filename) {
        m_dumpFile = filename;
    }

    protected abstract void gatherData() throws CisProxyTransferTaskException;
    protected abstract Object getNextDataRow() throws CisProxyTransferTaskException;

    protected void export() throws CisProxyTransferTaskException {
        Object dataRow;

        gatherData();
        if (!m_dumpsToFile) {
            // The row readers shown signal exhaustion by throwing rather than returning null, so
            // this loop is left by that exception.
            while ((dataRow = getNextDataRow()) != null)
                m_nextDFlowOperator.addToQueue(dataRow);
        }

        throw new CisProxyTransferTaskException(new Exception("No more data."));
    }

    protected void export(String sql) throws CisProxyTransferTaskException {
        m_srcSqlString = sql;
        export();
    }

    protected void export(TableCursor cursor) throws CisProxyTransferTaskException {
        m_srcCursor = cursor;
        export();
    }

}
