/*
 * Holds a statement's estimated row count, row size and execution time, which are read only
 * through getters.
 */
package com.telrator.cdms.datasource.costestimations;

public class SQLExecCostInfo {
  /**
   * Both constructors overwrite the first two defaults; only executionTimeInMillis keeps its
   * Long.MAX_VALUE default, and only when the two-argument constructor is used.
   */
  private long numberOfRows = Long.MAX_VALUE - 1;  
  private long rowSizeInBytes = Long.MAX_VALUE;
  private long executionTimeInMillis = Long.MAX_VALUE;
  
  public SQLExecCostInfo(long numberOfRows, long rowSizeInBytes, long executionTimeInMillis) {
    this.numberOfRows = numberOfRows;
    this.rowSizeInBytes = rowSizeInBytes;
    this.executionTimeInMillis = executionTimeInMillis;
  }
  
  public SQLExecCostInfo(long numberOfRows, long rowSizeInBytes) {
    this.numberOfRows = numberOfRows;
    this.rowSizeInBytes = rowSizeInBytes;
  }
  
  public long getNumberOfRows() {
    return numberOfRows;
  }
  
  public long getRowSizeInBytes() {
    return rowSizeInBytes;
  }
  
  public long getExecutionTimeInMillis() {
    return executionTimeInMillis;
  }
}
