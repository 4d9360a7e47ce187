/*
 * Models an UPDATE command on the table held by IUDCommand. Assignments are kept as two parallel
 * lists, with a column and its value at the same index, plus an optional condition. addColumn is
 * the only way to grow the lists, so both stay the same length, and toString writes them back as
 * SQL.
 */
package com.telrator.cdms.services.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * UPDATE table SET column = value, ... [WHERE condition].
 */
public class Update extends IUDCommand {

    private final List<Selectable> columns = new ArrayList<Selectable>();
    private final List<Selectable> values = new ArrayList<Selectable>();
    private WhereNode wherenode;

    public Update(Table table) {
        super(table);
    }

    /**
     * Adds to both lists together, so index j of each list makes up one assignment.
     */
    public void addColumn(Column column, Selectable value) {
        columns.add(column);
        values.add(value);
    }

    public int getColumnSize() {
        return columns.size();
    }

    public Column getColumn(int j) {
        return (Column) columns.get(j);
    }

    public Selectable getValue(int j) {
        return values.get(j);
    }

    /**
     * Replaces only the value and leaves its column in place.
     */
    public void setValue(int j, Selectable value) {
        values.set(j, value);
    }

    public WhereNode getWherenode() {
        return wherenode;
    }

    public void setWherenode(WhereNode wherenode) {
        this.wherenode = wherenode;
    }

    public boolean hasWhereNode() {
        return wherenode != null;
    }

    public void accept(CommandVisitor visitor) {
        visitor.visitUpdate(this);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("UPDATE ").append(getTable()).append(" SET ");
        for (int j = 0; j < columns.size(); j++) {
            // The separator goes before every assignment after the first, so columns a and b with
            // values 1 and 2 give a = 1, b = 2.
            sb.append(j > 0 ? ", " : "").append(((Column) columns.get(j)).getName()).append(" = ").append(values.get(j));
        }
        if (wherenode != null) {
            sb.append(" WHERE ").append(wherenode);
        }
        return sb.toString();
    }
}
