package com.telrator.data.cursor;

import com.telrator.data.RecordDataType;
import com.telrator.data.Value;

import java.util.List;

/**
 * A cursor over rows held in a list; each row is copied into the caller's values.
 */
public class ListTableCursor extends AbstractTableCursor
{
  private final List<Value[]> rows;
  private int next;

  public ListTableCursor(RecordDataType dataType, List<Value[]> rows)
  {
    super(dataType);
    this.rows = rows;
  }

  public boolean next(Value[] values)
  {
    checkClosed();
    if (next >= rows.size())
      return false;
    Value[] row = rows.get(next++);
    for (int i = 0; i < values.length && i < row.length; i++)
      values[i].copyFrom(row[i]);
    return true;
  }

  public boolean isResettable() { return true; }

  public void reset()
  {
    checkClosed();
    next = 0;
  }
}
