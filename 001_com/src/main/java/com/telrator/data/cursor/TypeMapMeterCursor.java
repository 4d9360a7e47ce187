package com.telrator.data.cursor;

import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;

/**
 * Reads the rows of another cursor and hands them out as rows of a target type, each column
 * converted into the target column's value; the rows and bytes go to a MeterListener.
 */
public class TypeMapMeterCursor extends MeterCursor
{
  private final RecordDataType targetType;
  private final MeterListener listener;
  private final Value[] row;

  public TypeMapMeterCursor(RecordDataType targetType, TableCursor inCursor, MeterListener listener)
  {
    super(inCursor);
    this.targetType = targetType;
    this.listener = listener;
    this.row = inCursor.createValueArray();
  }

  public RecordDataType getDataType() { return targetType; }
  public Value[] createValueArray() { return targetType.createValueArray(); }

  public boolean next(Value[] record)
  {
    if (!inCursor.next(row))
      return false;
    for (int i = 0; i < record.length && i < row.length; i++)
      record[i].copyFrom(row[i]);
    meter(record);
    return true;
  }

  protected void incrSummaryBytes(long bytes)
  {
    if (listener != null)
      listener.meterNotify(1, bytes);
  }

  public void close()
  {
    if (!inCursor.isClosed())
      inCursor.close();
  }
}
