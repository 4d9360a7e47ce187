package com.telrator.data;

import com.telrator.data.cursor.ListTableCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a table held in memory; each getTableCursor() reads them from the first.
 */
public class TableData implements TableCursorFactory
{
  private final RecordDataType dataType;
  private final List<Value[]> rows = new ArrayList<Value[]>();

  public TableData(RecordDataType dataType)
  {
    this.dataType = dataType;
  }

  public RecordDataType getDataType() { return dataType; }
  public Value[] createValueArray() { return dataType.createValueArray(); }

  /** Adds the row; the values are kept, not copied. */
  public void addRow(Value[] row)
  {
    rows.add(row);
  }

  public TableCursor getTableCursor()
  {
    return new ListTableCursor(dataType, rows);
  }

  /** The rows stay in memory until the data is dropped; nothing is open. */
  public void cancel() { }

  public void close() { }
}
