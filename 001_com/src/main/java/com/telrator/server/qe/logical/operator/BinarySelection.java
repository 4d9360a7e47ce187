/*
 * Combines two child selections with AND or OR, as the BinaryWhereNode says, testing both over the
 * same row. The query context and executor set on it pass down to whichever children are already
 * set. initialize, close and clone expect both children to be set. clone copies the whole subtree.
 */
package com.telrator.server.qe.logical.operator;

import com.telrator.cdms.services.parser.BinaryWhereNode;
import com.telrator.data.Value;

/**
 * AND or OR of two selections, in three-valued logic: FALSE AND unknown is FALSE, TRUE OR
 * unknown is TRUE, any other mix with unknown is unknown. The right side is not tested when the
 * left decides.
 */
public class BinarySelection extends Selection {
  private Selection left;
  private Selection right;

  public BinarySelection(BinaryWhereNode node) {
    super(node);
  }

  public Selection getLeftSelection() {
    return left;
  }

  public void setLeftSelection(Selection left) {
    this.left = left;
  }

  public Selection getRightSelection() {
    return right;
  }

  public void setRightSelection(Selection right) {
    this.right = right;
  }

  @Override
  public void setQueryContext(com.telrator.server.qe.QueryExecutionContext queryContext) {
    super.setQueryContext(queryContext);
    if (left != null)
      left.setQueryContext(queryContext);
    if (right != null)
      right.setQueryContext(queryContext);
  }

  @Override
  public void setExecutor(com.telrator.server.qe.physical.util.FunctionExecutor executor) {
    super.setExecutor(executor);
    if (left != null)
      left.setExecutor(executor);
    if (right != null)
      right.setExecutor(executor);
  }

  public void initialize() {
    left.initialize();
    right.initialize();
  }

  protected Boolean test(Value[] row) {
    // The node's own flag decides the operator; any NOT on this node is applied afterwards by
    // satisfiesCriteria.
    boolean and = ((BinaryWhereNode) whereNode).isAnd();
    Boolean l = toBoolean(left.satisfiesCriteria(row));
    // The left side decides when it differs from the operator's identity: FALSE for AND, TRUE for
    // OR. Then the right side is never evaluated, so its subqueries do not run.
    if (l != null && l.booleanValue() != and)
      return l;
    // A deciding right side wins even over an unknown left: unknown AND FALSE gives FALSE.
    Boolean r = toBoolean(right.satisfiesCriteria(row));
    if (r != null && r.booleanValue() != and)
      return r;
    // Otherwise any unknown side leaves the result unknown: OR with left unknown and right FALSE
    // gives null.
    if (l == null || r == null)
      return null;
    // Both sides equal the identity here: TRUE AND TRUE is TRUE, FALSE OR FALSE is FALSE.
    return Boolean.valueOf(and);
  }

  /**
   * The child has already applied its own NOT, so only a null BOOLEAN value means unknown.
   */
  private static Boolean toBoolean(Value v) {
    return v.isNull() ? null : Boolean.valueOf(v.getBoolean());
  }

  public void close() {
    left.close();
    right.close();
  }

  public Object clone() {
    BinarySelection copy = (BinarySelection) super.clone();
    // Selection.clone clears parent and executor but keeps the child references, so the children
    // are cloned and re-parented to keep the copy's evaluation state separate.
    copy.left = (Selection) left.clone();
    copy.right = (Selection) right.clone();
    copy.left.setParent(copy);
    copy.right.setParent(copy);
    return copy;
  }
}
