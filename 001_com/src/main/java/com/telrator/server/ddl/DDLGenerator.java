/*
 * Turns parsed composite DDL statements for one data source into native DDL steps. The static
 * generateNativeDDL builds one generator per call and feeds each statement to generateDDL. For
 * each statement, generateDDL adds the listener's pre steps, then the statement's own step, then
 * the listener's post steps. TableDDLGenerator renders table statements and IndexDDLGenerator
 * renders index statements, both built from the same meta info and query context.
 */
package com.telrator.server.ddl;

import com.telrator.cdms.services.parser.AlterTable;
import com.telrator.cdms.services.parser.CreateIndex;
import com.telrator.cdms.services.parser.CreateTable;
import com.telrator.cdms.services.parser.DdlStatement;
import com.telrator.cdms.services.parser.DropIndex;
import com.telrator.cdms.services.parser.DropStatement;
import com.telrator.cdms.services.parser.DropTable;
import com.telrator.common.logging.Logger;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.util.QEDataSourceMetaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes in a composite DDL statement and returns the native DDL equivalent.
 */

public final class DDLGenerator extends AbstractDDLGenerator {

  /**
   * Obtained from the meta info, so a data source can add its own steps around each statement.
   * When it is null, no extra steps are added.
   */
  private final Listener listener;
  private static final Logger logger = Logger.getLogger (DDLGenerator.class);

  private DDLGenerator (QEDataSourceMetaInfo metaInfo, QueryExecutionContext queryContext) {
    super (metaInfo,queryContext);
    listener = metaInfo.getListener (this);
  }
  /**
   * Generates the native DDL equivalent of Composite DDL statements, taking into account the capabilities of the
   * target data source on which these DDL statements will be executed.
   *
   * @param compositeDDLStatements The original Composite DDL statements that were submitted for execution
   * @param metaInfo The QE metaInfo object for the target data source
   * @return The equivalent native DDL steps
   */

  static List<DDLStep> generateNativeDDL(List<DdlStatement> compositeDDLStatements, QEDataSourceMetaInfo metaInfo, QueryExecutionContext ctx) {
    // Steps keep the order of the input statements, and each statement's pre, own and post steps
    // stay next to each other.
    List<DDLStep> result = new ArrayList<DDLStep>();
    DDLGenerator ddlGenerator = new DDLGenerator(metaInfo, ctx);

    for (DdlStatement ddlStatement : compositeDDLStatements) {
      result.addAll(ddlGenerator.generateDDL (ddlStatement));
    }
    return result;
  }

  private List<DDLStep> generateDDL (DdlStatement ddlStatement) {
    List<DDLStep> result = new ArrayList<DDLStep>();
    if (listener != null) {
      List<DDLStep> l = listener.preGenerateDDL(ddlStatement);
      result.addAll(l);
    }
    StringBuffer buf = new StringBuffer();
    generateDDL(ddlStatement, buf);
    String nativeDDL = buf.toString();
    if (logger.isDebug()) {
      logger.debug("Generated native DDL is " + nativeDDL);
    }

    DDLStep ddlStep = new DDLStep(ddlStatement, nativeDDL);
    // Only DROP ... IF EXISTS statements get the flag. DDLEngine.executeNativeDDL may then skip a
    // "does not exist" error for such a step and go on to the next one.
    if (ddlStatement instanceof DropStatement) {
      if (((DropStatement) ddlStatement).isIfExists()) {
        ddlStep.setIgnoreDropErrors(true);
      }
    }
    result.add(ddlStep);
    if (listener != null) {
      result.addAll(listener.postGenerateDDL(ddlStatement));
    }
    return result;
  }

  private void generateDDL (DdlStatement ddlStatement, StringBuffer buf) {
    // A statement of any other type appends nothing, so it still yields a step whose native DDL is
    // an empty string.
    if (ddlStatement instanceof CreateTable || ddlStatement instanceof AlterTable || ddlStatement instanceof DropTable) {
      TableDDLGenerator tg = new TableDDLGenerator (getMetaInfo(), getQueryContext());
      if (ddlStatement instanceof CreateTable) {
        buf.append(tg.generateCreateTableDDL((CreateTable) ddlStatement));
      }
      else if (ddlStatement instanceof AlterTable) {
        buf.append(tg.generateAlterTableDDL((AlterTable) ddlStatement));
      }
      else if (ddlStatement instanceof DropTable) {
        buf.append(tg.generateDropTableDDL((DropTable) ddlStatement));
      }
      else {
        throw new IllegalStateException("Unsupported DDL statement " + ddlStatement);
      }
    }
    else if (ddlStatement instanceof CreateIndex || ddlStatement instanceof DropIndex) {
      IndexDDLGenerator ig = new IndexDDLGenerator (getMetaInfo(), getQueryContext());
      if (ddlStatement instanceof CreateIndex) {
        buf.append(ig.generateCreateIndexDDL((CreateIndex) ddlStatement));
      }
      else if (ddlStatement instanceof DropIndex) {
        buf.append(ig.generateDropIndexDDL((DropIndex) ddlStatement));
      }
      else {
        throw new IllegalStateException("Unsupported DDL statement " + ddlStatement);
      }
    }
  }



  /**
   * Both methods must return a list, not null, because their results are passed straight to
   * addAll.
   */
  public interface Listener {
    List<DDLStep> preGenerateDDL(DdlStatement compositeDDL);
    List<DDLStep> postGenerateDDL(DdlStatement compositeDDL);
  }
}
