/*
 * Stores ints in an array that doubles when full, with size counting the used slots, which are the
 * only ones lookups scan; the memory estimate counts the whole array, used or not.
 */
package com.telrator.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A growable list of ints kept in a plain array.
 */
public class IntArray implements Sizeof, Cloneable {

  private int[] values;
  private int size;

  public IntArray() {
    values = new int[4];
  }

  public IntArray(IntArray other) {
    // Copies only the used slots but never fewer than four, so a copy of an empty list still has
    // room and add's doubling never starts from zero length.
    values = other == null ? new int[4] : Arrays.copyOf(other.values, Math.max(4, other.size));
    size = other == null ? 0 : other.size;
  }

  public void add(int value) {
    if (size == values.length) {
      values = Arrays.copyOf(values, size * 2);
    }
    values[size++] = value;
  }

  public void add(Integer value) {
    add(value.intValue());
  }

  public int getAt(int index) {
    // Only the upper bound is checked; a negative index fails on the array access itself.
    if (index >= size) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    return values[index];
  }

  public int size() {
    return size;
  }

  public boolean contains(int value) {
    for (int i = 0; i < size; i++) {
      if (values[i] == value) {
        return true;
      }
    }
    return false;
  }

  /** Removes the first occurrence of the value; returns whether there was one. */
  public boolean remove(int value) {
    for (int i = 0; i < size; i++) {
      if (values[i] == value) {
        // Shifts the following size - i - 1 values one slot left; e.g. removing index 1 of 4 used
        // slots moves 2 values.
        System.arraycopy(values, i + 1, values, i, size - i - 1);
        size--;
        return true;
      }
    }
    return false;
  }

  public List<Integer> toList() {
    List<Integer> list = new ArrayList<Integer>(size);
    for (int i = 0; i < size; i++) {
      list.add(values[i]);
    }
    return list;
  }

  @Override
  public Object clone() {
    return new IntArray(this);
  }

  public int sizeof(IdentityHashMap isVisited) {
    if (isVisited != null) {
      if (isVisited.containsKey(this)) {
        return 0;
      }
      isVisited.put(this, this);
    }
    return 16 + 16 + 4 * values.length;
  }
}
