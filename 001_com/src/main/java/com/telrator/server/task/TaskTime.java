/*
 * Holds per-task arrays of ids, rows processed and remaining times, plus two running totals; merge
 * folds another TaskTime into this one by appending its arrays and adding its totals.
 */
package com.telrator.server.task;

public class TaskTime {
  
  private static final long[] EMPTY_ARRAY = new long[0];
  
  public long[] taskIds = EMPTY_ARRAY;
  public long[] rowsProcessed = EMPTY_ARRAY;
  public long[] processingTimeRemaining = EMPTY_ARRAY;
  public long[] totalTimeRemaining = EMPTY_ARRAY;
  public long aggregateProcessingTimeRemaining;  // time remaining before current task is complete
  public long aggregateTotalTimeRemaining;   // time remaining considering dependencies


  public void merge(TaskTime other) {
    // Each array is appended the same way, so entries from other follow this object's entries in
    // all four arrays.
    this.taskIds = concatenateArrays(this.taskIds, other.taskIds);
    this.rowsProcessed = concatenateArrays(this.rowsProcessed, other.rowsProcessed);
    this.processingTimeRemaining = concatenateArrays(this.processingTimeRemaining, other.processingTimeRemaining);
    this.totalTimeRemaining = concatenateArrays(this.totalTimeRemaining, other.totalTimeRemaining);
    this.aggregateProcessingTimeRemaining += other.aggregateProcessingTimeRemaining;
    this.aggregateTotalTimeRemaining += other.aggregateTotalTimeRemaining;
  }
  
  /**
   * Returns one input itself rather than a copy when the other is null or empty, so the result can
   * share storage with either object; for example, {1,2} and {3} give a new {1,2,3}.
   */
  private long[] concatenateArrays(long[] array1, long[] array2) {

    if (array1 == null && array2 == null) {
      return EMPTY_ARRAY;
    }

    if (array2 == null || array2.length == 0) {
      return array1;
    }

    if (array1 == null || array1.length == 0) {
      return array2;
    }
    
    long[] concatenated = new long[array1.length + array2.length];
    System.arraycopy(array1, 0, concatenated, 0, array1.length);
    System.arraycopy(array2, 0, concatenated, array1.length, array2.length);
    
    return concatenated;
    
  }
  
}
