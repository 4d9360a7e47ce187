/*
 * Lets a data source report a query plan and an estimated execution cost for SQL text.
 */
package com.telrator.cdms.datasource.costestimations;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ExecutionInfo {
  public ResultSet planInfo(String sqlStr);  
  public SQLExecCostInfo costSqlExec(String sqlStr) throws SQLException;
}
