/*
 * Holds DROP TABLE: the target table, a table metadata id that stays -1 until set, and the common
 * DROP flags.
 */
package com.telrator.cdms.services.parser;

/**
 * DROP TABLE [IF EXISTS] table [CASCADE | RESTRICT].
 */
public class DropTable extends DropStatement {

    private Table table;
    private int tableMetadataId = -1;

    /**
     * Leaves the table unset; setTable supplies it before the statement is printed or run.
     */
    public DropTable() {
    }

    public DropTable(Table table) {
        this.table = table;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public int getTableMetadataId() {
        return tableMetadataId;
    }

    public void setTableMetadataId(int tableMetadataId) {
        this.tableMetadataId = tableMetadataId;
    }

    public String toString() {
        // For example, table t with IF EXISTS and RESTRICT prints "DROP TABLE IF EXISTS t
        // RESTRICT".
        return "DROP TABLE " + (isIfExists() ? "IF EXISTS " : "") + table + optionsToString();
    }
}
