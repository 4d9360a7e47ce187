package com.telrator.data;

/**
 * Hands out one existing cursor as the cursor of a table value.
 */
public class TableCursorWrapper implements TableCursorFactory
{
  private final TableCursor cursor;

  public TableCursorWrapper(TableCursor cursor)
  {
    this.cursor = cursor;
  }

  public RecordDataType getDataType() { return cursor.getDataType(); }
  public TableCursor getTableCursor() { return cursor; }
  public void cancel() { cursor.cancel(); }

  public void close()
  {
    if (!cursor.isClosed())
      cursor.close();
  }
}
