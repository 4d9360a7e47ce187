/*
 * Evaluates a query expression into a fully materialized result. A plain SELECT goes straight to
 * SelectExecutor. A set-operation tree is evaluated recursively by rows(), which runs each SELECT
 * leaf, appends its plan nodes to the shared plan list and collects its dependency ids, then
 * merges left and right rows by union or by hash-key counting. execute() then sorts by the ORDER
 * BY keys, applies OFFSET and FETCH while copying rows, and wraps the plan and dependencies in a
 * QueryResult. The plan and dependency lists grow across the whole recursion and are never
 * cleared, so a second execute on one instance would keep the first call's entries.
 */
package com.telrator.server.qe.physical;

import com.telrator.cdms.services.parser.NonJoinQueryExpression;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.Select;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.cursors.AbstractHashCursor;
import com.telrator.server.cursors.DistinctCursor;
import com.telrator.server.cursors.SeekableCursor;
import com.telrator.server.cursors.SortedCursor;
import com.telrator.server.qe.QueryEngineException;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.QueryPlanNode;
import com.telrator.server.qe.QueryResult;
import com.telrator.server.qe.util.ValueArraySortArgument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a query: a SELECT with SelectExecutor, a UNION, INTERSECT or EXCEPT (with or without ALL)
 * over the results of its two sides, then its ORDER BY (by position or name of a result
 * column), OFFSET and FETCH.
 */
public class SetOperationExecutor {
  private final QueryExecutionContext qec;
  private final Value[] parameters;
  /**
   * Holds every node of the tree in the order it was added; child indexes of a node point into
   * this list.
   */
  private final List<QueryPlanNode> plan = new ArrayList<QueryPlanNode>();
  private final List<Integer> dependencies = new ArrayList<Integer>();

  public SetOperationExecutor(QueryExecutionContext qec, Value[] parameters) {
    this.qec = qec;
    this.parameters = parameters;
  }

  public QueryResult execute(QueryExpression query) {
    if (query instanceof Select)
      return new SelectExecutor(qec, (Select) query, parameters).execute();
    if (!(query instanceof NonJoinQueryExpression))
      throw new QueryEngineException(1900320, query.getClass().getSimpleName());
    // A null parent marks the top call, so the root node is linked under nothing.
    List<Value[]> rows = rows(query, null);
    RecordDataType type = type(query);
    TableCursor cursor = new SeekableCursor(type, rows);
    int n = type.getNumElements();
    if (query.hasOrderBy()) {
      List<ValueArraySortArgument> keys = new ArrayList<ValueArraySortArgument>();
      for (int j = 0; j < query.getOrderBySize(); j++) {
        ValueArraySortArgument a = new ValueArraySortArgument();
        a.setPosition(position(query.getOrderBySelectable(j), query.getSelectables()));
        String spec = query.getOrderByOrderSpecification(j);
        // For example, "desc" or "DESC NULLS LAST" gives direction 1, and a missing or ascending
        // spec gives 0.
        a.setDirection(spec != null && spec.toUpperCase().startsWith("DESC") ? 1 : 0);
        keys.add(a);
      }
      cursor = new SortedCursor(cursor, keys, qec);
    }
    // OFFSET and FETCH are read as literal integers; a missing FETCH becomes -1, which the loop
    // below treats as no limit.
    int offset = query.hasOffsetPagination() ? ((com.telrator.cdms.services.parser.Literal) query.getOffsetPagination()).getIafValue().getInteger() : 0;
    int fetch = query.hasFetchPagination() ? ((com.telrator.cdms.services.parser.Literal) query.getFetchPagination()).getIafValue().getInteger() : -1;
    List<Value[]> result = new ArrayList<Value[]>();
    Value[] rec = cursor.createValueArray();
    // i counts every row read, skipped ones included. With offset 2 and fetch 3, rows 0 and 1 are
    // skipped and rows 2, 3 and 4 are kept; the size test runs before next, so no sixth row is
    // read.
    for (int i = 0; (fetch < 0 || result.size() < fetch) && cursor.next(rec); i++) {
      if (i < offset)
        continue;
      // A fresh array is needed because the cursor refills rec on every call to next.
      Value[] r = type.createValueArray();
      for (int c = 0; c < n; c++)
        r[c].copyFrom(rec[c]);
      result.add(r);
    }
    cursor.close();
    int[] deps = new int[dependencies.size()];
    for (int i = 0; i < deps.length; i++)
      deps[i] = dependencies.get(i);
    return new QueryResult(qec, new SeekableCursor(type, result), null, true, plan, deps);
  }

  /**
   * Appends the nodes of another plan, their child indexes moved along; gives the index of its
   * root (its first node).
   */
  static int appendPlan(List<QueryPlanNode> into, List<QueryPlanNode> nodes) {
    // Every index is shifted by the list's size before appending: with 4 nodes already present, a
    // child index of 1 becomes 5 and the root lands at 4. A negative child index means there is no
    // child and stays unchanged.
    int offset = into.size();
    for (QueryPlanNode n : nodes) {
      if (n.getChild() >= 0)
        n.setChild(n.getChild() + offset);
      if (n.getOtherChild() >= 0)
        n.setOtherChild(n.getOtherChild() + offset);
      for (int i = 0; i < n.getSubQueryChildren().size(); i++)
        n.getSubQueryChildren().set(i, n.getSubQueryChildren().get(i) + offset);
      into.add(n);
    }
    return offset;
  }

