/*
 * Walks a parsed query tree depth first, with one visit overload per node type, and reaches each
 * child through the child's accept; for the node classes shown, accept calls visit on this same
 * visitor with the node's own static type, so the matching overload runs. Each visit calls
 * preVisit, walks the children only when it returns true, and then calls postVisit whether or not
 * the children were walked. The walker holds no state of its own, so anything gathered during the
 * walk lives in the subclass that overrides the hooks.
 */
package com.telrator.cdms.services.parser;

/**
 * Walks the whole tree of a query. For each node, visit calls preVisit; when that returns true
 * the children are walked, then postVisit is called. Override preVisit to look at a node (and to
 * keep the walk out of it), visit to walk a node another way.
 */
public abstract class AbstractASTVisitor {

    /**
     * Children are reached in a fixed order: WITH elements, table references, select list, WHERE,
     * timeseries clause, GROUP BY, HAVING and then ORDER BY. A subclass that records nodes as it
     * goes sees the FROM tables before the select list.
     */
    public void visit(Select node) {
        if (preVisit(node)) {
            if (node.hasWith()) {
                // getWithList yields untyped elements, so each one is cast to WithElement, and any
                // other object in the list throws ClassCastException.
                for (Object w : node.getWithList()) {
                    ((WithElement) w).accept(this);
                }
            }
            for (int j = 0; j < node.tableSize(); j++) {
                node.getTableRef(j).accept(this);
            }
            for (int j = 0; j < node.selectableSize(); j++) {
                node.getSelectable(j).accept(this);
            }
            if (node.hasWherenode()) {
                node.getWherenode().accept(this);
            }
            if (node.hasTimeseriesClause()) {
                node.getTimeseriesClause().accept(this);
            }
            for (int j = 0; j < node.getGroupBySize(); j++) {
                node.getGroupBySelectable(j).accept(this);
            }
            if (node.hasHavingnode()) {
                node.getHavingnode().accept(this);
            }
            for (int j = 0; j < node.getOrderBySize(); j++) {
                node.getOrderBySelectable(j).accept(this);
            }
        }
        // Runs even when preVisit returned false, so a postVisit override must cope with a node
        // whose children were skipped.
        postVisit(node);
    }

    /**
     * Every preVisit defaults to true; an override that returns false prunes the subtree below
     * this node, though postVisit still runs for the node itself.
     */
    protected boolean preVisit(Select node) {
        return true;
    }

    protected void postVisit(Select node) {
    }

    /**
     * WITH elements come first, then the left operand before the right, then the ORDER BY items
     * that belong to this node.
     */
    public void visit(NonJoinQueryExpression node) {
        if (preVisit(node)) {
            if (node.hasWith()) {
                for (Object w : node.getWithList()) {
                    ((WithElement) w).accept(this);
                }
            }
            node.getLeft().accept(this);
            node.getRight().accept(this);
            for (int j = 0; j < node.getOrderBySize(); j++) {
                node.getOrderBySelectable(j).accept(this);
            }
        }
        postVisit(node);
    }

    protected boolean preVisit(NonJoinQueryExpression node) {
        return true;
    }

    protected void postVisit(NonJoinQueryExpression node) {
    }

    public void visit(WithElement node) {
        if (preVisit(node)) {
            node.getExpression().accept(this);
        }
        postVisit(node);
    }

    protected boolean preVisit(WithElement node) {
        return true;
    }

    protected void postVisit(WithElement node) {
    }

    /**
     * A table has no children here, so only the two hooks run; the same holds for Column and
     * Literal below.
     */
    public void visit(Table node) {
        if (preVisit(node)) {
        }
        postVisit(node);
    }

    protected boolean preVisit(Table node) {
        return true;
    }

    protected void postVisit(Table node) {
    }

    /**
     * The nested query is walked with this same visitor, so the hooks see its nodes mixed with the
     * outer query's; returning false from preVisit(DerivedTable) keeps them out.
     */
    public void visit(DerivedTable node) {
        if (preVisit(node)) {
            node.getQueryExpression().accept(this);
        }
        postVisit(node);
    }

