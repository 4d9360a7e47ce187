package com.telrator.data;

/**
 * A cursor over data that holds resources until closed.
 */
public interface DataCursor
{
  void close();
}
