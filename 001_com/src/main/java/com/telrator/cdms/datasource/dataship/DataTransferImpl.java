package com.telrator.cdms.datasource.dataship;

import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.common.TableUtil;
import com.telrator.common.logging.Logger;
import com.telrator.data.DataType;
import com.telrator.server.repository.Schema;
import com.telrator.server.repository.Table;

/**
 * Base for transfers. It holds the target table, both connections and a status that moves from
 * OPEN to CANCELPENDING on cancel and to CLOSED on close.
 */
public abstract class DataTransferImpl implements DataTransfer {

  protected static Logger          m_logger = Logger.getLogger(DataTransferImpl.class);

  protected Table               m_targetTableMetadata;
  protected DataSourceConnection   m_srcDsrcConnection;
  protected DataSourceConnection   m_tgtDsrcConnection;
  protected boolean                m_createTableInSeparateTxn;
  protected TransferTask.StatusType m_status = TransferTask.StatusType.OPEN;
  protected boolean                m_keepTargetTable = false;

  public DataTransferImpl() {
  }

  /**
   * Occasionally we want to limit the ability to delete temp file tables for analysis post transfer
   * @param v
   */
  public void setKeepTargetTable(boolean v) {
    // Set by the factory after building. When true, close() leaves the target table in place.
    m_keepTargetTable = v;
  }
  protected DataTransferImpl( Table               targetTableMetadata,
                              DataSourceConnection srcDsrcConnection,
                              DataSourceConnection tgtDsrcConnection,
                              boolean              createTableInSeparateTxn ) {
    initialize(targetTableMetadata, srcDsrcConnection, tgtDsrcConnection, createTableInSeparateTxn);
  }

  protected void initialize ( Table               targetTableMetadata,
                              DataSourceConnection srcDsrcConnection,
                              DataSourceConnection tgtDsrcConnection,
                              boolean              createTableInSeparateTxn ) {
    m_targetTableMetadata = targetTableMetadata;
    m_srcDsrcConnection = srcDsrcConnection;
    m_tgtDsrcConnection = tgtDsrcConnection;
    m_createTableInSeparateTxn = createTableInSeparateTxn;
  }

  @Override
  public String getLinkDecoration() {
    return null;
  }

  @Override
  public TransferTask.StatusType status() {
    return m_status;
  }

  @Override
  public void close() {
    // Status becomes CLOSED before the drop, and drop failures are only logged, so close() always
    // ends CLOSED.
    m_status = TransferTask.StatusType.CLOSED;
    deleteTargetTable();
  }

  @Override
  public void cancel() {
    // Cancel only acts on an open transfer, so a closed one stays CLOSED.
    if (m_status == TransferTask.StatusType.OPEN) {
      m_status = TransferTask.StatusType.CANCELPENDING;
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // Common implementation.
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Over ride this in your DataTransfer impl if native types require custom mapping work
   * @param type
   * @return the native type (for datasource) that maps the given type
   */
  protected String customMappingCompositeToNative(DataType type) { return null; }


  /**
   * Get the full table name for a given table metadata. Usually of the form <em>"schema_name"."table_name"</em>
   * @param metadata
   * @return full table name
   */
  protected String getTableName(Table metadata) {
    // The parent must be a Schema; schema s and table t give "s"."t".
    Schema s = (Schema) metadata.getParent();
    return new StringBuilder()
        .append("\"").append(s.getName()).append("\"")
        .append(".")
        .append("\"").append(metadata.getName()).append("\"")
        .toString();
  }

  /**
   * Get the create (or drop) DDL statements for a given table metadata at the target datasource.
   * @param metadata
   * @param createTable true for create statements, false for drop statements
   * @return the assciated DDL statements for the the given metadata
   */
  protected String[] getDDLs(Table metadata, boolean createTable) {
    String storageSourcePath = m_tgtDsrcConnection.getDataSource().getPathStr();
    return TableUtil.getDDLInDSSQL(m_tgtDsrcConnection.getTransactionContext(), storageSourcePath, metadata, createTable);
  }

  /**
   * Creates the target table at target based on target table metadata
   * @param targetTable the metadata for the target table
   */
  protected void createTargetTable(Table targetTable) {
    if (PerfTraceUtil.enabled) PerfTraceUtil.enter(this, "createTargetTable()");
    String[] createTableDDLs = getDDLs(m_targetTableMetadata, true);
    try {
      // The DDL runs while holding the connection's lock, so it does not interleave with other
      // code locking the same connection.
      synchronized ( m_tgtDsrcConnection ) {
        for (int i = 0; i < createTableDDLs.length; i++) {
          if ( m_createTableInSeparateTxn )
            m_tgtDsrcConnection.executeInSeparateTxn(createTableDDLs[i], false);
          else
            m_tgtDsrcConnection.execute(createTableDDLs[i]);
        }
      }
      // Drop DDLs are kept only after every create succeeds, so a failed create leaves nothing for
      // deleteTargetTable() to drop.
      m_dropDDLs = getDDLs(m_targetTableMetadata, false);
    }
    catch (Exception e) {
      throw new DataShipException(e);
    }
    finally {
      if (PerfTraceUtil.enabled) PerfTraceUtil.exit();
    }
  }

  protected String[] m_dropDDLs = null;

  /**
   * Removes the target table at target based on target table metadata
   */
  protected void deleteTargetTable() {
    if ( m_keepTargetTable ) return;
    if ( m_dropDDLs == null ) return;
    // Cleared before running, so a second close() drops nothing. A failing statement is logged and
    // the rest still run.
    String[] ddls = m_dropDDLs;
    m_dropDDLs = null;
    synchronized ( m_tgtDsrcConnection ) {
      boolean deleteInSeparateTxn = m_createTableInSeparateTxn;
      // a closed connection can only drop in a separate txn
      if ( m_tgtDsrcConnection.isClosed() ) deleteInSeparateTxn = true;
      for ( int i=0; i < ddls.length; i++ ) {
        try {
          if (  deleteInSeparateTxn ) m_tgtDsrcConnection.executeInSeparateTxn( ddls[i], false );
          else m_tgtDsrcConnection.execute( ddls[i] );
        }
        catch ( Exception e ) {
         m_logger.log( e );
        }
      }
    }
  }
}
