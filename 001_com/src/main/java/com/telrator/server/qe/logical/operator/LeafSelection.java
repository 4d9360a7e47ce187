/*
 * Tests one leaf predicate over a row. Operands are evaluated by the FunctionExecutor. Values are
 * ordered by ValueArrayComparator under the query's case-sensitivity and trailing-space settings.
 * Subqueries run through SubQueryPlanGenerator with the current row, so their correlated columns
 * see it. test picks the branch by predicate class, and anything else falls to a plain two-operand
 * comparison.
 */
package com.telrator.server.qe.logical.operator;

import com.telrator.cdms.services.parser.BetweenPredicate;
import com.telrator.cdms.services.parser.ExistsPredicate;
import com.telrator.cdms.services.parser.InPredicate;
import com.telrator.cdms.services.parser.LeafWhereNode;
import com.telrator.cdms.services.parser.LikePredicate;
import com.telrator.cdms.services.parser.NullPredicate;
import com.telrator.cdms.services.parser.QuantifiedPredicate;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.WhereNode;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryMetaInfo;
import com.telrator.server.qe.logical.SubQueryPlanGenerator;
import com.telrator.server.qe.physical.util.FunctionExecutor;
import com.telrator.server.qe.physical.util.ValueArrayComparator;

import java.util.List;
import java.util.regex.Pattern;

/**
 * A predicate without AND or OR: a comparison, IS NULL, LIKE, BETWEEN, IN, EXISTS or a
 * quantified comparison (ANY, SOME, ALL) against a subquery. A null operand makes a comparison
 * unknown.
 */
public class LeafSelection extends Selection {

  private LeafSelection(WhereNode node) {
    super(node);
  }

  public static LeafSelection createLeafSelection(WhereNode node) {
    return new LeafSelection(node);
  }

  /**
   * Keeps an executor set through setExecutor and creates one only when there is none. test calls
   * this on every row, and the executor then lasts until close clears it.
   */
  public void initialize() {
    if (executor == null)
      executor = new FunctionExecutor(queryContext, null);
  }

  public void close() {
    executor = null;
  }

  private Value eval(Selectable s, Value[] row) {
    return executor.evaluate(s, row);
  }

  private int compare(Value x, Value y) {
    QueryMetaInfo info = queryContext.getQueryMetaInfo();
    return ValueArrayComparator.compareValues(x, y, info.isComparisonsCaseSensitive(), info.getIgnoreTrailingSpaces());
  }

  /**
   * Reads the comparator's sign as the operator asks; an operator text not listed here throws.
   */
  private static boolean holds(String op, int c) {
    if (op.equals("="))
      return c == 0;
    if (op.equals("<>") || op.equals("!="))
      return c != 0;
    if (op.equals("<"))
      return c < 0;
    if (op.equals("<="))
      return c <= 0;
    if (op.equals(">"))
      return c > 0;
    if (op.equals(">="))
      return c >= 0;
    throw new IllegalArgumentException("Unknown comparison " + op);
  }

