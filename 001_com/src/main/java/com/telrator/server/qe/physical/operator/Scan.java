package com.telrator.server.qe.physical.operator;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.PreparedWork;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.QueryPlanNode;
import com.telrator.server.request.TransactionContext;

/**
 * Reads rows from a data source with a native SQL query, through the connection that the
 * transaction holds for the source (opening one when it has none). Its plan node (type SCAN)
 * shows the SQL, the source's path, type and adapter, and counts the rows and the time spent.
 */
public class Scan implements TableCursor {
  private final QueryPlanNode node;
  private final TableCursor cursor;
  private final long openTime;
  private long firstRowTimestamp = -1;
  private long rows;
  private boolean closed;

  public Scan(QueryExecutionContext qec, DataSource dataSource, String sql) {
    this(qec, dataSource, sql, new Value[0]);
  }

  /** The query with its parameters (?) bound to the values, in their order. */
  public Scan(QueryExecutionContext qec, DataSource dataSource, String sql, Value[] parameters) {
    this.node = new QueryPlanNode("SCAN", this);
    node.setInfo(0, sql);
    node.setInfo(1, dataSource.getPath().toString());
    node.setInfo(2, dataSource.getType());
    node.setInfo(3, dataSource.getAdapterName());
    this.openTime = System.currentTimeMillis();
    try {
      TransactionContext tcontext = qec.getTransactionContext();
      DataSourceConnection conn = tcontext.getConnection(dataSource.getId());
      if (conn == null)
        conn = dataSource.getDataSourceConnection(tcontext);
      if (parameters.length == 0) {
        this.cursor = conn.fetch(sql, null);
      } else {
        PreparedWork work = conn.prepareWork(sql, null);
        for (int i = 0; i < parameters.length; i++)
          work.setParameter(i + 1, parameters[i]);
        this.cursor = work.executeFetch();
      }
    } catch (Exception e) {
      throw CompositeRuntimeException.rethrow(e);
    }
    node.addProcessingTime(System.currentTimeMillis() - openTime);
  }

  public QueryPlanNode getPlanNode() {
    return node;
  }

  /** When the first row arrived, -1 before it. */
  public long getFirstRowTimestamp() {
    return firstRowTimestamp;
  }

  public RecordDataType getDataType() {
    return cursor.getDataType();
  }

  public Value[] createValueArray() {
    return cursor.createValueArray();
  }

  public boolean next(Value[] record) {
    long start = System.currentTimeMillis();
    boolean more = cursor.next(record);
    node.addProcessingTime(System.currentTimeMillis() - start);
    if (more) {
      if (firstRowTimestamp < 0)
        firstRowTimestamp = System.currentTimeMillis();
      node.setNumRows(++rows);
    } else {
      node.setNumRows(rows);
      node.setDone(true);
    }
    return more;
  }

  public void cancel() {
    cursor.cancel();
  }

  public boolean isClosed() {
    return closed;
  }

  public void close() {
    if (closed)
      return;
    closed = true;
    cursor.close();
    node.setTotalTime(System.currentTimeMillis() - openTime);
    node.setDone(true);
  }

  public boolean isResettable() {
    return false;
  }

  public void reset() {
    throw new UnsupportedOperationException("A scan cannot be reset");
  }
}
