package com.telrator.server.cursors;

import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.QueryPlanNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A cursor that keeps the rows it reads from its source, so that it can be reset and read again,
 * and so that makeMultiCursor can give further readers of the same rows. The source is read only
 * as far as some reader has come. close ends this reader; hardClose closes the source and drops
 * the rows for every reader. The kept rows are charged to the query's memory.
 */
public class ResettableCursor implements TableCursor {
  /** The rows and source shared by a cursor and the readers made from it. */
  private static final class Shared {
    final TableCursor source;
    final List<Value[]> rows = new ArrayList<Value[]>();
    boolean exhausted;
    boolean closed;
    long memory;

    Shared(TableCursor source) {
      this.source = source;
    }
  }

  private final Shared shared;
  private final QueryPlanNode planNode;
  private final QueryExecutionContext qec;
  private final boolean closeSourceAtEnd;
  private int position;
  private boolean closed;

  public ResettableCursor(TableCursor source, QueryPlanNode planNode, QueryExecutionContext qec,
      boolean closeSourceAtEnd, boolean durable, boolean preload, int readers) {
    this(new Shared(source), planNode, qec, closeSourceAtEnd);
    if (preload) {
      synchronized (shared) {
        while (fetch()) {
        }
      }
    }
  }

  private ResettableCursor(Shared shared, QueryPlanNode planNode, QueryExecutionContext qec, boolean closeSourceAtEnd) {
    this.shared = shared;
    this.planNode = planNode;
    this.qec = qec;
    this.closeSourceAtEnd = closeSourceAtEnd;
  }

  /** Another reader of the same rows, starting at the first. */
  public ResettableCursor makeMultiCursor() {
    return new ResettableCursor(shared, planNode, qec, closeSourceAtEnd);
  }

  public RecordDataType getDataType() {
    return shared.source.getDataType();
  }

  public Value[] createValueArray() {
    return shared.source.createValueArray();
  }

  /** Reads one more row of the source into the kept rows; false at its end. */
  private boolean fetch() {
    if (shared.exhausted || shared.closed)
      return false;
    Value[] row = shared.source.createValueArray();
    if (!shared.source.next(row)) {
      shared.exhausted = true;
      if (closeSourceAtEnd)
        shared.source.close();
      return false;
    }
    long size = 0;
    for (Value v : row) {
      v.makeDurable();
      size += v.sizeOf();
    }
    shared.memory += size;
    if (qec != null && qec.getMemoryResourceInfo() != null)
      qec.getMemoryResourceInfo().allocateMemory(size, true);
    shared.rows.add(row);
    return true;
  }

  public boolean next(Value[] record) {
    synchronized (shared) {
      if (closed || shared.closed)
        return false;
      if (position >= shared.rows.size() && !fetch())
        return false;
      Value[] row = shared.rows.get(position++);
      for (int i = 0; i < row.length; i++)
        record[i].copyFrom(row[i]);
      if (planNode != null)
        planNode.setNumRows(position);
      return true;
    }
  }

  public void cancel() {
    shared.source.cancel();
  }

  public boolean isClosed() {
    return closed || shared.closed;
  }

  /** Ends this reader; the rows stay for the others and for a reset. */
  public void close() {
    closed = true;
  }

  public void hardClose() {
    synchronized (shared) {
      if (shared.closed)
        return;
      shared.closed = true;
      shared.rows.clear();
      if (qec != null && qec.getMemoryResourceInfo() != null)
        qec.getMemoryResourceInfo().releaseMemory(shared.memory);
      shared.memory = 0;
      if (!shared.source.isClosed())
        shared.source.close();
    }
    if (planNode != null)
      planNode.setDone(true);
  }

  public boolean isResettable() {
    return true;
  }

  public void reset() {
    synchronized (shared) {
      position = 0;
      closed = false;
      if (planNode != null)
        planNode.incrementResetCount();
    }
  }
}
