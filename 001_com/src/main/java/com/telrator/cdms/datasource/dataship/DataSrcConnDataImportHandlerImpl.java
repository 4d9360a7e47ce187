/*
 * Inserts rows into the target table through the target connection's insert calls. initialize
 * caches the table id and per-column ids from the target metadata. workOnConsumable imports each
 * consumable list while holding the target connection's lock, and failures are logged with any
 * chained SQLException details before being rethrown as CisProxyTransferTaskException. cleanup
 * drops the cached ids and then deletes temp files through the base class.
 */
package com.telrator.cdms.datasource.dataship;

import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.IafException;
import com.telrator.data.Value;
import com.telrator.data.cursor.ListTableCursor;
import com.telrator.server.repository.Table;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.List;

/**
 * This implementation is used to import data into a data source
 * through the insert operations of the target connection.
 *
 */
public class DataSrcConnDataImportHandlerImpl extends DataImportHandlerImpl {

    /**
     * These ids are set once in initialize and passed to every insert call.
     */
    protected int m_tableId = 0;
    protected int[] m_columnIds = null;

    public DataSrcConnDataImportHandlerImpl() {
        m_taskName = "DataSrcConnDataImportHandler";
        m_importDataType = TransferTask.DataTypeSystem.CISTYPE;
        setPipeHandler(false);
    }

    protected void initialize(Table targetTableMetadata,
                              DataSourceConnection srcDsrcConnection,
                              DataSourceConnection targetDsrcConnection,
                              WorkerModel workerModel,
                              CisProxyTransferTask nextDFlowOperator,
                              final String taskName) {

        super.initialize(targetTableMetadata, srcDsrcConnection,
                targetDsrcConnection, workerModel, nextDFlowOperator, taskName);

        // With no target metadata the ids keep their defaults, 0 and null.
        if (m_targetTableMetadata != null) {
            m_tableId = m_targetTableMetadata.getId();
            m_columnIds = new int[m_targetTableMetadata.getNumColumns()];
            for (int i = 0; i < m_columnIds.length; ++i)
                m_columnIds[i] = m_targetTableMetadata.getColumn(i).getId();
        }
    }

    @Override
    protected Object workOnConsumable(final Object consumable) throws CisProxyTransferTaskException {
        try{
            // Locking on the connection serializes imports from handlers that share it.
            synchronized(m_targetDsrcConnection) {
                doImport(consumable);
            }

            return null;
        }
        catch(Throwable e) {
            // Logs the full SQLException chain, if there is one, before the error is wrapped and
            // rethrown.
            String s = dumpSQLNextExceptions(e);
            if(s != null) {
                m_logger.log(s);
            }
            throw new CisProxyTransferTaskException(e);
        }
    }

    @Override
    protected void cleanup() {
        m_columnIds = null;
        m_tableId = -1;
        super.cleanup();
    }

    protected void doImport(final Object consumable) throws Exception {

        List dataRows = (List)consumable;
        Value[] rowValues = null;

        // A list whose first element is a Value is treated as one row and inserted as a single
        // Value array. Otherwise each element is a row, and the list is wrapped in a
        // ListTableCursor, which an empty list also takes. Only that cursor path honours
        // m_inSeparateTxn.
        if(dataRows.size() > 0 && (dataRows.get(0) instanceof Value)) {
            rowValues = new Value[dataRows.size()];
            rowValues = (Value[])dataRows.toArray(rowValues);
            m_targetDsrcConnection.insert(m_tableId, m_columnIds, rowValues);
        }
        else
            if (m_inSeparateTxn)
                m_targetDsrcConnection.insertInSeparateTxn(m_tableId, m_columnIds,
                        new ListTableCursor(m_targetTableMetadata.getTableDataType(), dataRows));
            else
                m_targetDsrcConnection.insert(m_tableId, m_columnIds,
                        new ListTableCursor(m_targetTableMetadata.getTableDataType(), dataRows));
    }

    public static String dumpSQLNextExceptions(Throwable e) {
        if (e == null) {
            return null;
        }

        // IafException wrappers are unwrapped recursively until a SQLException or some other type
        // is found; any other type yields null.
        if (e instanceof IafException) {
            return dumpSQLNextExceptions(e.getCause());
        }

        if (e instanceof SQLException) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            SQLException sqle = (SQLException) e;

            // Walks getNextException so every chained SQLException is printed, and each one after
            // the first is prefixed "Next Exception:".
            boolean next = false;
            while (sqle != null) {
                if (next) {
                    pw.print("Next Exception:\t");
                }

                sqle.printStackTrace(pw);
                sqle = sqle.getNextException();
                next = true;
            }

            pw.flush();
            pw.close();

            return sw.toString();
        }

        return null;
    }
}
