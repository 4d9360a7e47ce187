package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * A specialized table ref visitor for resolving predicates
 */
public class ResolvePredicateTableRefVisitor extends TableRefVisitor {

    private ResolvePredicateWhereNodeVisitor whereNodeVisitor = null;
    private CompositeException exception;
    private boolean status = true;

    /**
     * Create the where node visitor
     *
     * @param resolver resolver to use
     */
    public ResolvePredicateTableRefVisitor(final Resolver resolver) {
        
        whereNodeVisitor = new ResolvePredicateWhereNodeVisitor(resolver);
    }

    /**
     * Return the exception this visitor encountered.
     *
     * @return CompositeException
     */
    public CompositeException getException() {
        return exception;
    }

    /**
     * Return the state of this visitor
     *
     * @return boolean false if an exception occured.
     */
    public boolean getStatus() {
        return status;
    }

    /**
     * Visits the left side, then the right, then the ON condition. Once the shared where visitor
     * fails, later steps are skipped. Status and exception are copied only after this join's own
     * condition.
     */
    protected void traverseJoinedTable(final JoinedTable joinedTable) {
        visit(joinedTable.getLeft());
        if (!whereNodeVisitor.getStatus()) {
            return;
        }
        visit(joinedTable.getRight());
        if (!whereNodeVisitor.getStatus()) {
            return;
        }
        visitJoinedTable(joinedTable);
        if (!whereNodeVisitor.getStatus()) {
            status = false;
            exception = whereNodeVisitor.getException();
            return;
        }

    }

    protected void visitJoinedTable(final JoinedTable joinedTable) {
        if (!joinedTable.hasSearchCondition()) {
            return;
        }
        WhereNode where = joinedTable.getSearchCondition();
        whereNodeVisitor.visit(where);
        if (!whereNodeVisitor.getStatus()) {
            return;
        }
        // A replacement built by the where visitor is installed on this join and then cleared.
        // Otherwise the shared visitor would carry it over to the next join it visits. This is
        // skipped when the condition failed.
        if (whereNodeVisitor.replacement != null) {
            joinedTable.setSearchCondition(whereNodeVisitor.replacement);
            whereNodeVisitor.replacement = null;
        }
    }

    /**
     * Returns the shared where visitor, so callers can read its status and exception.
     */
    public ResolvePredicateWhereNodeVisitor getWhereNodeVisitor() {
        return whereNodeVisitor;
    }
}
