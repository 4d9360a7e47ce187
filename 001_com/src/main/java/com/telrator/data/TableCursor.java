package com.telrator.data;

/**
 * Rows of a table, read one at a time into a value array made by createValueArray().
 */
public interface TableCursor extends DataCursor
{
  RecordDataType getDataType();
  Value[] createValueArray();
  /** Reads the next row into record; false at the end. */
  boolean next(Value[] record);
  void cancel();
  boolean isClosed();
  void close();
  boolean isResettable();
  void reset();
}
