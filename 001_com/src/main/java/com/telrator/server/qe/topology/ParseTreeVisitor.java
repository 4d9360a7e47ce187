/*
 * Replaces each CaseExpression reachable from a selectable or condition with a
 * FunctionCaseExpression, walking the parse tree recursively. correctSelectable returns a possibly
 * new node that its caller must store in place of the old one. visitWhereNode returns nothing and
 * writes corrected operands back through the predicates' setters. The two call each other: WHEN
 * conditions go to visitWhereNode and predicate operands go back to correctSelectable, so a CASE
 * nested in function arguments or conditions is reached too.
 */
package com.telrator.server.qe.topology;

import com.telrator.cdms.services.parser.BetweenPredicate;
import com.telrator.cdms.services.parser.BinaryWhereNode;
import com.telrator.cdms.services.parser.CaseExpression;
import com.telrator.cdms.services.parser.Function;
import com.telrator.cdms.services.parser.InPredicate;
import com.telrator.cdms.services.parser.LeafWhereNode;
import com.telrator.cdms.services.parser.LikePredicate;
import com.telrator.cdms.services.parser.NullPredicate;
import com.telrator.cdms.services.parser.QuantifiedPredicate;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.WhereNode;
import com.telrator.server.qe.util.FunctionCaseExpression;

/**
 * Readies parse trees for evaluation by the query engine: every CASE expression becomes a
 * FunctionCaseExpression, so that it is evaluated like any other function.
 */
public class ParseTreeVisitor {

  /** The selectable with its CASE expressions, at any depth, replaced. */
  public Selectable correctSelectable(Selectable s) {
    // Inner parts are corrected before wrapping because the FunctionCaseExpression constructor
    // copies the WHEN conditions, THEN results and ELSE out of ce when it is built. A replacement
    // written to ce afterwards would not reach its argument list.
    if (s instanceof CaseExpression) {
      CaseExpression ce = (CaseExpression) s;
      for (int i = 0; i < ce.whenClauseSize(); i++) {
        visitWhereNode(ce.getWhenClauseWhereNode(i));
        ce.setWhenSelectable(i, correctSelectable(ce.getWhenClauseSelectable(i)));
      }
      if (ce.hasElse())
        ce.setElse(correctSelectable(ce.getElse()));
      return new FunctionCaseExpression(ce);
    }
    // A FunctionCaseExpression is returned as it is, without walking its arguments. For any other
    // function each argument is replaced in place, so in UPPER(CASE ... END) the converted CASE
    // becomes UPPER's new first argument.
    if (s instanceof Function && !(s instanceof FunctionCaseExpression)) {
      Function f = (Function) s;
      for (int i = 0; i < f.argSize(); i++)
        f.setArgument(i, correctSelectable(f.getArgument(i)));
    }
    // Anything else, such as a column or a constant, comes back unchanged.
    return s;
  }

  /** Replaces the CASE expressions within the condition, in place. */
  public void visitWhereNode(WhereNode wn) {
    if (wn instanceof BinaryWhereNode) {
      visitWhereNode(((BinaryWhereNode) wn).getLeft());
      visitWhereNode(((BinaryWhereNode) wn).getRight());
    } else if (wn instanceof NullPredicate) {
      NullPredicate p = (NullPredicate) wn;
      p.setValue(correctSelectable(p.getValue()));
    } else if (wn instanceof LikePredicate) {
      LikePredicate p = (LikePredicate) wn;
      p.setMatchValue(correctSelectable(p.getMatchValue()));
      p.setPattern(correctSelectable(p.getPattern()));
      if (p.hasEscapeCharacter())
        p.setEscapeCharacter(correctSelectable(p.getEscapeCharacter()));
    } else if (wn instanceof BetweenPredicate) {
      BetweenPredicate p = (BetweenPredicate) wn;
      p.setValue(correctSelectable(p.getValue()));
      p.setLower(correctSelectable(p.getLower()));
      p.setUpper(correctSelectable(p.getUpper()));
    } else if (wn instanceof InPredicate) {
      InPredicate p = (InPredicate) wn;
      p.setValue(correctSelectable(p.getValue()));
      // With a subquery there is no value list to walk, so only the tested value is corrected.
      if (!p.hasSubquery()) {
        for (int i = 0; i < p.valueCount(); i++)
          p.setValueListAt(i, correctSelectable(p.getValueList()[i]));
      }
    } else if (wn instanceof QuantifiedPredicate) {
      QuantifiedPredicate p = (QuantifiedPredicate) wn;
      p.setValue(correctSelectable(p.getValue()));
    } else if (wn instanceof LeafWhereNode) {
      // LeafWhereNode is tested after the specific predicate types, so those branches take
      // precedence. Its right operand is only corrected when it is present.
      LeafWhereNode leaf = (LeafWhereNode) wn;
      leaf.setLeft(correctSelectable(leaf.getLeft()));
      if (leaf.getRight() != null)
        leaf.setRight(correctSelectable(leaf.getRight()));
    }
  }
}
