package com.telrator.common.workflow.templates;

import com.telrator.common.workflow.Recycler;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Copies rows of one record type into value arrays of its own, and reuses the arrays given back.
 */
public class ValueArrayRecycler implements Recycler<Value[]> {

  private final RecordDataType dataType;
  private final ConcurrentLinkedQueue<Value[]> free = new ConcurrentLinkedQueue<Value[]>();

  public ValueArrayRecycler(RecordDataType dataType) {
    this.dataType = dataType;
  }

  public Value[] copy(Value[] row) {
    Value[] copy = free.poll();
    if (copy == null) {
      copy = dataType.createValueArray();
    }
    for (int i = 0; i < row.length; i++) {
      copy[i].copyFrom(row[i]);
    }
    return copy;
  }

  public void recycle(Value[] row) {
    free.offer(row);
  }
}
