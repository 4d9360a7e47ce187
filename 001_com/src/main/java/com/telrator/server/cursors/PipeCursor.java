package com.telrator.server.cursors;

import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.QueryPlanNode;

import java.util.LinkedList;

/**
 * A cursor that one side fills with insertRow while the other reads it with next: rows come out
 * in the order they went in, and next waits for a row until finishInserting ends the input.
 * With a capacity (not negative), insertRow waits while that many rows are unread; the rows
 * are charged to the query's memory while they wait.
 */
public class PipeCursor implements TableCursor {
  private final RecordDataType dataType;
  private final QueryPlanNode planNode;
  private final QueryExecutionContext qec;
  private final int capacity;
  private final LinkedList<Value[]> rows = new LinkedList<Value[]>();
  private boolean finished;
  private boolean closed;
  private boolean cancelled;
  private long rowCount;

  public PipeCursor(Object owner, RecordDataType dataType, QueryPlanNode planNode,
      QueryExecutionContext qec, boolean durable, int capacity) {
    this.dataType = dataType;
    this.planNode = planNode;
    this.qec = qec;
    this.capacity = capacity;
  }

  public RecordDataType getDataType() {
    return dataType;
  }

  public Value[] createValueArray() {
    return dataType.createValueArray();
  }

  public synchronized boolean canInsert() {
    return !finished && !closed;
  }

  /** Queues a copy of the row; false when the pipe no longer takes rows. */
  public synchronized boolean insertRow(Value[] values) {
    while (capacity >= 0 && rows.size() >= capacity && !closed && !cancelled) {
      try {
        wait();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    if (!canInsert() || cancelled)
      return false;
    Value[] copy = createValueArray();
    long size = 0;
    for (int i = 0; i < copy.length; i++) {
      copy[i].copyFrom(values[i]);
      size += copy[i].sizeOf();
    }
    if (qec != null && qec.getMemoryResourceInfo() != null)
      qec.getMemoryResourceInfo().allocateMemory(size, true);
    rows.add(copy);
    notifyAll();
    return true;
  }

  public synchronized void finishInserting() {
    finished = true;
    notifyAll();
  }

  public synchronized boolean next(Value[] record) {
    while (rows.isEmpty() && !finished && !closed && !cancelled) {
      try {
        wait();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    if (rows.isEmpty() || closed || cancelled)
      return false;
    Value[] row = rows.removeFirst();
    long size = 0;
    for (int i = 0; i < row.length; i++) {
      record[i].copyFrom(row[i]);
      size += row[i].sizeOf();
    }
    if (qec != null && qec.getMemoryResourceInfo() != null)
      qec.getMemoryResourceInfo().releaseMemory(size);
    rowCount++;
    if (planNode != null)
      planNode.setNumRows(rowCount);
    notifyAll();
    return true;
  }

  public synchronized void cancel() {
    cancelled = true;
    notifyAll();
  }

  public synchronized boolean isClosed() {
    return closed;
  }

  public synchronized void close() {
    if (closed)
      return;
    closed = true;
    long size = 0;
    for (Value[] row : rows) {
      for (Value v : row)
        size += v.sizeOf();
    }
    rows.clear();
    if (qec != null && qec.getMemoryResourceInfo() != null)
      qec.getMemoryResourceInfo().releaseMemory(size);
    if (planNode != null)
      planNode.setDone(true);
    notifyAll();
  }

  public boolean isResettable() {
    return false;
  }

  public void reset() {
    throw new UnsupportedOperationException("A pipe cannot be reset");
  }
}
