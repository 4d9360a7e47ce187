/*
 * Holds an immutable snapshot of a pool's counters, as Pool.getStat builds it under the pool's
 * lock, so all five figures belong to one moment.
 */
package com.telrator.common.pool;

/**
 * Figures of a pool at one moment.
 */
public class PoolStat {

  private final int maxSize;
  /**
   * Pool passes idle plus checked out, leaving out objects still being created.
   */
  private final int totalSize;
  private final int checkedOutSize;
  private final int totCreation;
  private final int totDestroyed;

  public PoolStat(int maxSize, int totalSize, int checkedOutSize, int totCreation, int totDestroyed) {
    this.maxSize = maxSize;
    this.totalSize = totalSize;
    this.checkedOutSize = checkedOutSize;
    this.totCreation = totCreation;
    this.totDestroyed = totDestroyed;
  }

  public int getMaxSize() {
    return maxSize;
  }

  /** Objects the pool holds, idle and checked out. */
  public int getTotalSize() {
    return totalSize;
  }

  public int getCheckedOutSize() {
    return checkedOutSize;
  }

  /** Checked-out objects as a percentage of the maximum. */
  public double getPercentUtilized() {
    // The guard gives 0 instead of NaN for PoolManager's all-zero stat. For example, 3 checked out
    // of a maximum of 8 gives 37.5.
    return maxSize <= 0 ? 0 : 100.0 * checkedOutSize / maxSize;
  }

  public int getTotCreation() {
    return totCreation;
  }

  public int getTotDestroyed() {
    return totDestroyed;
  }

  @Override
  public String toString() {
    return "max=" + maxSize + " total=" + totalSize + " checkedOut=" + checkedOutSize + " created=" + totCreation
        + " destroyed=" + totDestroyed;
  }
}
