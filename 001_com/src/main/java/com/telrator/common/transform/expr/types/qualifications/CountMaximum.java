package com.telrator.common.transform.expr.types.qualifications;

/**
 * Qualifies a value type with how often it may occur at most (Integer.MAX_VALUE: no limit).
 */
public class CountMaximum {

  private final int maximum;

  public CountMaximum(int maximum) {
    this.maximum = maximum;
  }

  public int getMaximum() {
    return maximum;
  }
}
