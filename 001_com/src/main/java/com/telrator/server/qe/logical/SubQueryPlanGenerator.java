package com.telrator.server.qe.logical;

import com.telrator.cdms.services.parser.Function;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.SubquerySelectable;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.logical.operator.Selection;
import com.telrator.server.qe.physical.util.FunctionExecutor;
import com.telrator.server.qe.util.SelectionUtil;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the subqueries of expressions that are evaluated row by row. setSubQueryPhysicalPlan
 * gives each scalar subquery below an expression or selection its plan: the query itself, run as
 * a child SQL request of the context's request whenever it is evaluated.
 */
public class SubQueryPlanGenerator {

  public void setSubQueryPhysicalPlan(Object root, QueryExecutionContext qec, Value[] row) {
    if (root instanceof Selection) {
      for (Object s : SelectionUtil.getAllSelectables((Selection) root))
        setSubQueryPhysicalPlan(s, qec, row);
    } else if (root instanceof SubquerySelectable) {
      SubquerySelectable sq = (SubquerySelectable) root;
      if (sq.getSubQueryPhysicalPlan() == null)
        sq.setSubQueryPhysicalPlan(sq.getQuery());
    } else if (root instanceof Function) {
      Function f = (Function) root;
      for (int i = 0; i < f.argSize(); i++)
        setSubQueryPhysicalPlan(f.getArgument(i), qec, row);
    }
  }

  /** The first column of every row of the query, run for the row of the executor's query. */
  public static List<Value> evaluateColumn(QueryExpression query, FunctionExecutor exec, Value[] row) {
    List<Value> result = new ArrayList<Value>();
    run(query, exec, row, result, -1);
    return result;
  }

  public static boolean exists(QueryExpression query, FunctionExecutor exec, Value[] row) {
    return run(query, exec, row, new ArrayList<Value>(), 1) > 0;
  }

  /** The single value of a scalar subquery: null without rows, an error with more than one. */
  public static Value evaluateScalar(SubquerySelectable sq, FunctionExecutor exec, Value[] row) {
    Object plan = sq.getSubQueryPhysicalPlan();
    QueryExpression query = plan instanceof QueryExpression ? (QueryExpression) plan : sq.getQuery();
    List<Value> values = new ArrayList<Value>();
    if (run(query, exec, row, values, 2) > 1)
      throw new IllegalStateException("Scalar subquery returned more than one row: " + query);
    if (!values.isEmpty())
      return values.get(0);
    Value v = sq.getDataType().createValue();
    v.setNull();
    return v;
  }

  /**
   * Reads at most max rows (all when negative), adding their first column; gives the count. The
   * query's correlated columns take their values from the row.
   */
  private static int run(QueryExpression query, FunctionExecutor exec, Value[] row, List<Value> out, int max) {
    QueryExecutionContext qec = exec.getQueryContext();
    RequestManager manager = RequestManager.Provider.getInstance();
    SqlRequest req = manager.createSqlRequest(qec.getRequest(), qec.getTransactionContext(), query);
    int count = 0;
    exec.enterSubquery(row);
    try {
      req.execute();
      TableCursor cursor = req.getResultCursor();
      Value[] rec = cursor.createValueArray();
      while ((max < 0 || count < max) && cursor.next(rec)) {
        Value v = rec[0].getDataType().createValue();
        v.copyFrom(rec[0]);
        out.add(v);
        count++;
      }
      cursor.close();
      req.close(Request.REQUEST_STATUS_SUCCESS);
    } catch (RuntimeException e) {
      req.close(Request.REQUEST_STATUS_FAILED);
      throw e;
    } finally {
      exec.leaveSubquery();
    }
    return count;
  }
}
