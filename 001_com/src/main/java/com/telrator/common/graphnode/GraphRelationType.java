package com.telrator.common.graphnode;

/**
 * Kinds of relation between the nodes of a graph (query plan, dependency report).
 */
public class GraphRelationType {
  public static final int RELATION_CHILD = 0;
  public static final int RELATION_DEPENDENCY = 1;
  public static final int RELATION_DEPENDENT = 2;
  public static final int RELATION_PROJECTION = 3;
}
