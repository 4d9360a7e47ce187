/*
 * Represents a CREATE INDEX statement whose column list is flat, with two entries per indexed
 * column. Entry 2j is the Column and entry 2j+1 its sort clause or null. The count, the accessor
 * and toString all read the list by these pairs.
 */
package com.telrator.cdms.services.parser;

import java.util.List;

/**
 * CREATE [OR REPLACE] [UNIQUE] INDEX name ON table (column [ASC|DESC], ...). The column list
 * holds each column followed by its sort clause (or null).
 */
public class CreateIndex extends DdlStatement {

    private final String name;
    private final Table table;
    /**
     * Raw list. getColumn casts each even entry to Column, so those positions must hold columns.
     */
    private final List columns;
    private final boolean unique;
    private boolean replace;

    public CreateIndex(String name, Table table, List columns, boolean unique) {
        this.name = name;
        this.table = table;
        this.columns = columns;
        this.unique = unique;
    }

    public String getName() {
        return name;
    }

    public Table getTable() {
        return table;
    }

    public List getColumns() {
        return columns;
    }

    public int getColumnCount() {
        // Integer division: 6 entries give 3 columns, and an odd trailing entry is ignored.
        return columns.size() / 2;
    }

    public Column getColumn(int j) {
        return (Column) columns.get(2 * j);
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isReplace() {
        return replace;
    }

    public void setReplace(boolean replace) {
        this.replace = replace;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("CREATE ").append(replace ? "OR REPLACE " : "").append(unique ? "UNIQUE " : "")
            .append("INDEX ").append(name).append(" ON ").append(table).append(" (");
        for (int j = 0; j < getColumnCount(); j++) {
            // Only the column's name is printed, without its qualifiers; a null sort clause adds
            // nothing.
            sb.append(j > 0 ? ", " : "").append(getColumn(j).getName());
            if (columns.get(2 * j + 1) != null) {
                sb.append(' ').append(columns.get(2 * j + 1));
            }
        }
        return sb.append(')').toString();
    }
}
