package com.telrator.common.graphnode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of a graph such as a query plan or a dependency report: what it stands for, its
 * properties in insertion order, and its related nodes by relation type (GraphRelationType).
 */
public class GraphNode {

  private int id;
  private String name;
  private String displayName;
  private short type;
  private short subType;
  private final LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
  private final Map<Integer, List<GraphNode>> related = new HashMap<Integer, List<GraphNode>>();
  private final Set<Integer> discoverable = new HashSet<Integer>();

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public short getType() {
    return type;
  }

  public void setType(short type) {
    this.type = type;
  }

  public short getSubType() {
    return subType;
  }

  public void setSubType(short subType) {
    this.subType = subType;
  }

  public LinkedHashMap<String, String> getProperties() {
    return properties;
  }

  public void addRelatedNode(int relationType, GraphNode node) {
    List<GraphNode> nodes = related.get(relationType);
    if (nodes == null) {
      nodes = new ArrayList<GraphNode>();
      related.put(relationType, nodes);
    }
    nodes.add(node);
  }

  /** The nodes related by the type, in the order added; empty when none. */
  public GraphNode[] getRelatedNodes(int relationType) {
    List<GraphNode> nodes = related.get(relationType);
    return nodes == null ? new GraphNode[0] : nodes.toArray(new GraphNode[nodes.size()]);
  }

  /** Marks that nodes of the relation type exist beyond those added, to be fetched on demand. */
  public void setHasDiscoverableRelation(int relationType, boolean has) {
    if (has) {
      discoverable.add(relationType);
    } else {
      discoverable.remove(relationType);
    }
  }

  public boolean hasDiscoverableRelation(int relationType) {
    return discoverable.contains(relationType);
  }
}
