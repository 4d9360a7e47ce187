/*
 * Holds DROP INDEX: the index name, its table, and the IF EXISTS and CASCADE or RESTRICT flags
 * from DropStatement.
 */
package com.telrator.cdms.services.parser;

/**
 * DROP INDEX [IF EXISTS] name ON table [CASCADE | RESTRICT].
 */
public class DropIndex extends DropStatement {

    private final String name;
    private final Table table;

    public DropIndex(String name, Table table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public Table getTable() {
        return table;
    }

    public String toString() {
        // For example, with IF EXISTS and CASCADE set, index idx on table t prints "DROP INDEX IF
        // EXISTS idx ON t CASCADE".
        return "DROP INDEX " + (isIfExists() ? "IF EXISTS " : "") + name + " ON " + table + optionsToString();
    }
}