  private static RecordDataType type(QueryExpression query) {
    RecordDataType type = DataTypeFactory.createTableDataType(null);
    Selectable[] items = query.getSelectables();
    for (int i = 0; i < items.length; i++) {
      String name = items[i].hasAlias() ? items[i].getAlias() : items[i].getName();
      // A column with neither alias nor name is called col plus its 1-based position, such as
      // col2.
      type.addElement(name == null ? "col" + (i + 1) : name, items[i].getDataType(), (byte) 1);
    }
    return type;
  }

  private static int position(Selectable s, Selectable[] items) {
    if (s instanceof com.telrator.cdms.services.parser.Literal) {
      Value v = ((com.telrator.cdms.services.parser.Literal) s).getIafValue();
      // A literal whose base type is 265 is read as a 1-based column position, so ORDER BY 2 gives
      // index 1.
      if (v != null && !v.isNull() && v.getBaseType() == 265)
        return v.getInteger() - 1;
    }
    for (int i = 0; i < items.length; i++) {
      String name = items[i].hasAlias() ? items[i].getAlias() : items[i].getName();
      // Otherwise the item is matched by identity or by a case-insensitive alias or name; the
      // first match wins, and no match throws.
      if (items[i] == s || (name != null && name.equalsIgnoreCase(s.getName())))
        return i;
    }
    throw new QueryEngineException(1900321, s.toString());
  }

  /** The rows of a side, as values of the query's result types. */
  private List<Value[]> rows(QueryExpression query, QueryPlanNode parent) {
    RecordDataType type = type(query);
    if (!(query instanceof NonJoinQueryExpression)) {
      QueryResult r = new SelectExecutor(qec, (Select) query, parameters).execute();
      int root = appendPlan(plan, r.getPlanNodes());
      if (parent != null) {
        if (parent.getChild() < 0)
          parent.setChild(root);
        else
          parent.setOtherChild(root);
      }
      for (int id : r.getDependencyIds())
        dependencies.add(id);
      List<Value[]> rows = new ArrayList<Value[]>();
      try {
        Value[] rec = r.createValueArray();
        while (r.next(rec)) {
          Value[] row = type.createValueArray();
          for (int i = 0; i < row.length; i++)
            row[i].copyFrom(rec[i]);
          rows.add(row);
        }
      } finally {
        r.close();
      }
      return rows;
    }
    NonJoinQueryExpression op = (NonJoinQueryExpression) query;
    QueryPlanNode node = new QueryPlanNode(op.getType().toUpperCase() + (op.isAll() ? "_ALL" : ""), op);
    node.setAlgorithm("Hash");
    // The node's index is the list size just before it is added.
    if (parent != null) {
      if (parent.getChild() < 0)
        parent.setChild(plan.size());
      else
        parent.setOtherChild(plan.size());
    }
    plan.add(node);
    // Both sides are copied into this expression's own column types before rows are compared.
    List<Value[]> left = convert(rows(op.getLeft(), node), type);
    List<Value[]> right = convert(rows(op.getRight(), node), type);
    int[] all = new int[type.getNumElements()];
    for (int i = 0; i < all.length; i++)
      all[i] = i;
    List<Value[]> out = new ArrayList<Value[]>();
    String kind = op.getType().toUpperCase();
    if (kind.equals("UNION")) {
      out.addAll(left);
      out.addAll(right);
      if (!op.isAll())
        out = SeekableCursor.readAll(new DistinctCursor(new SeekableCursor(type, out), all, qec));
    } else {
      // The Keyer hashes whole rows; counts records how many times each key occurs on the right.
      Keyer keyer = new Keyer(type, all, qec);
      Map<Object, Integer> counts = new HashMap<Object, Integer>();
      for (Value[] r : right) {
        Object k = keyer.keyOf(r);
        Integer c = counts.get(k);
        counts.put(k, c == null ? 1 : c + 1);
      }
      boolean intersect = kind.equals("INTERSECT");
      Map<Object, Boolean> emitted = new HashMap<Object, Boolean>();
      for (Value[] l : left) {
        Object k = keyer.keyOf(l);
        Integer c = counts.get(k);
        boolean inRight = c != null && c > 0;
        // Under ALL, each right occurrence cancels one left occurrence. With left a,a,a and right
        // a,a, INTERSECT ALL gives a,a and EXCEPT ALL gives a.
        if (op.isAll()) {
          if (inRight)
            counts.put(k, c - 1);
          if (inRight == intersect)
            out.add(l);
        } else if (inRight == intersect && emitted.put(k, Boolean.TRUE) == null) {
          out.add(l);
        }
      }
    }
    // The node records how many rows this step produced.
    node.setNumRows(out.size());
    node.setDone(true);
    return out;
  }

  private static List<Value[]> convert(List<Value[]> rows, RecordDataType type) {
    List<Value[]> out = new ArrayList<Value[]>(rows.size());
    for (Value[] r : rows) {
      Value[] row = type.createValueArray();
      for (int i = 0; i < row.length; i++)
        row[i].copyFrom(r[i]);
      out.add(row);
    }
    return out;
  }

  /** The hash keys of whole rows, as the other hash operators compare them. */
  private static final class Keyer extends AbstractHashCursor {
    Keyer(RecordDataType type, int[] positions, QueryExecutionContext qec) {
      // The source stays empty; the class exists only so key() can be reached through keyOf.
      super(new SeekableCursor(type, new ArrayList<Value[]>()), positions, qec);
    }

    Object keyOf(Value[] row) {
      return key(row);
    }

    public boolean next(Value[] record) {
      return source.next(record);
    }
  }
}
