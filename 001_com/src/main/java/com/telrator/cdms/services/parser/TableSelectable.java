/*
 * Wraps a Table so it can be passed as a procedure argument. It takes its name from the table and
 * prints as TABLE(...) around the table's own text, alias included.
 */
package com.telrator.cdms.services.parser;

/**
 * A table passed as an argument of a procedure: TABLE(name).
 */
public class TableSelectable extends Selectable {

    private final Table table;

    public TableSelectable(Table table) {
        this.table = table;
    }

    public Table getTable() {
        return table;
    }

    public String getName() {
        return table.getName();
    }

    public void accept(SelectableVisitor visitor) {
        visitor.visitOther(this);
    }

    public String toString() {
        return "TABLE(" + table + ")";
    }
}
