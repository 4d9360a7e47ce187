/*
 * Base walker for expression trees. visit dispatches through the node's accept, and the traverse
 * methods visit children before calling the node's own hook, so subclasses override the empty
 * hooks to act bottom-up. CASE conditions go to a where visitor. getWhereVisitor creates a
 * DefaultWhereNodeVisitor on first use and caches it, binding it to whatever command visitor is
 * set at that moment. A scalar subquery goes to the query visitor if one is set, else to the
 * command visitor, else it is not walked. Set the command visitor before the first where node is
 * reached.
 */
package com.telrator.cdms.services.parser;

/**
 * Walks a selectable tree. Composite nodes are walked by their traverse method, children first,
 * and then handed to the visit method of their kind. Where nodes inside selectables (CASE WHEN)
 * go to the where visitor, subqueries to the query or command visitor.
 */
public class SelectableVisitor {

    private WhereNodeVisitor whereVisitor;
    private QueryExpressionVisitor queryVisitor;
    private CommandVisitor commandVisitor;

    /**
     * Null children are skipped here, so callers pass optional parts without checking them.
     */
    public void visit(Selectable selectable) {
        if (selectable != null) {
            selectable.accept(this);
        }
    }

    /**
     * The where visitor; when none was set, where nodes are walked for their operands (and, with
     * a command visitor, their subqueries).
     */
    public WhereNodeVisitor getWhereVisitor() {
        // The cached default keeps the command visitor it was built with; a later
        // setCommandVisitor does not reach it, but setDefaultWhereNodeVisitor(CommandVisitor)
        // rebuilds it.
        if (whereVisitor == null) {
            whereVisitor = new DefaultWhereNodeVisitor(this, commandVisitor);
        }
        return whereVisitor;
    }

    /**
     * Checks for a where visitor without causing the lazy creation in getWhereVisitor.
     */
    boolean hasWhereVisitor() {
        return whereVisitor != null;
    }

    public void setWhereVisitor(WhereNodeVisitor whereVisitor) {
        this.whereVisitor = whereVisitor;
    }

    public QueryExpressionVisitor getQueryVisitor() {
        return queryVisitor;
    }

    public void setQueryVisitor(QueryExpressionVisitor queryVisitor) {
        this.queryVisitor = queryVisitor;
    }

    public CommandVisitor getCommandVisitor() {
        return commandVisitor;
    }

    public void setCommandVisitor(CommandVisitor commandVisitor) {
        this.commandVisitor = commandVisitor;
    }

    /**
     * Where nodes reached from selectables have their operands walked by this visitor; their
     * subqueries are not walked.
     */
    public WhereNodeVisitor setDefaultWhereNodeVisitor() {
        // Replaces any where visitor, including one given to setWhereVisitor. The commandVisitor
        // field is left as is but is not passed on, so subqueries in predicates are skipped.
        this.whereVisitor = new DefaultWhereNodeVisitor(this, null);
        return whereVisitor;
    }

    /**
     * Where nodes reached from selectables have their operands walked by this visitor and their
     * subqueries, like scalar subqueries, by the command visitor.
     */
    public WhereNodeVisitor setDefaultWhereNodeVisitor(CommandVisitor commandVisitor) {
        // Setting both fields means scalar subqueries in the select list also reach this command
        // visitor when no query visitor is set.
        this.commandVisitor = commandVisitor;
        this.whereVisitor = new DefaultWhereNodeVisitor(this, commandVisitor);
        return whereVisitor;
    }

    protected void visitColumn(Column column) {
    }

    protected void visitLiteral(Literal literal) {
    }

    protected void visitFunction(Function function) {
    }

    /**
     * Arguments are walked in order and then the hook runs. For f(a, g(b)), when each function's
     * accept leads here, the hooks run for a, b, g, then f.
     */
    protected void traverseFunction(Function function) {
        int size = function.argSize();
        for (int j = 0; j < size; j++) {
            visit(function.getArgument(j));
        }
        visitFunction(function);
    }

    /**
     * Falls back to visitFunction, so a subclass overriding only visitFunction also sees
     * analytical functions.
     */
    protected void visitAnalyticalFunction(AnalyticalFunction function) {
        visitFunction(function);
    }

