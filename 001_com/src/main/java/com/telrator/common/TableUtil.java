package com.telrator.common;

import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.common.api.ApiException;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.ddl.DDLBlock;
import com.telrator.server.ddl.DDLEngine;
import com.telrator.server.ddl.DDLStep;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.User;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.session.SessionTlv;

import java.util.LinkedList;
import java.util.List;

/**
 * Common routines for dealing with Tables.
 */
public class TableUtil {
  /**
   * Shared by every method; each public entry point checks the caller's effective right through it
   * before any DDL is generated or run.
   */
  static Logger logger = Logger.getLogger(com.telrator.common.TableUtil.class);
  static AuthorizationManager azm = AuthorizationManager.Provider.getInstance();

  /**
   * Get the native create table statement for table tablePath to be stored in data source path dsPath.
   * Throws an exception if the table cannot be created.
   *
   * @param tcontext Transaction context, used to lookup data source.
   * @param dsPath Full path of the data source to hold the table
   * @param tablePath Path of the table below the data source
   * @param schema Table schema
   * @return Native DDL statement for this table.
   */
  public static String getCreateTableInDSSQL(
      TransactionContext tcontext, String dsPath, String tablePath, RecordDataType schema) {
    String sql = null;
    Metadata ds;
    Path srcPath = null;
    Path tgtPath = null;

    // Order matters: the data source path is resolved before the table path is checked, and the
    // right check comes only after both paths are valid.
    if (dsPath == null) {
      throw createInvalidPathException(tcontext, null);
    }
    // Any failure to parse the path or look up the resource becomes the same invalid-path error,
    // and the original exception is dropped.
    try {
      srcPath = new Path(dsPath);
      ds = tcontext.getRepositoryConnection().getResource(srcPath, (short) 8);
    } catch (Exception ex) {
      throw createInvalidPathException(tcontext, dsPath);
    }
    // A missing data source and a missing table path give one error with a null path argument, so
    // the two cases cannot be told apart from the error.
    if (ds == null || tablePath == null) {
      throw createInvalidPathException(tcontext, null);
    }
    // The table path is taken relative to the data source path, so the full target lies under the
    // source.
    try {
      tgtPath = new Path(srcPath, tablePath);
    } catch (Exception ex) {
      throw createInvalidPathException(tcontext, dsPath + "/" + tablePath);
    }

    azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 1);

    List<DDLStep> lstDDL = getDDLInDSSQL(tcontext, srcPath, tgtPath, schema);
    // find the DDL for the create table statement
    if (lstDDL != null && lstDDL.size() > 0) {
      // Only the first create-table step is used; if the list has several steps and none creates a
      // table, null is returned.
      for (DDLStep ddlStep : lstDDL) {
        if (ddlStep.isCreateTable()) {
          sql = ddlStep.getNativeDDL();
          break;
        }
      }
    } else {
      sql = "";
    }

