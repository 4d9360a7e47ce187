/*
 * Reads its whole source on the first call of next, builds the groups in a hash map keyed by the
 * inherited key logic, and then serves the finished rows from a list. Each group holds its own
 * clones of the aggregate functions, its result values and, for DISTINCT aggregates, the argument
 * keys already seen. The source is closed once it has been read, even when an aggregate fails.
 * Closing this cursor drops the built rows, so later calls of next return false.
 */
package com.telrator.server.cursors;

import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.aggregate.AggregateFunction;
import com.telrator.cdms.function.aggregate.CountFunction;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups the rows of its source by their key and computes aggregate functions over each group,
 * a DISTINCT aggregate over the distinct values of its arguments only.
 * Each output row is the first row of a group followed by the group's aggregate results, in the
 * order of the groups' first rows. Without key positions all rows make one group, which exists
 * even when the source is empty (COUNT then gives 0, the other aggregates null).
 */
public class AggregateCursor extends AbstractHashCursor {
  private final AggregateFunction[] functions;
  private final int[][] argPositions;
  private final boolean[] distinct;
  private final DataType[] resultTypes;
  private final RecordDataType outType;
  private final QueryExecutionContext qec;
  /**
   * Null until the first next, which fills it through aggregate; close sets it back to null.
   */
  private List<Value[]> groups;
  private int position;
  private boolean closed;

  public AggregateCursor(TableCursor source, int[] keyPositions, AggregateFunction[] functions, int[][] argPositions,
      boolean[] distinct, DataType[] resultTypes, RecordDataType outType, QueryExecutionContext qec) {
    super(source, keyPositions, qec);
    this.functions = functions;
    this.argPositions = argPositions;
    this.distinct = distinct;
    this.resultTypes = resultTypes;
    this.outType = outType;
    this.qec = qec;
  }

  /**
   * Per-group state: the copied first row, one function clone and one result per aggregate, and a
   * seen set at each DISTINCT index (null at the others).
   */
  private static final class Group {
    Value[] first;
    AggregateFunction[] impls;
    Value[] results;
    List<Set<Object>> seen;
  }

  private Group newGroup(Value[] first) {
    Group g = new Group();
    g.first = first;
    g.impls = new AggregateFunction[functions.length];
    g.results = new Value[functions.length];
    g.seen = new ArrayList<Set<Object>>();
    try {
      for (int i = 0; i < functions.length; i++) {
        // Cloned so that each group computes with an instance of its own rather than with the
        // shared prototype.
        g.impls[i] = (AggregateFunction) functions[i].clone();
        g.results[i] = resultTypes[i].createValue();
        g.results[i].setNull();
        g.seen.add(distinct[i] ? new HashSet<Object>() : null);
      }
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
    return g;
  }

  private void aggregate() {
    Map<Object, Group> map = new LinkedHashMap<Object, Group>();
    Value[] rec = source.createValueArray();
    try {
      while (source.next(rec)) {
        Object key = key(rec);
        Group g = map.get(key);
        if (g == null) {
          // rec is reused for every row, so the group's first row must be a copy. Keeping rec
          // itself would leave every group holding the last row read.
          Value[] first = source.createValueArray();
          for (int i = 0; i < first.length; i++)
            first[i].copyFrom(rec[i]);
          map.put(key, g = newGroup(first));
        }
        for (int i = 0; i < functions.length; i++) {
          // For DISTINCT, add returns false when this argument key was already seen in the group,
          // and the row is skipped: COUNT(DISTINCT x) over x = 1, 1, 2 computes twice, giving 2.
          // Keys follow the inherited comparison, so a and A count once when comparisons ignore
          // case.
          if (distinct[i] && !g.seen.get(i).add(key(rec, argPositions[i])))
            continue;
          Value[] args = new Value[argPositions[i].length];
          int[] idxs = new int[args.length];
          for (int j = 0; j < args.length; j++) {
            args[j] = rec[argPositions[i][j]];
            idxs[j] = j;
          }
          g.impls[i].compute(args, idxs, g.results[i], qec);
        }
      }
    } catch (FunctionException e) {
      throw new CompositeRuntimeException(e);
    } finally {
      source.close();
    }
    // Only an ungrouped aggregate over an empty source gets the all-null row; with key positions,
    // an empty source yields no rows.
    if (map.isEmpty() && keyPositions.length == 0) {
      Value[] empty = source.createValueArray();
      for (Value v : empty)
        v.setNull();
      Group g = newGroup(empty);
      for (int i = 0; i < functions.length; i++) {
        if (functions[i] instanceof CountFunction)
          g.results[i].setLong(0);
      }
      map.put(key(empty), g);
    }
    groups = new ArrayList<Value[]>();
    for (Group g : map.values()) {
      Value[] row = new Value[g.first.length + g.results.length];
      System.arraycopy(g.first, 0, row, 0, g.first.length);
      System.arraycopy(g.results, 0, row, g.first.length, g.results.length);
      groups.add(row);
    }
  }

  public RecordDataType getDataType() {
    return outType;
  }

  public boolean next(Value[] record) {
    if (closed)
      return false;
    if (groups == null)
      aggregate();
    if (position >= groups.size())
      return false;
    // The stored row's values are copied into the caller's record rather than handed out, so later
    // changes to record leave the stored rows intact.
    Value[] row = groups.get(position++);
    for (int i = 0; i < record.length; i++)
      record[i].copyFrom(row[i]);
    return true;
  }

  public boolean isClosed() {
    return closed;
  }

  public void close() {
    closed = true;
    groups = null;
    super.close();
  }
}
