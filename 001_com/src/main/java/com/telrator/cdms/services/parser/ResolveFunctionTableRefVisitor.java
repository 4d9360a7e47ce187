package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * A specialized table ref visitor for resolving functions
 */
public class ResolveFunctionTableRefVisitor extends TableRefVisitor {

    private ResolveFunctionWhereNodeVisitor whereNodeVisitor = null;
    private CompositeException exception;
    private boolean status = true;

    /**
     * Create the where node visitor
     *
     * @param resolver resolver to use
     */
    public ResolveFunctionTableRefVisitor(final Resolver resolver) {
        
        whereNodeVisitor = new ResolveFunctionWhereNodeVisitor(resolver);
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
     * Visits the left side, then the right, then this join's ON condition. The where visitor is
     * shared and its status never returns to true, so after any failure the remaining steps are
     * skipped. Status and exception are copied here only after this join's condition.
     */
    @Override
    protected void traverseJoinedTable(JoinedTable joinedTable) {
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

    @Override
    protected void visitJoinedTable(JoinedTable joinedTable) {
        if (!joinedTable.hasSearchCondition()) {
            return;
        }
        WhereNode where = joinedTable.getSearchCondition();
        whereNodeVisitor.visit(where);
    }
}