    protected boolean preVisit(DerivedTable node) {
        return true;
    }

    protected void postVisit(DerivedTable node) {
    }

    /**
     * Left side, then right side, then the search condition only when hasSearchCondition is true.
     */
    public void visit(JoinedTable node) {
        if (preVisit(node)) {
            node.getLeft().accept(this);
            node.getRight().accept(this);
            if (node.hasSearchCondition()) {
                node.getSearchCondition().accept(this);
            }
        }
        postVisit(node);
    }

    protected boolean preVisit(JoinedTable node) {
        return true;
    }

    protected void postVisit(JoinedTable node) {
    }

    public void visit(StoredProcedure node) {
        if (preVisit(node)) {
            // Arguments are read through getSelectable by index, from 0 up to argSize.
            for (int j = 0; j < node.argSize(); j++) {
                node.getSelectable(j).accept(this);
            }
        }
        postVisit(node);
    }

    protected boolean preVisit(StoredProcedure node) {
        return true;
    }

    protected void postVisit(StoredProcedure node) {
    }

    public void visit(Column node) {
        if (preVisit(node)) {
        }
        postVisit(node);
    }

    protected boolean preVisit(Column node) {
        return true;
    }

    protected void postVisit(Column node) {
    }

    public void visit(Literal node) {
        if (preVisit(node)) {
        }
        postVisit(node);
    }

    protected boolean preVisit(Literal node) {
        return true;
    }

    protected void postVisit(Literal node) {
    }

    public void visit(Function node) {
        if (preVisit(node)) {
            for (int j = 0; j < node.argSize(); j++) {
                node.getArgument(j).accept(this);
            }
        }
        postVisit(node);
    }

    protected boolean preVisit(Function node) {
        return true;
    }

    protected void postVisit(Function node) {
    }

    public void visit(CoalesceExpression node) {
        if (preVisit(node)) {
            for (int j = 0; j < node.argSize(); j++) {
                node.getArgument(j).accept(this);
            }
        }
        postVisit(node);
    }

    protected boolean preVisit(CoalesceExpression node) {
        return true;
    }

    protected void postVisit(CoalesceExpression node) {
    }

    /**
     * Walks the arguments, the KEEP ORDER BY, PARTITION BY and ORDER BY items, then the frame
     * bound expressions. The frame unit and bound keyword literals are not walked, so a Literal
     * hook never sees them.
     */
    public void visit(AnalyticalFunction node) {
        if (preVisit(node)) {
            for (int j = 0; j < node.argSize(); j++) {
                node.getArgument(j).accept(this);
            }
            for (int j = 0; j < node.getKeepOrderBySize(); j++) {
                node.getKeepOrderBySelectable(j).accept(this);
            }
            for (int j = 0; j < node.getPartitionBySize(); j++) {
                node.getPartitionBySelectable(j).accept(this);
            }
            for (int j = 0; j < node.getOrderBySize(); j++) {
                node.getOrderBySelectable(j).accept(this);
            }
            if (node.hasWindowFrameStartSelectable()) {
                node.getWindowFrameStartSelectable().accept(this);
            }
            if (node.hasWindowFrameEndSelectable()) {
                node.getWindowFrameEndSelectable().accept(this);
            }
        }
        postVisit(node);
    }

    protected boolean preVisit(AnalyticalFunction node) {
        return true;
    }

    protected void postVisit(AnalyticalFunction node) {
    }

    public void visit(CaseExpression node) {
        if (preVisit(node)) {
            // Each WHEN condition is visited just before its result, both read at the same index
            // j; ELSE comes last.
            for (int j = 0; j < node.whenClauseSize(); j++) {
                node.getWhenClauseWhereNode(j).accept(this);
                node.getWhenClauseSelectable(j).accept(this);
            }
            if (node.hasElse()) {
                node.getElse().accept(this);
            }
        }
        postVisit(node);
    }

    protected boolean preVisit(CaseExpression node) {
        return true;
    }

