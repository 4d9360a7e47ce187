package com.telrator.server.qe.physical.dataship;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.common.logging.Logger;
import com.telrator.server.request.TransactionContext;

/**
 * A temporary table that data shipping created in a data source, to be dropped when the
 * transaction that created it ends.
 */
public class TempTableInfo {
  private static Logger logger = Logger.getLogger(TempTableInfo.class);

  private final TransactionContext tcontext;
  private final DataSource dataSource;
  private final String nativeTableName;

  public TempTableInfo(TransactionContext tcontext, DataSource dataSource, String nativeTableName) {
    this.tcontext = tcontext;
    this.dataSource = dataSource;
    this.nativeTableName = nativeTableName;
  }

  /** Drops the table in its own transaction of the source; a failure is logged. */
  public void deleteTempTable() {
    try {
      dataSource.getDataSourceConnection(tcontext).executeInSeparateTxn("DROP TABLE " + nativeTableName, false);
    } catch (Exception e) {
      logger.log("Could not drop temporary table " + nativeTableName + " in " + dataSource.getPath(), e);
    }
  }
}
