package com.telrator.xml.util;

/**
 * A RamQueue that holds at most the given number of events; the writer waits for the reader.
 */
public class BoundedRamQueue extends RamQueue {

  public BoundedRamQueue(long capacity) {
    super(capacity);
  }
}
