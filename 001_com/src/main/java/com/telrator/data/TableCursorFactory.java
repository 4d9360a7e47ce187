package com.telrator.data;

/**
 * Hands out the cursor of a table value.
 */
public interface TableCursorFactory
{
  RecordDataType getDataType();
  TableCursor getTableCursor();
  void cancel();
  void close();
}
