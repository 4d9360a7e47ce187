/*
 * Walks conditions and the selection trees built from them. The collect overloads flatten a
 * selection tree or a WhereNode into the selectables its predicates test. buildSelection turns a
 * WhereNode into a tree of Selections bound to a query context. setSelectionInCaseExpressions uses
 * both to give each FunctionCaseExpression one built Selection per WHEN condition.
 * FunctionCaseExpression.evaluate reads those selections by index, so this must run after CASE
 * expressions are converted and before rows are evaluated.
 */
package com.telrator.server.qe.util;

import com.telrator.cdms.services.parser.BetweenPredicate;
import com.telrator.cdms.services.parser.BinaryWhereNode;
import com.telrator.cdms.services.parser.Function;
import com.telrator.cdms.services.parser.InPredicate;
import com.telrator.cdms.services.parser.LeafWhereNode;
import com.telrator.cdms.services.parser.LikePredicate;
import com.telrator.cdms.services.parser.NullPredicate;
import com.telrator.cdms.services.parser.QuantifiedPredicate;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.WhereNode;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.logical.operator.BinarySelection;
import com.telrator.server.qe.logical.operator.LeafSelection;
import com.telrator.server.qe.logical.operator.Selection;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers over selections and the selectables of conditions.
 */
public class SelectionUtil {

  /** The selectables that the conditions of a selection tree test, leaf by leaf. */
  public static List<Selectable> getAllSelectables(Selection sel) {
    List<Selectable> list = new ArrayList<Selectable>();
    collect(sel, list);
    return list;
  }

  /**
   * Any non-binary selection counts as a leaf and its WhereNode is flattened; binary nodes
   * contribute their left side, then their right.
   */
  private static void collect(Selection sel, List<Selectable> list) {
    if (sel instanceof BinarySelection) {
      collect(((BinarySelection) sel).getLeftSelection(), list);
      collect(((BinarySelection) sel).getRightSelection(), list);
    } else {
      collect(sel.getWhereNode(), list);
    }
  }

  /** The selectables that a condition tests, in the order written. */
  public static List<Selectable> getSelectables(WhereNode wn) {
    List<Selectable> list = new ArrayList<Selectable>();
    collect(wn, list);
    return list;
  }

  private static void collect(WhereNode wn, List<Selectable> list) {
    if (wn instanceof BinaryWhereNode) {
      collect(((BinaryWhereNode) wn).getLeft(), list);
      collect(((BinaryWhereNode) wn).getRight(), list);
    } else if (wn instanceof NullPredicate) {
      list.add(((NullPredicate) wn).getValue());
    } else if (wn instanceof LikePredicate) {
      LikePredicate p = (LikePredicate) wn;
      list.add(p.getMatchValue());
      list.add(p.getPattern());
      if (p.hasEscapeCharacter())
        list.add(p.getEscapeCharacter());
    } else if (wn instanceof BetweenPredicate) {
      BetweenPredicate p = (BetweenPredicate) wn;
      list.add(p.getValue());
      list.add(p.getLower());
      list.add(p.getUpper());
    } else if (wn instanceof InPredicate) {
      InPredicate p = (InPredicate) wn;
      list.add(p.getValue());
      // Operands inside a subquery are not collected, only the tested value.
      if (!p.hasSubquery()) {
        for (Selectable s : p.getValueList())
          list.add(s);
      }
    } else if (wn instanceof QuantifiedPredicate) {
      list.add(((QuantifiedPredicate) wn).getValue());
    } else if (wn instanceof LeafWhereNode) {
      list.add(((LeafWhereNode) wn).getLeft());
      // The right operand is added even when it is null, so the list can hold null entries.
      // setSelectionInCaseExpressions passes over them because instanceof is false for null.
      list.add(((LeafWhereNode) wn).getRight());
    }
  }

  /** A selection tree for a condition: AND and OR nodes become BinarySelections. */
  public static Selection buildSelection(WhereNode wn, QueryExecutionContext qec) {
    Selection sel;
    if (wn instanceof BinaryWhereNode) {
      BinaryWhereNode bwn = (BinaryWhereNode) wn;
      // For example, a=1 AND (b=2 OR c=3) yields a BinarySelection for AND whose left is the leaf
      // for a=1 and whose right is a BinarySelection for OR over two leaves.
      BinarySelection bs = new BinarySelection(bwn);
      bs.setLeftSelection(buildSelection(bwn.getLeft(), qec));
      bs.setRightSelection(buildSelection(bwn.getRight(), qec));
      // Parents are linked only after both children exist, each child pointing back at the node
      // that owns it.
      bs.getLeftSelection().setParent(bs);
      bs.getRightSelection().setParent(bs);
      sel = bs;
    } else {
      sel = LeafSelection.createLeafSelection(wn);
    }
    // Every node, binary or leaf, gets the same context, because each level of the recursion sets
    // it before returning.
    sel.setQueryContext(qec);
    return sel;
  }

  /** Builds the WHEN selections of every CASE expression within the selectable. */
  public static void setSelectionInCaseExpressions(Selectable s, QueryExecutionContext qec) {
    if (s instanceof FunctionCaseExpression) {
      FunctionCaseExpression fce = (FunctionCaseExpression) s;
      // Cleared first so that a repeated call rebuilds the list instead of appending to it,
      // keeping entry i aligned with WHEN i.
      fce.clearWhenClauseSelections();
      for (int i = 0; i < fce.whenClauseSize(); i++) {
        // CASE expressions nested in the condition get their selections before the condition's own
        // selection is built.
        setSelectionInCaseExpressions(fce.getWhenClauseWhereNode(i), qec);
        fce.addWhenClauseSelection(buildSelection(fce.getWhenClauseWhereNode(i), qec));
      }
    }
    // This is not an else branch: a FunctionCaseExpression is also a Function, so the walk goes on
    // into its THEN and ELSE results and reaches any CASE nested there.
    if (s instanceof Function) {
      Function f = (Function) s;
      for (int i = 0; i < f.argSize(); i++)
        setSelectionInCaseExpressions(f.getArgument(i), qec);
    }
  }

  /** Builds the WHEN selections of every CASE expression within the condition. */
  public static void setSelectionInCaseExpressions(WhereNode wn, QueryExecutionContext qec) {
    for (Selectable s : getSelectables(wn))
      setSelectionInCaseExpressions(s, qec);
  }

  public static void appendSelectableToBuf(Selectable s, StringBuffer buf, int level, boolean verbose) {
    buf.append(s);
  }
}
