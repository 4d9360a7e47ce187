package com.telrator.data.cursor;

import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;

/**
 * Base of the table cursors: the row type and the closed state. Reading a closed cursor throws
 * IllegalStateException; a cursor is not resettable unless a subclass says so.
 */
public abstract class AbstractTableCursor implements TableCursor
{
  protected RecordDataType dataType;
  protected volatile boolean closed;

  protected AbstractTableCursor()
  {
  }

  protected AbstractTableCursor(RecordDataType dataType)
  {
    this.dataType = dataType;
  }

  public RecordDataType getDataType() { return dataType; }
  public Value[] createValueArray() { return dataType.createValueArray(); }
  public boolean isClosed() { return closed; }
  public void close() { closed = true; }
  /** Nothing reads ahead here; subclasses with a source stop it. */
  public void cancel() { }
  public boolean isResettable() { return false; }

  public void reset()
  {
    throw new IllegalStateException("cursor is not resettable");
  }

  protected void checkClosed()
  {
    if (closed)
      throw new IllegalStateException("cursor is closed");
  }
}
