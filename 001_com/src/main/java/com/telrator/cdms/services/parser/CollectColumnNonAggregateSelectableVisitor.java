/*
 * Walks an expression and keeps the first column that is neither correlated nor inside an
 * aggregate, so a caller can then ask whether one exists and which it is.
 */
package com.telrator.cdms.services.parser;

/**
 * Finds a column used outside of any aggregate function (correlated columns aside).
 */
public class CollectColumnNonAggregateSelectableVisitor extends SelectableVisitor {

    private Column column;

    public CollectColumnNonAggregateSelectableVisitor() {
        setDefaultWhereNodeVisitor();
    }

    /**
     * Aggregate calls are not entered, so their arguments never reach visitColumn.
     */
    protected void traverseFunction(Function function) {
        if (!function.isAggregate()) {
            super.traverseFunction(function);
        }
    }

    protected void traverseKeepSpecificationFunction(KeepSpecificationFunction function) {
        if (!function.isAggregate()) {
            super.traverseKeepSpecificationFunction(function);
        }
    }

    /**
     * Analytical functions are skipped whole, arguments included.
     */
    protected void traverseAnalyticalFunction(AnalyticalFunction function) {
    }

    protected void visitColumn(Column c) {
        // Only the first qualifying column is kept; later ones are ignored.
        if (column == null && !c.isCorrelated()) {
            column = c;
        }
    }

    public boolean hasNonAggregateColumn() {
        return column != null;
    }

    public Column getColumn() {
        return column;
    }
}
