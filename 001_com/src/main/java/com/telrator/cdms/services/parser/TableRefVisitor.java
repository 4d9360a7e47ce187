package com.telrator.cdms.services.parser;

/**
 * Walks table references; a join is walked into both sides before it is visited itself.
 */
public class TableRefVisitor {

    public void visit(TableRef tableRef) {
        if (tableRef != null) {
            tableRef.accept(this);
        }
    }

    protected void visitTable(Table table) {
    }

    protected void visitDerivedTable(DerivedTable dt) {
    }

    protected void visitStoredProcedure(StoredProcedure storedProcedure) {
    }

    protected void visitJoinedTable(JoinedTable joinedTable) {
    }

    protected void traverseJoinedTable(JoinedTable joinedTable) {
        visit(joinedTable.getLeft());
        visit(joinedTable.getRight());
        visitJoinedTable(joinedTable);
    }
}
