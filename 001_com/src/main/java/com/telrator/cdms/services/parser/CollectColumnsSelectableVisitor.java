/*
 * Accumulates each column passed to visitColumn, in visit order and with duplicates, until reset
 * empties the list so the visitor can be reused.
 */
package com.telrator.cdms.services.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the columns used in the expressions it visits.
 */
public class CollectColumnsSelectableVisitor extends SelectableVisitor {

    private final List<Column> columns = new ArrayList<Column>();

    protected void visitColumn(Column column) {
        columns.add(column);
    }

    /**
     * Returns a new array, so later visits do not change it.
     */
    public Column[] getColumns() {
        return columns.toArray(new Column[columns.size()]);
    }

    public int columnSize() {
        return columns.size();
    }

    public void reset() {
        columns.clear();
    }
}
