/*
 * Holds the native DDL steps for one data source, along with that source's path, type and id.
 * Blocks link through nextBlock to form a singly linked chain, one block per source. DDLEngine
 * walks the chain with getNextBlock, and execute hands this block to DDLEngine.executeNativeDDL.
 */
package com.telrator.server.ddl;

import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.List;

public class DDLBlock {
  /**
   * Null marks the last block in the chain.
   */
  private DDLBlock          nextBlock; // Determines next node to be executed
  private String            path;
  private String            dataSourceType;
  private int               dataSourceId;
  private List<DDLStep>     ddlStatements;

  public DDLBlock (String path, String dataSourceType, List<DDLStep> ddlStatements, int dataSourceId) {
    this.path = path;
    this.dataSourceType = dataSourceType;
    this.dataSourceId = dataSourceId;
    this.ddlStatements = ddlStatements;
  }

  public void execute(TransactionContext tcontext){
    DDLEngine.executeNativeDDL(tcontext,this);
  }
  /**
   * This returns the node which needs to be executed after the current node has been executed
   */
  public DDLBlock getNextBlock() {
    return nextBlock;
  }

  public void setNextBlock(DDLBlock nextBlock) {
    this.nextBlock = nextBlock;
  }

  public int getDataSource(){
    return dataSourceId;
  }

  public List<DDLStep> getDDLStatements() {
    return ddlStatements;
  }

  public void setDDLStatements(List<DDLStep> ddlStatements) {
    this.ddlStatements = ddlStatements;
  }

  public String getPath(){
    return path;
  }

  /**
   * Ends each step's native DDL with a semicolon and a newline, and puts one more newline between
   * steps, so steps A and B give "A;\n\nB;\n". An empty list gives an empty string.
   */
  public String toNativeDDLString() {
    List<DDLStep> statements = getDDLStatements();
    StringBuilder nativeDdl = new StringBuilder();

    for (DDLStep step : statements){
      if (nativeDdl.length() != 0){
        nativeDdl.append('\n');
      }
      nativeDdl.append(step.getNativeDDL()).append(";\n");
    }
    return nativeDdl.toString();
  }

  public String getDataSourceType(){
    return dataSourceType;
  }

  public void setDataSourceType(String dataSourceType){
    this.dataSourceType = dataSourceType;
  }

  /**
   * Collects the path of each step that getCreateTableName reports as a created table. A null
   * statement list gives an empty list.
   */
  public List<String> getCreatedTables(){
    List<String> createdTables = new ArrayList<>();
    if (ddlStatements != null){
      for (DDLStep s: ddlStatements){
        String name =  s.getCreateTableName();
        if (name != null){
          createdTables.add(name);
        }
      }
    }
    return createdTables;
  }
}
