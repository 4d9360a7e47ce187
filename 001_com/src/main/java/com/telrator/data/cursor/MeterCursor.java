package com.telrator.data.cursor;

import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;

/**
 * Passes the rows of another cursor on; incrSummaryBytes gets the bytes of each row read.
 */
public class MeterCursor implements TableCursor
{
  protected final TableCursor inCursor;

  public MeterCursor(TableCursor inCursor)
  {
    this.inCursor = inCursor;
  }

  public RecordDataType getDataType() { return inCursor.getDataType(); }
  public Value[] createValueArray() { return inCursor.createValueArray(); }

  public boolean next(Value[] record)
  {
    if (!inCursor.next(record))
      return false;
    meter(record);
    return true;
  }

  /** Counts the bytes of one row. */
  protected void meter(Value[] row)
  {
    long bytes = 0;
    for (Value v : row)
      if (v != null && !v.isNull())
        bytes += v.sizeOf();
    incrSummaryBytes(bytes);
  }

  /** Called with the bytes of each row; subclasses add them to their statistics. */
  protected void incrSummaryBytes(long bytes)
  {
  }

  public void cancel() { inCursor.cancel(); }
  public boolean isClosed() { return inCursor.isClosed(); }
  public void close() { inCursor.close(); }
  public boolean isResettable() { return inCursor.isResettable(); }

  public void reset() { inCursor.reset(); }
}
