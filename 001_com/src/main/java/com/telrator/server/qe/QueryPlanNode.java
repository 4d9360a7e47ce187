/*
 * Records one operator of an executed plan for statistics: a type fixed at construction, display
 * strings, links to children by plan index, and counters updated while it runs. Times are summed
 * across calls and memory keeps its peaks. The row count and total time are replaced outright, and
 * both start at -1 for unknown. The two static helpers turn a node into its display name and its
 * graph type.
 */
package com.telrator.server.qe;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of an executed query plan as QueryStats records it: its operator type ("SELECT",
 * "SCAN", "JOIN", "PROCEDURE", ...), its operator details (info), its children by plan index (-1
 * for none) and what it cost while it ran. Times are in milliseconds, -1 while unknown.
 */
public class QueryPlanNode {
  private final String type;
  /**
   * Eight fixed slots written by index through setInfo. Unset slots stay null, and an index
   * outside 0 to 7 throws ArrayIndexOutOfBoundsException. getInfo returns this array itself, not a
   * copy.
   */
  private String[] info = new String[8];
  /**
   * The plan element this node describes, kept untyped and handed back as given.
   */
  private Object selectNode;
  /**
   * Plan index of the main child; otherChild holds a second one, and both stay -1 when there is
   * none.
   */
  private int child = -1;
  private int otherChild = -1;
  /**
   * getSubQueryChildren returns this list itself, so entries are added through it, and it is never
   * null.
   */
  private final List<Integer> subQueryChildren = new ArrayList<Integer>();
  /**
   * Starts at -1 to mark unknown rather than zero rows; QESqlRequest.setSyntheticRowCount writes
   * it on the first node of a result.
   */
  private long numRows = -1;
  private int resetCount;
  /**
   * processingTime and waitTime are never replaced: each add call sums another slice in
   * milliseconds.
   */
  private long processingTime;
  private long waitTime;
  /**
   * Unlike the summed times, this is set in one step, and it is -1 until then.
   */
  private long totalTime = -1;
  private long bgProcessingTime;
  private long bgTotalTime;
  private int bgThreadType;
  /**
   * Peak values that are never lowered; see setMemory.
   */
  private long maxMemoryReserved;
  private long maxMemoryUsed;
  private boolean done;
  private String algorithm;
  private String algorithmNotes;
  private String runtimeNotes;
  private String noPushReason;
  private String procedureType;
  private String derivedTableAlias;
  private String offset;
  private String fetch;
  private String semiJoinID;
  private String estimatedCardinality;
  private String estimatedJoinLeftCardinality;
  private String estimatedJoinRightCardinality;
  private String[] candiateKeys;
  private String[] uniqueIndexes;
  private List<String> nativeQuery;
  private String dsqNotes;
  private String dsqTargetPath;
  private String dsqNoShipReason;
  private String dsqDataTransferTime;
  private String dsqSql;

  public QueryPlanNode(String type, Object selectNode) {
    this.type = type;
    this.selectNode = selectNode;
  }

  /** The name shown for the node: its type, with the algorithm where it has one. */
  public static String getNodeName(QueryPlanNode node) {
    // Example: type JOIN with algorithm X gives "JOIN (X)"; a null algorithm leaves just "JOIN".
    return node.algorithm == null ? node.type : node.type + " (" + node.algorithm + ")";
  }

  /** The graph node type: 2 for a data source read (SCAN, PROCEDURE), 3 for a write, else 1. */
  public static short getNodeType(QueryPlanNode node) {
    String t = node.type;
    if ("SCAN".equals(t) || "PROCEDURE".equals(t))
      return 2;
    // The tests run in order, so SCAN and PROCEDURE have already returned 2. Any type starting
    // with TABLE_ counts as a write beside INSERT, UPDATE and DELETE, and every other type, SELECT
    // included, falls to 1.
    if (t.startsWith("TABLE_") || "INSERT".equals(t) || "UPDATE".equals(t) || "DELETE".equals(t))
      return 3;
    return 1;
  }

  public String getType() {
    return type;
  }

  public Object getSelectNode() {
    return selectNode;
  }

  public String[] getInfo() {
    return info;
  }

