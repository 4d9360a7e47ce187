package com.telrator.server.qe;

import com.telrator.server.repository.Procedure;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * What a request did and what it cost: its plan nodes (node 0 is the root), the resources it
 * read, and its times in milliseconds. A query's stats come from its QueryResult; any other
 * request is shown as one node of its own kind.
 */
public class QueryStats {
  private final List<QueryPlanNode> planNodes = new ArrayList<QueryPlanNode>();
  private final List<QueryDependencyNode> dependencies = new ArrayList<QueryDependencyNode>();
  private QueryResult queryResult;
  private long elapsedTime;
  private long clientTime = -1;
  private long setupTime;
  private long shutdownTime;
  private long dataTime;
  private long dataTransferTime;
  private long maxMemoryReserved;

  /** The stats of a request that is not a query: one node for the whole request. */
  public QueryStats(Request request) {
    long end = request.getEndTime() > 0 ? request.getEndTime() : System.currentTimeMillis();
    this.elapsedTime = Math.max(0, end - request.getStartTime());
    this.dataTime = elapsedTime;
    QueryPlanNode node;
    if (request instanceof ProcedureRequest) {
      node = new QueryPlanNode("PROCEDURE", request);
      Procedure proc = ((ProcedureRequest) request).getProcedure();
      if (proc != null) {
        node.setInfo(0, proc.getPath().toString());
        dependencies.add(new QueryDependencyNode(proc.getId()));
      }
      node.setProcedureType(request.getRequestType());
    } else {
      node = new QueryPlanNode("EXECUTE", request);
      node.setInfo(0, request.getSourceCode());
    }
    node.setNumRows(request.getNumRowsAffected());
    node.setTotalTime(elapsedTime);
    node.addProcessingTime(elapsedTime);
    node.setDone(request.isClosed());
    planNodes.add(node);
    if (request.getMemoryInfo() != null)
      maxMemoryReserved = request.getMemoryInfo().getMaxUsedMemory();
  }

  /** The stats of a query, from its result and its plan. */
  public QueryStats(QueryResult result, long startTime, long setupTime) {
    this.queryResult = result;
    this.setupTime = setupTime;
    this.planNodes.addAll(result.getPlanNodes());
    for (int id : result.getDependencyIds())
      dependencies.add(new QueryDependencyNode(id));
    long end = result.getCloseTime() > 0 ? result.getCloseTime() : System.currentTimeMillis();
    this.elapsedTime = Math.max(0, end - startTime);
    this.clientTime = result.getClientTime();
    this.shutdownTime = result.getShutdownTime();
    for (QueryPlanNode node : planNodes) {
      if ("SCAN".equals(node.getType()) || "PROCEDURE".equals(node.getType()))
        dataTime += Math.max(0, node.getTotalTime());
      maxMemoryReserved = Math.max(maxMemoryReserved, node.getMaxMemoryReserved());
    }
  }

  public QueryResult getQueryResult() {
    return queryResult;
  }

  public int planSize() {
    return planNodes.size();
  }

  public QueryPlanNode getPlanNode(int i) {
    return planNodes.get(i);
  }

  public int dependencySize() {
    return dependencies.size();
  }

  public QueryDependencyNode getDependencyNode(int i) {
    return dependencies.get(i);
  }

  public long getElapsedTime() {
    return elapsedTime;
  }

  /** Time spent waiting for the client to fetch rows; -1 when not known. */
  public long getClientTime() {
    return clientTime;
  }

  public long getSetupTime() {
    return setupTime;
  }

  public long getShutdownTime() {
    return shutdownTime;
  }

  public long getDataTime() {
    return dataTime;
  }

  public long getDataTransferTime() {
    return dataTransferTime;
  }

  public long getMaxMemoryReserved() {
    return maxMemoryReserved;
  }

  /**
   * The time the node itself spent in the foreground: its total time (or the revised total its
   * parent gave it, when not negative) less that of its foreground children, never below 0. A
   * node in a background thread counts its background total instead.
   */
  public double calcfgAccumulatedTime(QueryPlanNode node, int nodeId, QueryPlanNode parentNode,
      boolean isBgThreaded, double revisedTotalTime) {
    double total = isBgThreaded ? node.getBgTotalTime()
        : revisedTotalTime >= 0 ? revisedTotalTime : Math.max(0, node.getTotalTime());
    if (node.getChild() >= 0 && (node.getBgThreadType() & 0x5) == 0)
      total -= Math.max(0, getPlanNode(node.getChild()).getTotalTime());
    if (node.getOtherChild() >= 0 && (node.getBgThreadType() & 0x6) == 0)
      total -= Math.max(0, getPlanNode(node.getOtherChild()).getTotalTime());
    return Math.max(0, total);
  }

  /**
   * The total time to show for the node's first child: the child's own total, cut down to the
   * node's revised total when that is smaller; -1 (no revision) when the node has none.
   */
  public double calcRevisedKidTotalTime(boolean isBgThreaded, double revisedTotalTime, QueryPlanNode node) {
    if (isBgThreaded || revisedTotalTime < 0 || node.getChild() < 0)
      return -1;
    return Math.min(revisedTotalTime, Math.max(0, getPlanNode(node.getChild()).getTotalTime()));
  }
}
