/*
 * Holds a CREATE TABLE statement as the target Table plus its list of table elements, such as
 * column definitions. The name and path are read through that Table, and toString renders the
 * statement back as SQL.
 */
package com.telrator.cdms.services.parser;

import java.util.List;

/**
 * CREATE [OR REPLACE] TABLE table (elements).
 */
public class CreateTable extends DdlStatement {

    private final Table table;
    private final List<TableElement> elements;
    private boolean replace;

    public CreateTable(Table table, List<TableElement> elements) {
        this.table = table;
        this.elements = elements;
    }

    public Table getTable() {
        return table;
    }

    public String getTableName() {
        return table.getName();
    }

    /**
     * The resource path the table is created at, once resolved.
     */
    public String[] getTablePath() {
        return table.getSlashedName();
    }

    public List<TableElement> getAllTableElements() {
        return elements;
    }

    public boolean isReplace() {
        return replace;
    }

    public void setReplace(boolean replace) {
        this.replace = replace;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(replace ? "CREATE OR REPLACE TABLE " : "CREATE TABLE ").append(table).append(" (");
        // Elements are comma-separated in list order, giving (e1, e2); an empty list prints ().
        for (int j = 0; j < elements.size(); j++) {
            sb.append(j > 0 ? ", " : "").append(elements.get(j));
        }
        return sb.append(')').toString();
    }
}
