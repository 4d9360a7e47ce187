package com.telrator.common.transform.expr.types.qualifications;

/**
 * Qualifies a value type with how often it must occur at least.
 */
public class CountMinimum {

  private final int minimum;

  public CountMinimum(int minimum) {
    this.minimum = minimum;
  }

  public int getMinimum() {
    return minimum;
  }
}
