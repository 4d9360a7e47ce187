/*
 * Pairs one parsed composite DDL statement with the native DDL text generated for it, plus a flag
 * that tells the executor whether drop errors may be ignored. The type checks look at the
 * statement class first and then search the native text, so a step whose statement has another
 * type is still classified by its SQL.
 */
package com.telrator.server.ddl;

import com.telrator.cdms.services.parser.CreateTable;
import com.telrator.cdms.services.parser.DdlStatement;
import com.telrator.cdms.services.parser.DropIndex;
import com.telrator.cdms.services.parser.DropTable;
import com.telrator.common.repository.Path;

public final class DDLStep {

  private final DdlStatement compositeDDL;
  private final String nativeDDL;
  private boolean ignoreDropErrors;

  public DDLStep(DdlStatement compositeDDL, String nativeDDL) {
    this.compositeDDL = compositeDDL;
    this.nativeDDL = nativeDDL;
  }

  public DdlStatement getCompositeDDL() {
    return compositeDDL;
  }

  public boolean shouldIgnoreDropErrors() {
    return ignoreDropErrors;
  }

  public void setIgnoreDropErrors(boolean ignoreDropTableErrors) {
    this.ignoreDropErrors = ignoreDropTableErrors;
  }

  public String getNativeDDL() {
    return nativeDDL;
  }

  public boolean isDropTable () {
    // For example, a step whose text contains "DROP TABLE" counts as a drop table even when its
    // statement is not a DropTable. The match is case-sensitive.
    return compositeDDL instanceof DropTable || (nativeDDL != null && nativeDDL.contains("DROP TABLE"));
  }

  public boolean isDropIndex () {
    return compositeDDL instanceof DropIndex || (nativeDDL != null && nativeDDL.contains("DROP INDEX"));
  }

  public boolean isCreateTable() {
    return compositeDDL instanceof CreateTable || (nativeDDL != null && (nativeDDL.contains("CREATE TABLE")||nativeDDL.contains("CREATE MULTISET TABLE")));
  }

  public String getCreateTableName(){
    // Gives a name only for a CreateTable statement whose native text is null or holds a CREATE
    // TABLE keyword. The name is a path built from the root over the statement's table path parts.
    // Every other step returns null.
    if(compositeDDL != null && compositeDDL instanceof CreateTable && (nativeDDL == null || (nativeDDL.contains("CREATE TABLE") || nativeDDL.contains("CREATE MULTISET TABLE")))){
      String[] parts =((CreateTable)compositeDDL).getTablePath();
      assert(parts != null) : "CIS path not found in CreateTable: " + compositeDDL;
      
      Path p = new Path(Path.ROOT,parts);
      return p.toString();
    }
    return null;
  }
}
