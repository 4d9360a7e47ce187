package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * Resolves the ON conditions of the joins of a FROM item; each condition sees the tables that
 * its join joins.
 */
public class JoinedTableOnResolver extends TableRefVisitor {

    private final ResolveWhereNodeVisitor visitor;

    public JoinedTableOnResolver(Resolver resolver) {
        this.visitor = new ResolveWhereNodeVisitor(resolver);
    }

    public ResolveWhereNodeVisitor getVisitor() {
        return visitor;
    }

    public boolean hasError() {
        return visitor.hasError();
    }

    public CompositeException getException() {
        return visitor.getException();
    }

    public void reset() {
        visitor.reset();
    }

    protected void visitJoinedTable(JoinedTable joinedTable) {
        if (joinedTable.hasSearchCondition() && !hasError()) {
            visitor.setTableRefArray(joinedTable.getNonjoinKids());
            visitor.visit(joinedTable.getSearchCondition());
        }
    }
}
