package com.telrator.server.qe.logical.operator;

import com.telrator.cdms.services.parser.WhereNode;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.physical.util.FunctionExecutor;

/**
 * A condition of the parse tree (a WhereNode) made ready to test rows: satisfiesCriteria gives
 * TRUE, FALSE or, where SQL's three-valued logic has it unknown, a null BOOLEAN value. A NOT on
 * the node is applied to the result.
 */
public abstract class Selection implements Cloneable {
  protected WhereNode whereNode;
  protected QueryExecutionContext queryContext;
  protected Selection parent;
  protected FunctionExecutor executor;

  protected Selection(WhereNode whereNode) {
    this.whereNode = whereNode;
  }

  public WhereNode getWhereNode() {
    return whereNode;
  }

  public QueryExecutionContext getQueryContext() {
    return queryContext;
  }

  public void setQueryContext(QueryExecutionContext queryContext) {
    this.queryContext = queryContext;
  }

  /**
   * The executor that evaluates the operands: within a query it knows the query's rows and
   * parameters. Without one, a selection evaluates over the values of script variables.
   */
  public void setExecutor(FunctionExecutor executor) {
    this.executor = executor;
  }

  public Selection getParent() {
    return parent;
  }

  public void setParent(Selection parent) {
    this.parent = parent;
  }

  /** Prepares the evaluation of the operands; satisfiesCriteria calls it when needed. */
  public abstract void initialize();

  /** Tests the condition over one row. */
  public Value satisfiesCriteria(Value[] row) {
    Boolean b = test(row);
    if (b != null && whereNode.isNot())
      b = !b;
    Value v = JdbcDataTypes.BOOLEAN.createValue();
    if (b == null)
      v.setNull();
    else
      v.setBoolean(b.booleanValue());
    return v;
  }

  /** The condition without the node's NOT: TRUE, FALSE or null for unknown. */
  protected abstract Boolean test(Value[] row);

  public abstract void close();

  /** A copy that shares the parse tree but none of the evaluation state. */
  public Object clone() {
    try {
      Selection copy = (Selection) super.clone();
      copy.parent = null;
      copy.executor = null;
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The condition as SQL-92 text. */
  public String getSql92String() {
    return whereNode.toString();
  }

  public void appendToBuf(StringBuffer buf, int level, boolean verbose) {
    buf.append(getSql92String());
  }

  public String toString() {
    return getSql92String();
  }
}