    protected void postVisit(CaseExpression node) {
    }

    public void visit(SubquerySelectable node) {
        if (preVisit(node)) {
            node.getQuery().accept(this);
        }
        postVisit(node);
    }

    protected boolean preVisit(SubquerySelectable node) {
        return true;
    }

    protected void postVisit(SubquerySelectable node) {
    }

    /**
     * The default expression is the only child, so without one this node behaves as a leaf.
     */
    public void visit(DeclaredSelectable node) {
        if (preVisit(node)) {
            if (node.hasDefaultExpression()) {
                node.getDefaultExpression().accept(this);
            }
        }
        postVisit(node);
    }

    protected boolean preVisit(DeclaredSelectable node) {
        return true;
    }

    protected void postVisit(DeclaredSelectable node) {
    }

    public void visit(BinaryWhereNode node) {
        if (preVisit(node)) {
            node.getLeft().accept(this);
            node.getRight().accept(this);
        }
        postVisit(node);
    }

    protected boolean preVisit(BinaryWhereNode node) {
        return true;
    }

    protected void postVisit(BinaryWhereNode node) {
    }

    /**
     * The left operand is visited before the right.
     */
    public void visit(LeafWhereNode node) {
        if (preVisit(node)) {
            node.getLeft().accept(this);
            node.getRight().accept(this);
        }
        postVisit(node);
    }

    protected boolean preVisit(LeafWhereNode node) {
        return true;
    }

    protected void postVisit(LeafWhereNode node) {
    }

    public void visit(NullPredicate node) {
        if (preVisit(node)) {
            node.getValue().accept(this);
        }
        postVisit(node);
    }

    protected boolean preVisit(NullPredicate node) {
        return true;
    }

    protected void postVisit(NullPredicate node) {
    }

    public void visit(LikePredicate node) {
        if (preVisit(node)) {
            node.getMatchValue().accept(this);
            node.getPattern().accept(this);
            if (node.hasEscapeCharacter()) {
                node.getEscapeCharacter().accept(this);
            }
        }
        postVisit(node);
    }

    protected boolean preVisit(LikePredicate node) {
        return true;
    }

    protected void postVisit(LikePredicate node) {
    }

    /**
     * The value comes first, then either the subquery or the value list, never both; hasSubquery
     * decides which.
     */
    public void visit(InPredicate node) {
        if (preVisit(node)) {
            node.getValue().accept(this);
            if (node.hasSubquery()) {
                node.getSubquery().accept(this);
            } else {
                for (Selectable s : node.getValueList()) {
                    s.accept(this);
                }
            }
        }
        postVisit(node);
    }

    protected boolean preVisit(InPredicate node) {
        return true;
    }

    protected void postVisit(InPredicate node) {
    }

    public void visit(ExistsPredicate node) {
        if (preVisit(node)) {
            node.getSubquery().accept(this);
        }
        postVisit(node);
    }

    protected boolean preVisit(ExistsPredicate node) {
        return true;
    }

    protected void postVisit(ExistsPredicate node) {
    }

    /**
     * BetweenPredicate's own accept selects this overload, so the walk covers value, then lower,
     * then upper, and never the null right side that its LeafWhereNode constructor receives.
     */
    public void visit(BetweenPredicate node) {
        if (preVisit(node)) {
            node.getValue().accept(this);
            node.getLower().accept(this);
            node.getUpper().accept(this);
        }
        postVisit(node);
    }

    protected boolean preVisit(BetweenPredicate node) {
        return true;
    }

    protected void postVisit(BetweenPredicate node) {
    }

    /**
     * The compared value is visited first, then the subquery.
     */
    public void visit(QuantifiedPredicate node) {
        if (preVisit(node)) {
            node.getValue().accept(this);
            node.getSubquery().accept(this);
        }
        postVisit(node);
    }

    protected boolean preVisit(QuantifiedPredicate node) {
        return true;
    }

    protected void postVisit(QuantifiedPredicate node) {
    }
}
