/*
 * Accumulates timings and row counts under one key, with every method synchronized on the entry so
 * several threads can record into a shared one. addTime keeps count, total, minimum and maximum;
 * addRows keeps results, rows and rows times columns; averages and a GraphNode of named properties
 * are computed from these on demand. Children are kept in a list without duplicates, and callers
 * get copies of it. The setters replace stored figures directly.
 */
package com.telrator.common;

import com.telrator.common.graphnode.GraphNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The times (and rows) recorded under one profile key: how many, their total, minimum and
 * maximum. Entries form a tree by their dotted keys.
 */
public class ProfileEntry {

  private final String key;
  private String displayName;
  private boolean sortChildrenByKey;
  private boolean rollUp;
  /**
   * Kept in insertion order; duplicates are judged by equals, which this class does not override,
   * so by identity.
   */
  private final List<ProfileEntry> children = new ArrayList<ProfileEntry>();

  private int timeCount;
  private long totalTime;
  private long minTime;
  private long maxTime;
  private int rowsCount;
  private long totalRows;
  private long totalValues;

  public ProfileEntry(String key) {
    this.key = key;
    this.displayName = key;
  }

  public String getKey() {
    return key;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  /**
   * Sets the display name, whether the children are shown sorted by key, and whether this entry
   * shows the sums of its children.
   */
  public void setDisplayNameSortAndRollUp(String displayName, boolean sortChildrenByKey, boolean rollUp) {
    this.displayName = displayName;
    this.sortChildrenByKey = sortChildrenByKey;
    this.rollUp = rollUp;
  }

  public boolean isSortChildrenByKey() {
    return sortChildrenByKey;
  }

  public boolean isRollUp() {
    return rollUp;
  }

  public synchronized void addChild(ProfileEntry child) {
    // The contains check is a linear scan, so adding the same entry twice keeps one copy.
    if (!children.contains(child)) {
      children.add(child);
    }
  }

  public synchronized boolean hasChildren() {
    return !children.isEmpty();
  }

  /**
   * Returns a snapshot array, so callers can walk it while other threads add children.
   */
  public synchronized ProfileEntry[] getChildren() {
    return children.toArray(new ProfileEntry[children.size()]);
  }

  public synchronized List<ProfileEntry> getChildrenAsList() {
    return new ArrayList<ProfileEntry>(children);
  }

  /** Records one time. */
  public synchronized void addTime(long time) {
    // The first time sets the minimum whatever its value, since minTime starts at 0 and would
    // otherwise stay 0 for positive times.
    if (timeCount == 0 || time < minTime) {
      minTime = time;
    }
    if (time > maxTime) {
      maxTime = time;
    }
    timeCount++;
    totalTime += time;
  }

  /** Records one result of rows rows with cols columns each. */
  public synchronized void addRows(int rows, int cols) {
    rowsCount++;
    totalRows += rows;
    // The product is taken in long so that, e.g., 100000 rows of 50000 columns give 5000000000
    // instead of overflowing int.
    totalValues += (long) rows * cols;
  }

  public synchronized void reset() {
    timeCount = 0;
    // Clears the figures but keeps the children, display name and flags.
    totalTime = minTime = maxTime = 0;
    rowsCount = 0;
    totalRows = totalValues = 0;
  }

  public synchronized int getTimeCount() {
    return timeCount;
  }

  public synchronized void setTimeCount(int timeCount) {
    this.timeCount = timeCount;
  }

  public synchronized long getTotalTime() {
    return totalTime;
  }

  public synchronized void setTotalTime(long totalTime) {
    this.totalTime = totalTime;
  }

  public synchronized long getMinTime() {
    return minTime;
  }

  public synchronized void setMinTime(long minTime) {
    this.minTime = minTime;
  }

  public synchronized long getMaxTime() {
    return maxTime;
  }

  public synchronized void setMaxTime(long maxTime) {
    this.maxTime = maxTime;
  }

  public synchronized int getRowsCount() {
    return rowsCount;
  }

  public synchronized void setRowsCount(int rowsCount) {
    this.rowsCount = rowsCount;
  }

  public synchronized long getTotalRows() {
    return totalRows;
  }

  public synchronized void setTotalRows(long totalRows) {
    this.totalRows = totalRows;
  }

  public synchronized long getTotalValues() {
    return totalValues;
  }

  public synchronized void setTotalValues(long totalValues) {
    this.totalValues = totalValues;
  }

  public synchronized long getAvgTime() {
    // Integer division; with no times recorded the average is 0 rather than a division by zero.
    return timeCount == 0 ? 0 : totalTime / timeCount;
  }

  /** The average without the minimum and the maximum, when there are more than two times. */
  public synchronized long getAvgTimeIgnoreMinMax() {
    // E.g. times 10, 20 and 90 give (120 - 10 - 90) / 1 = 20; with two or fewer times the plain
    // average is used, as dropping both extremes would leave none.
    return timeCount <= 2 ? getAvgTime() : (totalTime - minTime - maxTime) / (timeCount - 2);
  }

  /** A graph node showing this entry's figures. */
  public synchronized GraphNode getGraphNode() {
    GraphNode node = new GraphNode();
    node.setName(key);
    node.setDisplayName(displayName);
    node.getProperties().put("Count", Integer.toString(timeCount));
    node.getProperties().put("Total Time", Long.toString(totalTime));
    node.getProperties().put("Average Time", Long.toString(getAvgTime()));
    node.getProperties().put("Minimum Time", Long.toString(minTime));
    node.getProperties().put("Maximum Time", Long.toString(maxTime));
    // Row figures are added only once rowsCount is above 0, through addRows or setRowsCount.
    if (rowsCount > 0) {
      node.getProperties().put("Rows Count", Integer.toString(rowsCount));
      node.getProperties().put("Total Rows", Long.toString(totalRows));
      node.getProperties().put("Total Values", Long.toString(totalValues));
    }
    return node;
  }

  @Override
  public synchronized String toString() {
    return key + ": count=" + timeCount + " total=" + totalTime + " avg=" + getAvgTime() + " min=" + minTime
        + " max=" + maxTime + (rowsCount > 0 ? " rows=" + totalRows + " values=" + totalValues : "");
  }
}
