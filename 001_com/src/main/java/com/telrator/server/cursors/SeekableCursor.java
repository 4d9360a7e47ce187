package com.telrator.server.cursors;

import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows held in memory, read in order and repositioned at will: reset goes back to the first
 * row, seek to any row.
 */
public class SeekableCursor implements TableCursor {
  protected final RecordDataType dataType;
  protected List<Value[]> rows;
  private int position;
  private boolean closed;

  public SeekableCursor(RecordDataType dataType, List<Value[]> rows) {
    this.dataType = dataType;
    this.rows = rows;
  }

  /** Holds every row of the source, which is read to its end and closed. */
  public SeekableCursor(TableCursor source) {
    this(source.getDataType(), readAll(source));
  }

  /** Every row of the source, which is read to its end and closed. */
  public static List<Value[]> readAll(TableCursor source) {
    List<Value[]> rows = new ArrayList<Value[]>();
    try {
      Value[] rec = source.createValueArray();
      while (source.next(rec)) {
        Value[] row = source.createValueArray();
        for (int i = 0; i < row.length; i++)
          row[i].copyFrom(rec[i]);
        rows.add(row);
      }
    } finally {
      source.close();
    }
    return rows;
  }

  public int size() {
    return rows.size();
  }

  /** Positions the cursor so that next gives the row at the index (0 for the first). */
  public void seek(int index) {
    position = index;
  }

  public RecordDataType getDataType() {
    return dataType;
  }

  public Value[] createValueArray() {
    return dataType.createValueArray();
  }

  public boolean next(Value[] record) {
    if (closed || position >= rows.size())
      return false;
    Value[] row = rows.get(position++);
    for (int i = 0; i < record.length; i++)
      record[i].copyFrom(row[i]);
    return true;
  }

  public void cancel() {
    closed = true;
  }

  public boolean isClosed() {
    return closed;
  }

  public void close() {
    closed = true;
    rows = new ArrayList<Value[]>();
  }

  public boolean isResettable() {
    return true;
  }

  public void reset() {
    position = 0;
  }
}
