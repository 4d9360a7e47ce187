/*
 * Walks a parsed command tree and hands each part to a helper. Expressions go to a
 * SelectableVisitor, FROM items to an inner TableRefVisitor, and conditions to the where visitor
 * that the SelectableVisitor holds. The constructor registers this object as that where visitor's
 * default, so conditions and nested queries reached from expressions come back here. Subqueries in
 * WITH, derived tables and set operations call accept(this), so recursion runs through the same
 * visitMethods. Subclasses can override a visit method to act on one kind of command and still
 * reach every nested part.
 */
package com.telrator.cdms.services.parser;

import java.util.Iterator;
import java.util.List;

/**
 * Walks every part of a command: expressions with visitor, table references with tableVisitor,
 * conditions with the visitor's where visitor, and subqueries and derived tables with this.
 */
public class DefaultCommandVisitor extends CommandVisitor {

    /**
     * Receives every expression met in any clause; the constructor shares it with the inner table
     * visitor.
     */
    protected SelectableVisitor visitor;
    protected TableRefVisitor tableVisitor;

    public DefaultCommandVisitor() {
        this(new SelectableVisitor());
    }

    /**
     * The where-visitor link must be set before any visit, because getWhereVisitor reads it back
     * from this visitor.
     */
    public DefaultCommandVisitor(SelectableVisitor visitor) {
        this.visitor = visitor;
        this.visitor.setDefaultWhereNodeVisitor(this);
        // Derived tables recurse as full queries; join ON conditions and procedure arguments are
        // routed to the same where and expression visitors as the outer command.
        this.tableVisitor = new TableRefVisitor() {
            protected void visitDerivedTable(DerivedTable dt) {
                dt.getQueryExpression().accept(DefaultCommandVisitor.this);
            }

            protected void visitJoinedTable(JoinedTable joinedTable) {
                if (joinedTable.hasSearchCondition()) {
                    getWhereVisitor().visit(joinedTable.getSearchCondition());
                }
            }

            protected void visitStoredProcedure(StoredProcedure storedProcedure) {
                int size = storedProcedure.argSize();
                for (int j = 0; j < size; j++) {
                    // Qualified with DefaultCommandVisitor.this so the outer expression visitor is
                    // used.
                    DefaultCommandVisitor.this.visitor.visit(storedProcedure.getSelectable(j));
                }
            }
        };
    }

    /**
     * Reinstalls this object as the default if the expression visitor has no where visitor, so the
     * return value is never left unset by a cleared link.
     */
    protected WhereNodeVisitor getWhereVisitor() {
        if (!visitor.hasWhereVisitor()) {
            visitor.setDefaultWhereNodeVisitor(this);
        }
        return visitor.getWhereVisitor();
    }

    /**
     * Each WITH element's query is visited before the body that may refer to it.
     */
    protected void visitWith(QueryExpression query) {
        if (query.hasWith()) {
            for (Iterator it = query.getWithList().iterator(); it.hasNext();) {
                ((WithElement) it.next()).getExpression().accept(this);
            }
        }
    }

    /**
     * Clauses are visited in the order WITH, select list, FROM, WHERE, timeseries, GROUP BY,
     * HAVING, then ORDER BY, OFFSET and FETCH; a subclass that collects items sees them in this
     * order.
     */
    public void visitSelect(Select select) {
        visitWith(select);
        for (int j = 0; j < select.selectableSize(); j++) {
            visitor.visit(select.getSelectable(j));
        }
        for (int j = 0; j < select.tableSize(); j++) {
            tableVisitor.visit(select.getTableRef(j));
        }
        if (select.hasWherenode()) {
            getWhereVisitor().visit(select.getWherenode());
        }
        if (select.hasTimeseriesClause()) {
            visitor.visit(select.getTimeseriesClause());
        }
        for (int j = 0; j < select.getGroupBySize(); j++) {
            visitor.visit(select.getGroupBySelectable(j));
        }
        if (select.hasHavingnode()) {
            getWhereVisitor().visit(select.getHavingnode());
        }
        visitOrderByAndPagination(select);
    }

    private void visitOrderByAndPagination(QueryExpression query) {
        for (int j = 0; j < query.getOrderBySize(); j++) {
            visitor.visit(query.getOrderBySelectable(j));
        }
        if (query.hasOffsetPagination()) {
            visitor.visit(query.getOffsetPagination());
        }
        if (query.hasFetchPagination()) {
            visitor.visit(query.getFetchPagination());
        }
    }

    /**
     * Both operands of the set operation are visited as whole queries, then the WITH and ORDER BY
     * or pagination that belong to the combined result.
     */
    public void visitNonJoinQueryExpression(NonJoinQueryExpression query) {
        visitWith(query);
        query.getLeft().accept(this);
        query.getRight().accept(this);
        visitOrderByAndPagination(query);
    }

    /**
     * An INSERT with a query skips VALUES even if rows are present; VALUES is read as a list of
     * rows, each a list of Selectable, so every cell of every row is visited.
     */
    public void visitInsert(Insert insert) {
        tableVisitor.visit(insert.getTable());
        if (insert.hasQueryExpression()) {
            insert.getQueryExpression().accept(this);
        } else if (insert.getValues() != null) {
            for (Iterator rows = insert.getValues().iterator(); rows.hasNext();) {
                for (Iterator it = ((List) rows.next()).iterator(); it.hasNext();) {
                    visitor.visit((Selectable) it.next());
                }
            }
        }
    }

    public void visitUpdate(Update update) {
        tableVisitor.visit(update.getTable());
        // Only the assigned values are visited; the target columns are not passed to the
        // expression visitor.
        for (int j = 0; j < update.getColumnSize(); j++) {
            visitor.visit(update.getValue(j));
        }
        if (update.hasWhereNode()) {
            getWhereVisitor().visit(update.getWherenode());
        }
    }

    public void visitDelete(Delete delete) {
        tableVisitor.visit(delete.getTable());
        if (delete.hasWhereNode()) {
            getWhereVisitor().visit(delete.getWherenode());
        }
    }
}
