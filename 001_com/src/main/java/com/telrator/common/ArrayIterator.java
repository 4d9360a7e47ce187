/*
 * Walks an int array from index 0 upward and boxes each value. A null array counts as empty, and
 * remove is not supported.
 */
package com.telrator.common;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the values of an int array as Integers.
 */
public class ArrayIterator implements Iterator<Integer> {

  private final int[] values;
  private int next;

  public ArrayIterator(int[] values) {
    // Null becomes an empty array so that hasNext and next never dereference null.
    this.values = values == null ? new int[0] : values;
  }

  public boolean hasNext() {
    return next < values.length;
  }

  public Integer next() {
    if (next >= values.length) {
      throw new NoSuchElementException();
    }
    return values[next++];
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
