package com.telrator.server.qe.util;

import com.telrator.cdms.services.parser.CaseExpression;
import com.telrator.cdms.services.parser.Function;
import com.telrator.cdms.services.parser.WhereNode;
import com.telrator.data.Value;
import com.telrator.server.qe.logical.operator.Selection;
import com.telrator.server.qe.physical.util.FunctionExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * A CASE expression made evaluable as a function named CASE: its arguments are the THEN results
 * in order and then the ELSE result if there is one; each WHEN condition is kept as its WhereNode
 * and, once SelectionUtil has built it, as a Selection.
 */
public class FunctionCaseExpression extends Function {
  private final List<WhereNode> whens = new ArrayList<WhereNode>();
  private final List<Selection> whenSelections = new ArrayList<Selection>();
  private final boolean hasElse;

  public FunctionCaseExpression(CaseExpression ce) {
    super("CASE");
    for (int i = 0; i < ce.whenClauseSize(); i++) {
      whens.add(ce.getWhenClauseWhereNode(i));
      addArgument(ce.getWhenClauseSelectable(i));
    }
    hasElse = ce.hasElse();
    if (hasElse)
      addArgument(ce.getElse());
    setDataType(ce.getDataType());
    setAlias(ce.getAlias());
  }

  public int whenClauseSize() {
    return whens.size();
  }

  public WhereNode getWhenClauseWhereNode(int i) {
    return whens.get(i);
  }

  public Selection getWhenClauseSelection(int i) {
    return whenSelections.get(i);
  }

  public void addWhenClauseSelection(Selection selection) {
    whenSelections.add(selection);
  }

  public void clearWhenClauseSelections() {
    whenSelections.clear();
  }

  /** The THEN result of the first WHEN that holds, else the ELSE result, else null. */
  public Value evaluate(Value[] row, FunctionExecutor executor) {
    for (int i = 0; i < whens.size(); i++) {
      Selection sel = whenSelections.get(i);
      if (sel.getQueryContext() == null)
        sel.setQueryContext(executor.getQueryContext());
      sel.setExecutor(executor);
      Value b = sel.satisfiesCriteria(row);
      if (!b.isNull() && b.getBoolean())
        return executor.evaluate(getArgument(i), row);
    }
    if (hasElse)
      return executor.evaluate(getArgument(whens.size()), row);
    Value v = getDataType().createValue();
    v.setNull();
    return v;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("CASE");
    for (int i = 0; i < whens.size(); i++)
      sb.append(" WHEN ").append(whens.get(i)).append(" THEN ").append(getArgument(i));
    if (hasElse)
      sb.append(" ELSE ").append(getArgument(whens.size()));
    return sb.append(" END").toString();
  }
}