  protected Boolean test(Value[] row) {
    initialize();
    WhereNode node = whereNode;
    if (node instanceof NullPredicate)
      return Boolean.valueOf(eval(((NullPredicate) node).getValue(), row).isNull());
    if (node instanceof LikePredicate)
      return like((LikePredicate) node, row);
    if (node instanceof BetweenPredicate) {
      BetweenPredicate b = (BetweenPredicate) node;
      Value v = eval(b.getValue(), row);
      Value lo = eval(b.getLower(), row);
      Value hi = eval(b.getUpper(), row);
      // Each bound is its own three-valued test, and a FALSE bound decides alone: 5 BETWEEN 10 AND
      // null is FALSE, while 5 BETWEEN 1 AND null is unknown.
      Boolean ge = v.isNull() || lo.isNull() ? null : Boolean.valueOf(compare(v, lo) >= 0);
      Boolean le = v.isNull() || hi.isNull() ? null : Boolean.valueOf(compare(v, hi) <= 0);
      if (Boolean.FALSE.equals(ge) || Boolean.FALSE.equals(le))
        return Boolean.FALSE;
      return ge == null || le == null ? null : Boolean.TRUE;
    }
    if (node instanceof InPredicate) {
      InPredicate in = (InPredicate) node;
      Value v = eval(in.getValue(), row);
      // IN with a subquery is = ANY over the first column of the subquery's rows.
      if (in.hasSubquery())
        return quantified(v, "=", false, SubQueryPlanGenerator.evaluateColumn(in.getSubquery(), executor, row));
      // In a value list a match wins over nulls: 3 IN (null, 3) is TRUE, 3 IN (null, 4) is
      // unknown, 3 IN (4) is FALSE.
      if (v.isNull())
        return null;
      boolean unknown = false;
      for (Selectable s : in.getValueList()) {
        Value x = eval(s, row);
        if (x.isNull())
          unknown = true;
        else if (compare(v, x) == 0)
          return Boolean.TRUE;
      }
      return unknown ? null : Boolean.FALSE;
    }
    if (node instanceof ExistsPredicate)
      return Boolean.valueOf(SubQueryPlanGenerator.exists(((ExistsPredicate) node).getSubquery(), executor, row));
    if (node instanceof QuantifiedPredicate) {
      QuantifiedPredicate q = (QuantifiedPredicate) node;
      // Only ALL, in any case, is universal; any other quantifier is treated as ANY.
      return quantified(eval(q.getValue(), row), q.getOp(), "ALL".equalsIgnoreCase(q.getQuantifier()),
          SubQueryPlanGenerator.evaluateColumn(q.getSubquery(), executor, row));
    }
    // Every other node must be a two-operand LeafWhereNode; another class fails this cast.
    LeafWhereNode leaf = (LeafWhereNode) node;
    Value l = eval(leaf.getLeft(), row);
    Value r = eval(leaf.getRight(), row);
    if (l.isNull() || r.isNull())
      return null;
    return Boolean.valueOf(holds(leaf.getOp(), compare(l, r)));
  }

  /** v op ANY (all=false) or ALL of the values, in three-valued logic. */
  private Boolean quantified(Value v, String op, boolean all, List<Value> values) {
    // An empty set decides before v is looked at: ALL gives TRUE and ANY gives FALSE, even for a
    // null v.
    if (values.isEmpty())
      return Boolean.valueOf(all);
    if (v.isNull())
      return null;
    boolean unknown = false;
    // A deciding comparison returns at once, and nulls only make the result unknown when none
    // decides: 5 > ALL (1, null) is unknown, 5 > ALL (1, 7) is FALSE.
    for (Value x : values) {
      if (x.isNull()) {
        unknown = true;
      } else if (holds(op, compare(v, x)) != all) {
        return Boolean.valueOf(!all);
      }
    }
    return unknown ? null : Boolean.valueOf(all);
  }

  /** LIKE with % for any run of characters and _ for one, and the escape character if any. */
  private Boolean like(LikePredicate p, Value[] row) {
    Value v = eval(p.getMatchValue(), row);
    Value pattern = eval(p.getPattern(), row);
    Character escape = null;
    // Only the first character of the escape value is used; a null escape makes the whole test
    // unknown.
    if (p.hasEscapeCharacter()) {
      Value e = eval(p.getEscapeCharacter(), row);
      if (e.isNull())
        return null;
      escape = Character.valueOf(e.toString().charAt(0));
    }
    if (v.isNull() || pattern.isNull())
      return null;
    String pat = pattern.toString();
    StringBuilder re = new StringBuilder();
    for (int i = 0; i < pat.length(); i++) {
      char c = pat.charAt(i);
      // The escaped character is taken literally. An escape as the pattern's last character has
      // nothing to escape, so it falls through to the cases below.
      if (escape != null && c == escape.charValue() && i + 1 < pat.length()) {
        re.append(Pattern.quote(String.valueOf(pat.charAt(++i))));
      } else if (c == '%') {
        re.append(".*");
      } else if (c == '_') {
        re.append('.');
      } else {
        // Every literal is quoted so that regex metacharacters in the pattern match themselves:
        // 'a_b%' becomes quoted a, '.', quoted b, '.*'.
        re.append(Pattern.quote(String.valueOf(c)));
      }
    }
    QueryMetaInfo info = queryContext.getQueryMetaInfo();
    String text = v.toString();
    // Trailing spaces are dropped from the value only, not from the pattern.
    if (info.getIgnoreTrailingSpaces())
      text = text.replaceAll(" +$", "");
    // DOTALL lets % and _ match line breaks. UNICODE_CASE extends case-insensitive matching beyond
    // ASCII.
    int flags = Pattern.DOTALL | (info.isComparisonsCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    // matches() needs the whole value to fit the pattern. The pattern is compiled again for every
    // row.
    return Boolean.valueOf(Pattern.compile(re.toString(), flags).matcher(text).matches());
  }
}
