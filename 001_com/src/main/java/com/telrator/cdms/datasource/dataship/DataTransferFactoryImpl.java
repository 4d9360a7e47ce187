package com.telrator.cdms.datasource.dataship;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.logging.Logger;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.server.qe.util.QEDataSourceMetaInfo;
import com.telrator.server.repository.Table;

/**
 * Picks the export, transform, buffer and import tasks for one transfer from the canonical source
 * and target adapter names. Each instance comes from a static factory method and is built once.
 */
public class DataTransferFactoryImpl{

  protected static final Logger     m_logger              = Logger.getLogger(DataTransferFactoryImpl.class);

  private DataSource                m_srcDs;
  private DataSource                m_tgtDs;
  private Table                     m_tgtTable;
  private DataSourceConnection      m_srcConn;
  private DataSourceConnection      m_tgtConn;
  private long                      m_srcCardinality;
  private boolean                   m_createTableInSeparateTxn;

  /**
   * Build a new DataTransfer setup for remote CDMS engine data transfers
   * @param targetTableMetadata the metadata for the target table
   * @param srcDatasourceConnection the source datasource (use to extract data)
   * @param tgtDatasourceConnection the target datasource (use to load data)
   * @param srcCardinality the source data cardinality
   * @return a DataTransfer instance
   */
  public static DataTransfer newDataTransfer( Table targetTableMetadata,
                                              DataSourceConnection srcDatasourceConnection,
                                              DataSourceConnection tgtDatasourceConnection,
                                              long srcCardinality) {
    // The profiling flag is static and is re-read from config on every call, so it affects every
    // transfer from here on. Tracing starts before any handler is built.
    PerfTraceUtil.enabled = ConfigValue.get("/server/config/debug/enableDataShipProfiling").getBoolean();
    if ( PerfTraceUtil.enabled ) PerfTraceUtil.begin( targetTableMetadata.getPath().getName() );
    DataTransferFactoryImpl factory = new DataTransferFactoryImpl(targetTableMetadata,
                                                                  srcDatasourceConnection,
                                                                  tgtDatasourceConnection,
                                                                  srcCardinality);
    return factory.build();
  }

  /**
   * Build a new DataTransfer setup for local CDMS engine data transfers
   * @param targetTableMetadata the metadata for the target table
   * @param tgtDatasourceConnection the target datasource (use to load data)
   * @param srcCardinality the source data cardinality
   * @return an DataTransfer instance
   */
  public static DataTransfer newDataTransfer( Table targetTableMetadata,
                                              DataSourceConnection tgtDatasourceConnection,
                                              long srcCardinality) {
    PerfTraceUtil.enabled = ConfigValue.get("/server/config/debug/enableDataShipProfiling").getBoolean();
    if ( PerfTraceUtil.enabled ) PerfTraceUtil.begin( targetTableMetadata.getPath().getName() );
    // With no source connection only target-based choices apply, and export is always
    // cursor-based.
    DataTransferFactoryImpl factory = new DataTransferFactoryImpl(targetTableMetadata,
                                                                  null,
                                                                  tgtDatasourceConnection,
                                                                  srcCardinality);
    return factory.build();
  }