    /**
     * Order: main arguments, PARTITION BY, ORDER BY, frame start, frame end, then the hook.
     */
    protected void traverseAnalyticalFunction(AnalyticalFunction function) {
        for (Selectable s : function.getMainArguments()) {
            visit(s);
        }
        for (int j = 0; j < function.getPartitionBySize(); j++) {
            visit(function.getPartitionBySelectable(j));
        }
        for (int j = 0; j < function.getOrderBySize(); j++) {
            visit(function.getOrderBySelectable(j));
        }
        if (function.hasWindowFrameStartSelectable()) {
            visit(function.getWindowFrameStartSelectable());
        }
        if (function.hasWindowFrameEndSelectable()) {
            visit(function.getWindowFrameEndSelectable());
        }
        visitAnalyticalFunction(function);
    }

    protected void traverseKeepSpecificationFunction(KeepSpecificationFunction function) {
        for (Selectable s : function.getMainArguments()) {
            visit(s);
        }
        for (int j = 0; j < function.getKeepOrderBySize(); j++) {
            visit(function.getKeepOrderBySelectable(j));
        }
        // Calls the plain function hook, not visitAnalyticalFunction.
        visitFunction(function);
    }

    /**
     * CASE has no separate traverse step, so a subclass overriding visitCase must walk the
     * children itself. Each WHEN condition goes to the where visitor before its result, and ELSE
     * is walked last.
     */
    protected void visitCase(CaseExpression caseExpression) {
        int size = caseExpression.whenClauseSize();
        for (int j = 0; j < size; j++) {
            WhereNode when = caseExpression.getWhenClauseWhereNode(j);
            if (when != null) {
                getWhereVisitor().visit(when);
            }
            visit(caseExpression.getWhenClauseSelectable(j));
        }
        if (caseExpression.hasElse()) {
            visit(caseExpression.getElse());
        }
    }

    protected void visitScalarSubquery(SubquerySelectable subquery) {
        QueryExpression query = subquery.getQuery();
        if (queryVisitor != null) {
            query.accept(queryVisitor);
        } else if (commandVisitor != null) {
            query.accept(commandVisitor);
        }
    }

    /**
     * Hook for kinds with no method of their own; it does nothing.
     */
    protected void visitOther(Selectable selectable) {
    }

    /**
     * The where visitor set by setDefaultWhereNodeVisitor: walks the operands of each predicate
     * with the selectable visitor and hands subqueries to the command visitor, if any.
     */
    static class DefaultWhereNodeVisitor extends WhereNodeVisitor {
        protected final SelectableVisitor selectableVisitor;
        private final CommandVisitor commandVisitor;

        DefaultWhereNodeVisitor(SelectableVisitor selectableVisitor, CommandVisitor commandVisitor) {
            this.selectableVisitor = selectableVisitor;
            this.commandVisitor = commandVisitor;
        }

        /**
         * Does nothing when there is no subquery or no command visitor.
         */
        private void subquery(QueryExpression query) {
            if (query != null && commandVisitor != null) {
                query.accept(commandVisitor);
            }
        }

        protected void visitLeafWhereNode(LeafWhereNode node) {
            selectableVisitor.visit(node.getLeft());
            selectableVisitor.visit(node.getRight());
        }

        protected void visitBetweenPredicate(BetweenPredicate between) {
            selectableVisitor.visit(between.getValue());
            selectableVisitor.visit(between.getLower());
            selectableVisitor.visit(between.getUpper());
        }

        protected void visitQuantifiedPredicate(QuantifiedPredicate predicate) {
            selectableVisitor.visit(predicate.getValue());
            subquery(predicate.getSubquery());
        }

        protected void visitExistsPredicate(ExistsPredicate existsPredicate) {
            subquery(existsPredicate.getSubquery());
        }

        /**
         * A value list and a subquery are never both walked; the subquery wins when present.
         */
        protected void visitInPredicate(InPredicate inPredicate) {
            selectableVisitor.visit(inPredicate.getValue());
            if (inPredicate.hasSubquery()) {
                subquery(inPredicate.getSubquery());
            } else {
                Selectable[] list = inPredicate.getValueList();
                for (int j = 0; j < list.length; j++) {
                    selectableVisitor.visit(list[j]);
                }
            }
        }

        protected void visitLikePredicate(LikePredicate likePredicate) {
            selectableVisitor.visit(likePredicate.getMatchValue());
            selectableVisitor.visit(likePredicate.getPattern());
            // The escape character is optional, so it is walked only when present.
            if (likePredicate.hasEscapeCharacter()) {
                selectableVisitor.visit(likePredicate.getEscapeCharacter());
            }
        }

        protected void visitNullPredicate(NullPredicate nullPredicate) {
            selectableVisitor.visit(nullPredicate.getValue());
        }
    }
}