  public void setInfo(int i, String value) {
    info[i] = value;
  }

  public int getChild() {
    return child;
  }

  public void setChild(int child) {
    this.child = child;
  }

  public int getOtherChild() {
    return otherChild;
  }

  public void setOtherChild(int otherChild) {
    this.otherChild = otherChild;
  }

  public List<Integer> getSubQueryChildren() {
    return subQueryChildren;
  }

  public long getNumRows() {
    return numRows;
  }

  public void setNumRows(long numRows) {
    // Overwrites any earlier count, and passing -1 marks it unknown again.
    this.numRows = numRows;
  }

  public int getResetCount() {
    return resetCount;
  }

  public void incrementResetCount() {
    resetCount++;
  }

  public long getProcessingTime() {
    return processingTime;
  }

  public void addProcessingTime(long millis) {
    // There is no check on sign, so a negative argument lowers the sum.
    processingTime += millis;
  }

  public long getWaitTime() {
    return waitTime;
  }

  public void addWaitTime(long millis) {
    waitTime += millis;
  }

  public long getTotalTime() {
    return totalTime;
  }

  public void setTotalTime(long totalTime) {
    this.totalTime = totalTime;
  }

  public long getBgProcessingTime() {
    return bgProcessingTime;
  }

  public long getBgTotalTime() {
    return bgTotalTime;
  }

  /** Bit 1: the first child runs in a background thread, bit 2: the other child, bit 4: both. */
  public int getBgThreadType() {
    return bgThreadType;
  }

  public long getMaxMemoryReserved() {
    return maxMemoryReserved;
  }

  public long getMaxMemoryUsed() {
    return maxMemoryUsed;
  }

  public void setMemory(long reserved, long used) {
    // Each argument is compared with its own peak: setMemory(100, 40) then setMemory(60, 80)
    // leaves reserved 100 and used 80.
    maxMemoryReserved = Math.max(maxMemoryReserved, reserved);
    maxMemoryUsed = Math.max(maxMemoryUsed, used);
  }

  public boolean isDone() {
    return done;
  }

  public void setDone(boolean done) {
    this.done = done;
  }

  /** Whether the node still runs: it is not done and its request is still open. */
  public boolean isRunning(boolean requestRunning) {
    return requestRunning && !done;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  public String getAlgorithmNotes() {
    return algorithmNotes;
  }

  public String getRuntimeNotes() {
    return runtimeNotes;
  }

  public void setRuntimeNotes(String runtimeNotes) {
    this.runtimeNotes = runtimeNotes;
  }

  public String getNoPushReason() {
    return noPushReason;
  }

  public void setNoPushReason(String noPushReason) {
    this.noPushReason = noPushReason;
  }

  public String getProcedureType() {
    return procedureType;
  }

  public void setProcedureType(String procedureType) {
    this.procedureType = procedureType;
  }

  public String getDerivedTableAlias() {
    return derivedTableAlias;
  }

  public String getOffset() {
    return offset;
  }

  public String getFetch() {
    return fetch;
  }

  public String getSemiJoinID() {
    return semiJoinID;
  }

  public String getEstimatedCardinality() {
    return estimatedCardinality;
  }

  public String getEstimatedJoinLeftCardinality() {
    return estimatedJoinLeftCardinality;
  }

  public String getEstimatedJoinRightCardinality() {
    return estimatedJoinRightCardinality;
  }

  public String[] getCandiateKeys() {
    return candiateKeys;
  }

  public String[] getUniqueIndexes() {
    return uniqueIndexes;
  }

  /** The native query with, where the source reports them, its estimated rows and notes. */
  public List<String> getNativeQuery() {
    return nativeQuery;
  }

  public void setNativeQuery(List<String> nativeQuery) {
    this.nativeQuery = nativeQuery;
  }

  public String dsqGetNotes() {
    return dsqNotes;
  }

  public String dsqGetTargetPath() {
    return dsqTargetPath;
  }

  public String dsqGetNoShipReason() {
    return dsqNoShipReason;
  }

  public String dsqGetDataTransferTime() {
    return dsqDataTransferTime;
  }

  public String dsqGetSql() {
    return dsqSql;
  }
}
