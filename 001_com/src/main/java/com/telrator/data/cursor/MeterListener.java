package com.telrator.data.cursor;

/**
 * Told the rows and bytes that a metered cursor reads.
 */
public interface MeterListener
{
  void meterNotify(int rows, long bytes);
  int getCurrentRowCount();
  long getCurrentByteCount();
}
