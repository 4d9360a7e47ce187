/*
 * Table-ref visitor that collects columns from join search conditions by handing them to a
 * CollectColumnsWhereNodeVisitor. getColumns returns whatever that where visitor gathered, so a
 * visitor passed to the second constructor can also be shared with other walks.
 */
package com.telrator.cdms.services.parser;

public class CollectColumnsTableRefVisitor extends TableRefVisitor {
    private CollectColumnsWhereNodeVisitor whereNodeVisitor;

    public CollectColumnsTableRefVisitor() {
        whereNodeVisitor = new CollectColumnsWhereNodeVisitor();
    }

    public CollectColumnsTableRefVisitor(CollectColumnsWhereNodeVisitor whereNodeVisitor) {
        this.whereNodeVisitor = whereNodeVisitor;
    }

    public Column[] getColumns() {
        return whereNodeVisitor.getColumns();
    }

    /**
     * @see com.telrator.cdms.services.parser.TableRefVisitor#visitJoinedTable(com.telrator.cdms.services.parser.JoinedTable)
     */
    protected void visitJoinedTable(JoinedTable joinedTable) {
        // Joins without a condition add no columns.
        if (joinedTable.hasSearchCondition() == false) {
            // If we dont have a search condition, we dont have
            // anything to collect
            return;
        }
        WhereNode where = joinedTable.getSearchCondition();
        whereNodeVisitor.visit(where);
    }

}
