package com.telrator.server.qe.stats;

import java.util.List;

/**
 * The gathered statistics of a column: its smallest and largest values (a Double for a numeric
 * column, else a String), its number of distinct values (-1 when not known) and its
 * distribution, the values at equal steps of the sorted column (null when not gathered).
 */
public class AttributeData {
  private final Object min;
  private final Object max;
  private final long distinct;
  private final List<Object> distribution;

  public AttributeData(Object min, Object max, long distinct, List<Object> distribution) {
    this.min = min;
    this.max = max;
    this.distinct = distinct;
    this.distribution = distribution;
  }

  public Object getMin() {
    return min;
  }

  public Object getMax() {
    return max;
  }

  public long getDistinct() {
    return distinct;
  }

  public List<Object> getDistribution() {
    return distribution;
  }

  /**
   * Values that split the column into n parts of about equal size (n - 1 points, ascending), from
   * its distribution or, for a numeric column without one, at equal steps between its minimum
   * and maximum; null when the column cannot be split so.
   */
  public Object[] getPartitionPoints(int n, String columnName) {
    if (n < 2)
      return null;
    if (distribution != null && distribution.size() >= n) {
      Object[] points = new Object[n - 1];
      for (int i = 1; i < n; i++)
        points[i - 1] = distribution.get(i * distribution.size() / n);
      return points;
    }
    if (min instanceof Double && max instanceof Double && (Double) max > (Double) min) {
      double lo = (Double) min;
      double step = ((Double) max - lo) / n;
      Object[] points = new Object[n - 1];
      for (int i = 1; i < n; i++)
        points[i - 1] = Double.valueOf(lo + i * step);
      return points;
    }
    return null;
  }

  public String toString() {
    return "min=" + min + ", max=" + max + ", distinct=" + distinct
        + (distribution == null ? "" : ", distribution of " + distribution.size());
  }
}
