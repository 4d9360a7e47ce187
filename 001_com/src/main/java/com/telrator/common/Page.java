package com.telrator.common;

/**
 * A page of results: its size and the index it starts at (null: from the start).
 */
public class Page {

  private final int size;
  private final Integer start;

  public Page(int size, Integer start) {
    this.size = size;
    this.start = start;
  }

  public int getSize() {
    return size;
  }

  public Integer getStart() {
    return start;
  }
}
