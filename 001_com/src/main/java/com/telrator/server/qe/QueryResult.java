package com.telrator.server.qe;

import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;

import java.util.List;

/**
 * The rows of an executed query, read through the root operator of its plan, with what its
 * stats need: the plan nodes, the resources read, and the time the client took between rows.
 * When the whole query went to one data source as one SQL scan, getSqlScanCursor gives that
 * source's cursor itself.
 */
public class QueryResult implements TableCursor {
  private final QueryExecutionContext qec;
  private final TableCursor root;
  private final TableCursor sqlScanCursor;
  private final boolean select;
  private final List<QueryPlanNode> planNodes;
  private final int[] dependencyIds;
  private final long openTime = System.currentTimeMillis();
  private long serverTime;
  private long closeTime;
  private long shutdownTime;
  private long rows;

  public QueryResult(QueryExecutionContext qec, TableCursor root, TableCursor sqlScanCursor, boolean select,
      List<QueryPlanNode> planNodes, int[] dependencyIds) {
    this.qec = qec;
    this.root = root;
    this.sqlScanCursor = sqlScanCursor;
    this.select = select;
    this.planNodes = planNodes;
    this.dependencyIds = dependencyIds;
  }

  public QueryExecutionContext getQueryExecutionContext() {
    return qec;
  }

  public boolean isSelectStatement() {
    return select;
  }

  public TableCursor getSqlScanCursor() {
    return sqlScanCursor;
  }

  public List<QueryPlanNode> getPlanNodes() {
    return planNodes;
  }

  public int[] getDependencyIds() {
    return dependencyIds;
  }

  public long getCloseTime() {
    return closeTime;
  }

  public long getShutdownTime() {
    return shutdownTime;
  }

  /** The time the query was open but not producing rows, that is, waiting for its client. */
  public synchronized long getClientTime() {
    long end = closeTime > 0 ? closeTime - shutdownTime : System.currentTimeMillis();
    return Math.max(0, end - openTime - serverTime);
  }

  public RecordDataType getDataType() {
    return root.getDataType();
  }

  public Value[] createValueArray() {
    return root.createValueArray();
  }

  public synchronized boolean next(Value[] record) {
    long start = System.currentTimeMillis();
    try {
      boolean more = root.next(record);
      if (more)
        rows++;
      if (!planNodes.isEmpty()) {
        planNodes.get(0).setNumRows(rows);
        if (!more)
          planNodes.get(0).setDone(true);
      }
      return more;
    } finally {
      serverTime += System.currentTimeMillis() - start;
    }
  }

  public void cancel() {
    root.cancel();
  }

  public synchronized boolean isClosed() {
    return closeTime > 0;
  }

  public synchronized void close() {
    if (closeTime > 0)
      return;
    long start = System.currentTimeMillis();
    root.close();
    closeTime = System.currentTimeMillis();
    shutdownTime = closeTime - start;
    if (!planNodes.isEmpty()) {
      planNodes.get(0).setTotalTime(closeTime - openTime);
      planNodes.get(0).setDone(true);
    }
  }

  public boolean isResettable() {
    return root.isResettable();
  }

  public void reset() {
    root.reset();
    rows = 0;
  }
}