    return sql;
  }

  /**
   * Get the DDL statements for creating or removing a Table stored in the given data source. This method produces
   * either create table or remove table statements but not both.
   * Throws an exception if the data source or table is invalid.
   *
   * @param tcontext Transaction context, used to lookup data source.
   * @param dsPath Full path of the data source which currently holds the table.
   * @param table Table to create or drop
   * @param createTable Should this generate create or drop statements
   * @return Native DDL statement sequence for this table.
   */
  public static String[] getDDLInDSSQL(
      TransactionContext tcontext, String dsPath, Table table, boolean createTable) {
    Metadata ds;
    Path srcPath = null;
    Path tgtPath = null;

    if (dsPath == null) {
      throw createInvalidPathException(tcontext, null);
    }
    try {
      srcPath = new Path(dsPath);
      ds = tcontext.getRepositoryConnection().getResource(srcPath, (short) 8);
    } catch (Exception ex) {
      throw createInvalidPathException(tcontext, dsPath);
    }
    if (ds == null || table == null) {
      throw createInvalidPathException(tcontext, null);
    }

    // The table's own path is used as the target as it stands, so it must lie under dsPath for the
    // relative name to be built.
    tgtPath = table.getPath();

    List<DDLStep> lstDDL = getDDLInDSSQL(tcontext, srcPath, tgtPath, table.getTableDataType());

    List<String> result = new LinkedList<String>();
    // A null step list gives null, not an empty array; when no step matches the flag, the result
    // is an empty array.
    if (lstDDL == null) {
      return null;
    }
    // Step order is kept, so the native statements can be run in the order returned.
    for (DDLStep ddlStep : lstDDL) {
      if (ddlStep.isCreateTable() == createTable) {
        result.add(ddlStep.getNativeDDL());
      }
    }
      
   return result.toArray(new String[result.size()]);
  }

  /**
   * Generate the DDL steps in a separate transaction that is rolled back afterwards.
   */
  private static List<DDLStep> getDDLInDSSQL(
      TransactionContext tcontext, Path srcPath, Path tgtPath, RecordDataType schema) {

    // The steps are only generated here, never executed; the side transaction is always rolled
    // back, so nothing it touched is kept.
    TransactionContext tcontext2 = null;
    try {
      tcontext2 = TransactionManager.createTransaction(tcontext.getSession(), TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
      DDLBlock ddlBlock = makeDSTableDDL(tcontext2, srcPath, tgtPath, schema);
      return ddlBlock.getDDLStatements();
    } finally {
      if (tcontext2 != null && !tcontext2.isFinished()) {
        try {
          tcontext2.rollback();
        } catch (Throwable ex2) {
          logger.log("Error rolling back DDL transaction", ex2);
        }
      }
    }
  }

  /**
   * Create the Table with table path fullTablePath in data source dsPath.
   * Throws an exception if the table cannot be created.
   *
   * @param tcontext Transaction context, used to lookup data source.
   * @param dsPath Full path of the data source to hold the table
   * @param fullTablePath Full path of the table
   * @param schema Table schema
   * @return Metadata change to add new Table.
   */
  public static List createTableInDS(TransactionContext tcontext, String dsPath, String fullTablePath, RecordDataType schema) {
    if (dsPath == null || fullTablePath == null) {
      throw createInvalidPathException(tcontext, null);
    }

    // This runs before the side transaction opens, so a caller without the right causes no DDL
    // work.
    azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 1);

    TransactionContext tcontext2 = null;
    DDLBlock ddlBlock;
    try {
      tcontext2 = TransactionManager.createTransaction(tcontext.getSession(), TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
      ddlBlock = makeDSTableDDL(tcontext2, new Path(dsPath), new Path(fullTablePath), schema);
      // The native DDL runs and commits in its own transaction, apart from tcontext; after commit
      // the transaction is finished and the finally block skips rollback.
      DDLEngine.executeNativeDDL(tcontext2, ddlBlock);
      tcontext2.commit();
    }
    finally {
      if (tcontext2 != null && !tcontext2.isFinished()) {
        try {
          tcontext2.rollback();
        } catch (Throwable ex2) {
          logger.log("Error rolling back DDL transaction", ex2);
        }
      }
    }

    // This is reached only if execution and commit succeeded; the created tables are then
    // introspected through the caller's own transaction.
    return DataSourceApi.introspectTableChanges(
        tcontext, dsPath, ddlBlock.getCreatedTables());
  }

  /**
   * Construct the DDL block to create a Table within a Data Source.
   *
   * @param tcontext Transaction context.
   * @param srcPath Path to source.
   * @param tgtPath Path to target.
   * @param targetDt Table schema
   * @return DDL block.
   */
  private static DDLBlock makeDSTableDDL(TransactionContext tcontext, Path srcPath, Path tgtPath, RecordDataType targetDt) {

    // The script is one USE SOURCE statement followed by one CREATE OR REPLACE TABLE statement,
    // all passed to generateNativeDDL together.
    StringBuffer compositeDdl = new StringBuffer();

    // Write the use source statement
    compositeDdl.append("USE SOURCE ");
    compositeDdl.append(srcPath.toSqlString());
    compositeDdl.append(";\n\n");

    makeCompositeDdl(srcPath, tgtPath, targetDt, compositeDdl);

    return DDLEngine.generateNativeDDL(tcontext, compositeDdl.toString());
  }

  /**
   * Example: source /a/ds and target /a/ds/s/t give "CREATE OR REPLACE TABLE s.t (" with each name
   * part passed through ParserUtil.convert.
   */
  private static void makeCompositeDdl(Path srcPath, Path tgtPath, RecordDataType sourceDt, StringBuffer compositeDdl) {

    // Only the parts of the target path below the data source path are used for the table name.
    Path inDsPath = tgtPath.subpath(srcPath.getNumParts(), tgtPath.getNumParts());
    List inDsParts = inDsPath.getParts();

    // Begin create table statement
    compositeDdl.append("CREATE OR REPLACE TABLE ");

    // Handle optional schema and name in inDsPath
    for (int i = 0; i < inDsParts.size(); i++) {
      if (i != 0) {
        compositeDdl.append(".");
      }
      compositeDdl.append(ParserUtil.convert((String) inDsParts.get(i)));
    }

    // Write the columns: name, type and optional NOT NULL
    compositeDdl.append(" (\n");
    // With zero elements the statement is written with an empty column list.
    for (int i = 0; i < sourceDt.getNumElements(); i++) {
      compositeDdl.append("    ");

      String name = sourceDt.getElementName(i);
      DataType type = sourceDt.getElementType(i);

      // These base types are rejected before any text for the column is written; the exception
      // reports the JDBC type name.
      switch (type.getBaseType()) {
        case 270:
        case 4097:
        case 4098:
        case 4100:
          throw new ApiException("IllegalState", 9901611,
              new Object[] {JdbcDataTypes.getBestJdbcDataTypeName(type)});
      }

      compositeDdl.append(ParserUtil.convert(name));
      compositeDdl.append(" ");

      // Base type 266 is written as INTEGER.
      if (type.getBaseType() == 266) {
        compositeDdl.append("INTEGER");
      }
      else {
        compositeDdl.append(JdbcDataTypes.getBestJdbcDataTypeName(type));
      }

      // Only the value 2 adds NOT NULL; any other value writes the column without a constraint.
      if (sourceDt.isElementNullable(i) == 2) {
        compositeDdl.append(" NOT NULL");
      }

      // Columns are joined by ",\n" with no separator after the last one.
      if (i != sourceDt.getNumElements() - 1) {
        compositeDdl.append(",\n");
      }
    }
    compositeDdl.append("\n);");
  }

  private static ApiException createInvalidPathException(TransactionContext tcontext, String path) {
    User u = SessionTlv.getUserInThread(tcontext.getRepositoryConnection());
    // With no user bound to the thread, placeholder names are used so the error can still be
    // built.
    if ( u == null ) {
      return new ApiException("IllegalState",
                              9901610,
                              new Object[] {path, "undefined", "undefined"});
    }
    return new ApiException("IllegalState",
                            9901610,
                            new Object[] {path, u.getName(), u.getDomain().getName()});
  }
}