  private DataTransferFactoryImpl(Table tgtTable, DataSourceConnection srcConn, DataSourceConnection tgtConn, long srcCardinality)
  {
    m_srcConn = srcConn;
    m_tgtConn = tgtConn;
    m_tgtTable = tgtTable;
    m_srcCardinality = srcCardinality;
    // m_srcDs stays null for local transfers. Only cursor export and target-side checks run then.
    m_srcDs = ((srcConn == null) ? null : srcConn.getDataSource());
    m_tgtDs = tgtConn.getDataSource();
    m_srcName = canonicalizeAdapterName( srcConn == null ? null : srcConn.getDataSource().getAdapterName() );
    m_tgtName = canonicalizeAdapterName( m_tgtDs.getAdapterName() );
    // Concatenation turns a null source name into "null", e.g. null + "ORACLE" gives "NULLORACLE",
    // which matches no pair check. Uppercasing matters for names that canonicalization leaves
    // unchanged.
    m_srctgt = ( m_srcName + m_tgtName ).toUpperCase();
    // Seeds the table-creation txn mode. An absent property leaves it false, and the target
    // branches in build() may overwrite it.
    Boolean commitOnFetchDone = (Boolean) m_tgtDs.getDsProperty("commitOnFetchDone");
    if ( commitOnFetchDone != null ) m_createTableInSeparateTxn = commitOnFetchDone;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Data Transfer Construction logic follows.
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Chooses the concrete tasks (export, transform, buffer, import) for the data transfer:<br>
   * <ul>
   * <li>First we try a native link between source and target (external data transfer)</li>
   * <li>Else we pick specialized tasks for known source/target pairs or targets</li>
   * <li>Otherwise the generic fall back tasks are used</li>
   * </ul>
   * @return a DataTransfer instance
   */
  private DataTransfer build()
  {
    boolean keepTempFileTables = ConfigValue.get("/server/config/debug/keepDataShipTempFileTables").getBoolean();
    DataTransfer dataTransfer = null;

    // if source and target are of the same kind - we may have a native link between the two
    // examples: Oracle->Oracle, Sybase IQ->Sybase IQ, Vertica->Vertica, PostgreSQL->PostgreSQL
    dataTransfer = buildExternalDataTransfer();
    // The native link path returns here, so none of the task or txn overrides below apply to it.
    if ( dataTransfer != null ) {
      ((DataTransferImpl) dataTransfer).setKeepTargetTable(keepTempFileTables);
      return dataTransfer;
    }

    // we are in default case: at this point - we are not handling any special case
    DataImportHandlerImpl    importHandler    = null;
    DataBufferingHandlerImpl bufferHandler    = null;
    DataTransformHandlerImpl transformHandler = null;
    DataExportHandlerImpl    exportHandler    = null;

    // Similar case: Netezza to Netezza
    if ( m_srctgt.equals( "NETEZZANETEZZA" ) ) {
      m_createTableInSeparateTxn = true;
      // On Linux the export and import share a pipe. Elsewhere a dump file is written whole first,
      // with no workers on either side.
      if ( System.getProperty("os.name").toUpperCase().startsWith("LINUX") ) {
        // file is PIPE based (what is written/duped to file is read from pipe name)
        m_importType = TransferTask.ConcreteType.BulkImport;
        m_bufferType = TransferTask.ConcreteType.DumpFileBuffer;
        m_bufferPipe = true;
        m_exportType = TransferTask.ConcreteType.BulkExport;
      } else {
        // file is FILE based (data is dumped/written to pre-defined file locally, then read whole from there)
        m_importType = TransferTask.ConcreteType.BulkImport;
        m_importWorkerModel = CisProxyTransferTask.WorkerModel.NOWORKERS;
        m_bufferType = TransferTask.ConcreteType.DumpFileBuffer;
        m_exportType = TransferTask.ConcreteType.BulkExport;
        m_exportWorkerModel = CisProxyTransferTask.WorkerModel.NOWORKERS;
      }

    // Similar case: SQL Server to SQL Server
    } else if ( m_srctgt.equals( "SQLSERVERSQLSERVER" ) ) {
      // Table creation goes to a separate txn even when the bulk pair below is refused and the
      // default tasks stay.
      m_createTableInSeparateTxn = true;
      if ( exportSupportsDataTransferTask( TransferTask.ConcreteType.BulkExport )
        && importSupporstDataTransferTask( TransferTask.ConcreteType.BulkImport ) ) {
        m_importType = TransferTask.ConcreteType.BulkImport;
        m_importWorkerModel = CisProxyTransferTask.WorkerModel.NOWORKERS;
        m_bufferType = TransferTask.ConcreteType.DumpFileBuffer;
        m_exportType = TransferTask.ConcreteType.BulkExport;
        m_exportWorkerModel = CisProxyTransferTask.WorkerModel.NOWORKERS;
      }

    } else if ( m_srctgt.equals( "POSTGRESQLPOSTGRESQL" ) ) {
      // Postgres to Postgres
      m_createTableInSeparateTxn = true;
      if ( exportSupportsDataTransferTask( TransferTask.ConcreteType.BulkExport )
        && importSupporstDataTransferTask( TransferTask.ConcreteType.BulkImport ) ) {
        m_importType = TransferTask.ConcreteType.BulkImport;
        m_importWorkerModel = CisProxyTransferTask.WorkerModel.NOWORKERS;
        m_bufferType = TransferTask.ConcreteType.DumpFileBuffer;
        m_exportType = TransferTask.ConcreteType.BulkExport;
        m_exportWorkerModel = CisProxyTransferTask.WorkerModel.NOWORKERS;
      }

    // Similar case: any to Sybase IQ
    } else if ( m_tgtName.equals( "SYBASEIQ" ) ) {
      // For Sybase IQ the txn mode is left at its constructor value.
      if ( importSupporstDataTransferTask( TransferTask.ConcreteType.BulkImport ) ) {
        // file is FILE based (data is dumped/written to pre-defined file locally, then read whole from there)
        m_importType = TransferTask.ConcreteType.BulkImport;
        m_bufferType = TransferTask.ConcreteType.FileBuffer;
        m_bufferWorkerModel = CisProxyTransferTask.WorkerModel.CREATEWORKERS;
      }
    }

    // Similar case: any to Netezza
    else if ( m_tgtName.equals( "NETEZZA" ) ) {
      m_createTableInSeparateTxn = true;
      // Bulk import is chosen here without asking the target whether it supports it.
      m_importType = TransferTask.ConcreteType.BulkImport;
      m_bufferType = TransferTask.ConcreteType.FileBuffer;
      m_bufferWorkerModel = CisProxyTransferTask.WorkerModel.CREATEWORKERS;
    }

    // teradata (needs a special txn setup)
    else if ( m_tgtName.equals( "TERADATA" ) ) {
      // Teradata creates the table in the current txn but loads data in a separate one. The load
      // setting is applied after the create setting at the end of build().
      m_createTableInSeparateTxn = false;
      m_importDataInSeparateTxn = 1; // true
      if ( importSupporstDataTransferTask( TransferTask.ConcreteType.BulkImport ) ) {
        m_importType = TransferTask.ConcreteType.BulkImport;
      }
    }

    // Oracle: create the target table in a separate txn
    else if ( m_tgtName.equals( "ORACLE" ) ) {
      m_createTableInSeparateTxn = true;
    }

    // SQL Server
    else if ( m_tgtName.equals( "SQLSERVER" ) ) {
      // Unlike Oracle, the separate txn is set only when bulk import is supported. Only this
      // target writes a Unicode buffer file.
      if ( importSupporstDataTransferTask( TransferTask.ConcreteType.BulkImport ) ) {
        m_createTableInSeparateTxn = true;
        m_importType = TransferTask.ConcreteType.BulkImport;
        m_bufferType = TransferTask.ConcreteType.FileBuffer;
        m_bufferWorkerModel = CisProxyTransferTask.WorkerModel.CREATEWORKERS;
        m_bufferUnicode = true;
      }
    }

    // Vertica
    else if ( m_tgtName.equals( "VERTICA" ) ) {
      if ( importSupporstDataTransferTask( TransferTask.ConcreteType.BulkImport ) ) {
        m_createTableInSeparateTxn = true;
        m_importType = TransferTask.ConcreteType.BulkImport;
        m_bufferType = TransferTask.ConcreteType.FileBuffer;
        m_bufferWorkerModel = CisProxyTransferTask.WorkerModel.CREATEWORKERS;
      }
    }

    // Postgres
    else if ( m_tgtName.equals( "POSTGRESQL" ) ) {
      if ( importSupporstDataTransferTask( TransferTask.ConcreteType.BulkImport ) ) {
        m_createTableInSeparateTxn = true;
        m_importType = TransferTask.ConcreteType.BulkImport;
        m_bufferType = TransferTask.ConcreteType.FileBuffer;
        m_bufferWorkerModel = CisProxyTransferTask.WorkerModel.CREATEWORKERS;
      }
    }

    // Handlers are built from the end of the chain backward, because each needs its successor and
    // a file buffer reads its format from the importer.
    CisProxyTransferTask exportSuccessor = null;
    importHandler = createImportHandler();
    bufferHandler = createBufferingHandler(importHandler);

    // transformHandler is always null here, so only the importer's type system decides. A non-CIS
    // importer gets a transform between export and buffer.
    if ( transformHandler == null && importHandler.getImportDataTypeSystem() != TransferTask.DataTypeSystem.CISTYPE ) {
      // the importer does not take CIS types: put a transform step before the buffer
      transformHandler = createTransformHandler(bufferHandler);
    }

    if ( transformHandler != null ) {
      exportSuccessor = transformHandler;
    } else {
      exportSuccessor = bufferHandler;
    }

    // Only a Teradata source may switch to bulk export here. Without a source connection the
    // exporter is always cursor-based, since there is no source datasource to create it.
    if ( m_srcConn != null ) {
      if ( m_srcName.equals( "TERADATA" ) ) {
        if ( exportSupportsDataTransferTask( TransferTask.ConcreteType.BulkExport ) ) {
          m_exportType = TransferTask.ConcreteType.BulkExport;
        }
      }
    } else {
      m_exportType = TransferTask.ConcreteType.CursorExport;
    }
    exportHandler = createExportHandler(exportSuccessor);

    dataTransfer = new CISProxyDataTransferImpl(m_tgtTable, m_srcConn, m_tgtConn,
                                                exportHandler, transformHandler, bufferHandler, importHandler,
                                                m_createTableInSeparateTxn);

    // pipe and dump file names follow the buffer handler's name
    if ( bufferHandler.isAPipeHandler() && importHandler.canReadFromPipe() ) {
      importHandler.setPipeName( bufferHandler.getName() );
    }
    if ( exportHandler.dumpsToFile() ) {
      exportHandler.setDumpFile( bufferHandler.getName() );
    }
    if ( transformHandler != null ) {
      // The transform converts from the exporter's type system to the importer's.
      transformHandler.setSrcType( exportHandler.getExportedDataTypeSystem() );
      transformHandler.setDstType( importHandler.getImportDataTypeSystem() );
    }

    // The import txn mode follows table creation unless m_importDataInSeparateTxn was set.
    importHandler.setInSeparateTxn(m_createTableInSeparateTxn);
    if ( m_importDataInSeparateTxn != -1 ) {
      if (m_importDataInSeparateTxn != 0) {
        importHandler.setInSeparateTxn(true);
      } else {
        importHandler.setInSeparateTxn(false);
      }
    }
    ((DataTransferImpl)dataTransfer).setKeepTargetTable( keepTempFileTables );
    return dataTransfer;
  }

  /**
   * Build the external DataTransfer for this transfer (native link between source and target)
   * @return an external datatransfer or nothing
   */
  private DataTransfer buildExternalDataTransfer() {

    String linkName = null;

    // Only these same-kind pairs can use a native link. Any other pair, or a missing link, returns
    // null and build() falls through to the proxied tasks.
    if ( m_srctgt.equals( "ORACLEORACLE" )
      || m_srctgt.equals( "SYBASEIQSYBASEIQ" )
      || m_srctgt.equals( "VERTICAVERTICA" )
      || m_srctgt.equals( "POSTGRESQLPOSTGRESQL" ) ) {
      if ((linkName = externalSupportsDataTransfer()) != null) {
        // The source datasource creates the external transfer. Its txn mode comes only from the
        // constructor.
        ExternalDataTransferImpl instance = (ExternalDataTransferImpl) m_srcDs.createExternalDataTransfer();
        instance.initialize(m_tgtTable, m_srcConn, m_tgtConn, m_createTableInSeparateTxn);
        instance.setLinkName(linkName);
        return instance;
      }
    }
    return null;
  }

  /**
   * Looks up the native link between source and target datasources
   * @return the link name or null if there is none
   */
  private String externalSupportsDataTransfer() {
    String linkName = null;
    // Vertica looks up the link from source to target, the others from target to source, so
    // direction matters when adding a pair.
    if ( m_srctgt.equals( "ORACLEORACLE" )
      || m_srctgt.equals( "SYBASEIQSYBASEIQ" )
      || m_srctgt.equals( "POSTGRESQLPOSTGRESQL" ) ) {
      linkName = m_tgtDs.getNativeLinkTo(m_srcDs);
    } else if ( m_srctgt.equals( "VERTICAVERTICA" ) ) {
      // Vertica: the link is looked up from the source side
      linkName = m_srcDs.getNativeLinkTo(m_tgtDs);
    }
    return linkName;
  }

  /**
   * -1 means not set, 0 means import in the same txn, and any other value means import in a
   * separate txn.
   */
  private int m_importDataInSeparateTxn = -1;
  private String m_srcName;
  private String m_tgtName;
  private String m_srctgt;

  /**
   * These are the defaults when no branch in build() overrides them: generic datasource export and
   * import, and an in-memory buffer without workers.
   */
  private CisProxyTransferTask.WorkerModel m_importWorkerModel = CisProxyTransferTask.WorkerModel.ACCEPTVOLUNTEERWORKERS;
  private TransferTask.ConcreteType m_importType = TransferTask.ConcreteType.DataSrcImport;
  private CisProxyTransferTask.WorkerModel m_exportWorkerModel = CisProxyTransferTask.WorkerModel.CREATEWORKERS;
  private TransferTask.ConcreteType m_exportType = TransferTask.ConcreteType.DataSrcExport;
  private TransferTask.ConcreteType m_bufferType = TransferTask.ConcreteType.InMemoryBuffer;
  private CisProxyTransferTask.WorkerModel m_bufferWorkerModel = CisProxyTransferTask.WorkerModel.NOWORKERS;
  private boolean m_bufferUnicode;
  private boolean m_bufferPipe;

  /**
   * Create an data transfer component handler. This component handler represents our export handler.
   * In ETL-like terms this would be the extract component of the data transfer.
   * @param nextDFlower - next data flow operator in the data transfer sequence.
   * @return data transfer component handler
   */
  private DataExportHandlerImpl createExportHandler(CisProxyTransferTask nextDFlower) {
    String taskName;
    DataExportHandlerImpl result;
    // Cursor export is built locally and never touches m_srcDs. Every other type is created by the
    // source datasource and named as adapter name plus type.
    if (TransferTask.ConcreteType.CursorExport.equals(m_exportType)) {
      result = new CursorDataExportHandlerImpl();
      taskName = "CursorDataExport";
    } else {
      result = (DataExportHandlerImpl) m_srcDs.createCISProxyDataTransferTask( m_exportType );
      taskName = m_srcDs.getAdapterName() + m_exportType.name();
    }
    result.initialize(m_tgtTable, m_srcConn, m_tgtConn, m_exportWorkerModel, nextDFlower, taskName );
    return result;
  }

  /**
   * Create an data transfer component handler. This component handler represents our import handler.
   * In ETL-like terms this would be the load component of the data transfer.
   * @return data transfer component handler
   */
  private DataImportHandlerImpl createImportHandler() {
    // The importer ends the chain, so it has no successor. Its pipe flag matches the one given to
    // a dump buffer.
    DataImportHandlerImpl result = (DataImportHandlerImpl) m_tgtDs.createCISProxyDataTransferTask(m_importType);
    String taskName = m_tgtDs.getAdapterName() + m_importType.name();
    result.setPipeHandler(m_bufferPipe);
    result.initialize(m_tgtTable, m_srcConn, m_tgtConn, m_importWorkerModel, null, taskName );
    return result;
  }

  /**
   * Determies wether the target datasource supports a given type of data transfer task
   * @param concreteType - the given data transfer task type.
   * @return true if data transfer task type is supported by target data source
   */
  private boolean importSupporstDataTransferTask(TransferTask.ConcreteType concreteType) {
    // The answer depends on the target table and the source cardinality, so one pair may get
    // different tasks for different row counts.
    return m_tgtDs.supportsDataTransferTask( concreteType, m_tgtTable, m_srcCardinality);
  }

  /**
   * Determies wether the source datasource supports a given type of data transfer task
   * @param concreteType - the given data transfer task type.
   * @return true if data transfer task type is supported by source data source
   */
  private boolean exportSupportsDataTransferTask(TransferTask.ConcreteType concreteType) {
    // Local transfers have no source datasource, so no export task counts as supported and
    // branches needing bulk export keep the defaults.
    if (m_srcDs == null) return false;
    return m_srcDs.supportsDataTransferTask(concreteType, m_tgtTable, m_srcCardinality);
  }

  /**
   * Create an data transfer component handler. This component handler represents our buffer handler.
   * @param nextDFlowOperator - the next logical operator in the data transfer sequence
   * @return data transfer component handler
   */
  private DataBufferingHandlerImpl createBufferingHandler(CisProxyTransferTask nextDFlowOperator) {
    // For example, a FileBuffer gets the task name "DataBufferingFileBuffer".
    String taskName = "DataBuffering" + m_bufferType.name();
    DataBufferingHandlerImpl result = null;
    if (m_bufferType.equals(TransferTask.ConcreteType.InMemoryBuffer)) {
      result = new InMemoryDataBufferingHandlerImpl();
    }
    else if (m_bufferType.equals(TransferTask.ConcreteType.FileBuffer)) {
      FileDataBufferingHandlerImpl fileDataBuffer = new FileDataBufferingHandlerImpl();
      // The file format comes from the successor so the file matches what it reads. Absent
      // properties keep the buffer's own defaults.
      String ni = nextDFlowOperator.getProperty("NullIndicator");
      if (ni != null) fileDataBuffer.setNullIndicator( ni );
      ni = nextDFlowOperator.getProperty("RowDelimiter");
      if (ni != null) fileDataBuffer.setRowDelimiter( ni );
      ni = nextDFlowOperator.getProperty("ColumnDelimiter");
      if (ni != null) fileDataBuffer.setColumnDelimiter( ni );
      fileDataBuffer.setUnicode( m_bufferUnicode );
      ni = nextDFlowOperator.getProperty("LastColumnNeedDelimiter");
      if (ni != null) fileDataBuffer.setLastColumnNeedDelimiter( ni );
      ni = nextDFlowOperator.getProperty("EmptyStringIndicator");
      if (ni != null) fileDataBuffer.setEmptystrIndicator( ni );
      result = fileDataBuffer;
    }
    else if (m_bufferType.equals(TransferTask.ConcreteType.DumpFileBuffer)) {
      result = new DumpFileDataBufferingHandlerImpl();
      ((DumpFileDataBufferingHandlerImpl)result).setPipe(m_bufferPipe);
    }
    result.initialize(m_tgtTable, m_srcConn, m_tgtConn, m_bufferWorkerModel, nextDFlowOperator, taskName);
    return result;
  }

  /**
   * Create an data transfer component handler. This component handler represents our transform handler.
   * In ETL-like terms this would be the transform component of the data transfer.
   * @param nextDFlowOperator - the next logical operator in the data transfer sequence
   * @return data transfer component handler
   */
  private DataTransformHandlerImpl createTransformHandler(CisProxyTransferTask nextDFlowOperator) {
    DataTransformHandlerImpl instance = new DataTransformHandlerImpl();
    // The transform runs with no workers of its own.
    instance.initialize(m_tgtTable, m_srcConn, m_tgtConn, CisProxyTransferTask.WorkerModel.NOWORKERS, nextDFlowOperator, "DataTransformHandler");
    return instance;
  }

  /**
   * Given an Adapter name - return it's cannonical representation
   * @param adapterName
   * @return the canonicalized adapter name
   */
  private static String canonicalizeAdapterName(final String adapterName) {
    // Null stays null, and the first match in this order wins, e.g. a name containing both
    // "oracle" and "postgresql" becomes ORACLE. Unmatched names come back unchanged, case
    // included.
    String result = adapterName;
    if (result == null) return null;
    if (result.toLowerCase().indexOf("oracle") >= 0) result = "ORACLE";
    else if (result.toLowerCase().indexOf("netezza") >= 0) result = "NETEZZA";
    else if (result.toLowerCase().indexOf("sybase iq") >= 0) result = "SYBASEIQ";
    else if (result.toLowerCase().indexOf("teradata") >= 0) result = "TERADATA";
    else if (result.toLowerCase().indexOf("sql server") >= 0) result = "SQLSERVER";
    else if (result.toLowerCase().indexOf("vertica") >= 0) result = "VERTICA";
    else if (result.toLowerCase().indexOf("postgresql") >= 0) result = "POSTGRESQL";
    return result;
  }

  /**
   * Does the target data source support these source types ?
   * @param targetDsMetaInfo the target datasource metadata
   * @param sourceTypes the source types we want to move to the target datasource
   * @param errorMsg receives the error message if a type is not supported
   * @return true if conversion is possible
   */
  public static boolean supportsDataTransfer( QEDataSourceMetaInfo targetDsMetaInfo, RecordDataType sourceTypes, StringBuffer errorMsg ) {
    // An empty record counts as supported. The first type that throws anything stops the loop and
    // appends its message (the text "null" if it has none) to errorMsg without clearing it, then
    // false is returned.
    boolean supports = true;
    try {
      for ( RecordElement element : sourceTypes.getElements() ) {
        targetDsMetaInfo.getDataSourceMetaInfo().getCompatibleNativeDataType( element.getDataType() );
      }
    }

    // something happened trying to verify datatype compatibility

    catch ( Throwable t ) {
      errorMsg.append( t.getMessage() );
      supports = false;
    }

    return supports;
  }
}
