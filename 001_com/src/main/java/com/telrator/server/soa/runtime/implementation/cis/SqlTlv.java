/*
 * Holds per-thread query state: one general filter, filters keyed by path, and an options map.
 * Callers add filter conditions while handling work on a thread and read them later, with
 * getCombinedWhereNode joining a path filter and the general one. clear resets all three, since
 * thread-local values otherwise stay with the thread for its next task.
 */
package com.telrator.server.soa.runtime.implementation.cis;

import com.telrator.cdms.services.parser.BinaryWhereNode;
import com.telrator.cdms.services.parser.WhereNode;

import java.util.HashMap;
import java.util.Map;

public class SqlTlv {

  private static ThreadLocal<WhereNode> whereNode = new ThreadLocal<WhereNode>();
  private static ThreadLocal<Map<String,WhereNode>> localWhereNode = new ThreadLocal<Map<String,WhereNode>>() {

    // Gives each thread its own empty map on first use, and again after clear removes it.
    @Override
    protected Map initialValue() {
      return new HashMap<String,WhereNode>();
    }

  };
  private static ThreadLocal<Map> options = new ThreadLocal<Map>();

  /**
   * Each added node is ANDed onto the current one, with the existing tree on the left: adding A,
   * B, then C gives AND(AND(A, B), C).
   */
  public static void addWhereNode(WhereNode node) {
    WhereNode w = getWhereNode();
    if (w != null) {
      BinaryWhereNode binary = new BinaryWhereNode();
      binary.setAnd();
      binary.setLeft(w);
      binary.setRight(node);
      setWhereNode(binary);
    } else {
      setWhereNode(node);
    }

  }

  public static void setWhereNode(WhereNode node) {
    whereNode.set(node);
  }

  public static WhereNode getWhereNode() {
    return whereNode.get();
  }

  public static void setWhereNode(String path, WhereNode node) {
    localWhereNode.get().put(path, node);
  }

  /**
   * Same AND accumulation as the general filter, but kept separately for each path string.
   */
  public static void addWhereNode(String path, WhereNode node) {
    WhereNode w = getWhereNode(path);
    if (w != null) {
      BinaryWhereNode binary = new BinaryWhereNode();
      binary.setAnd();
      binary.setLeft(w);
      binary.setRight(node);
      localWhereNode.get().put(path, binary);
    } else {
      localWhereNode.get().put(path, node);
    }

  }

  public static WhereNode getWhereNode(String path) {
    return localWhereNode.get().get(path);
  }

  public static void setOptions(Map options) {
    SqlTlv.options.set(options);
  }


  /**
   * The path filter goes on the left and the general filter on the right; if only one exists it is
   * returned alone, and null if neither exists.
   */
  public static WhereNode getCombinedWhereNode(String path) {

    //combined localWhereNode & whereNode
    WhereNode w = getWhereNode(path);
    if (w != null) {
      WhereNode w2 = getWhereNode();

      if (w2 == null) return w;

      BinaryWhereNode binary = new BinaryWhereNode();
      binary.setAnd();
      binary.setLeft(w);
      binary.setRight(w2);
      return binary;
    } else {
      return getWhereNode();
    }

  }

  public static Map getOptions() {
    return options.get();
  }

  public static void clear() {
    whereNode.remove();
    options.remove();
    localWhereNode.remove();
  }
}
