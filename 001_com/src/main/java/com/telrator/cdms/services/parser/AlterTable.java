/*
 * Holds one parsed ALTER TABLE statement: a fixed target table plus fields for whichever action
 * was parsed, filled in through setters and rendered back to text by toString.
 */
package com.telrator.cdms.services.parser;

/**
 * ALTER TABLE table: ADD COLUMN definition | DROP COLUMN name | ALTER COLUMN name SET DEFAULT
 * literal | ALTER COLUMN name DROP DEFAULT, [CASCADE | RESTRICT].
 */
public class AlterTable extends DdlStatement {

    private final Table table;
    /**
     * Holds the column name for DROP COLUMN and for both ALTER COLUMN forms; for ADD COLUMN the
     * name comes from columnDefinition instead.
     */
    private String columnName;
    private ColumnDefinition columnDefinition;
    private Literal defaultLiteral;
    private boolean dropDefault;
    private boolean dropColumn;
    private boolean cascade;
    private boolean restrict;
    /**
     * Stays at -1 until setTableMetadataId is called.
     */
    private int tableMetadataId = -1;

    public AlterTable(Table table) {
        this.table = table;
    }

    public Table getTable() {
        return table;
    }

    public String getColumnName() {
        // Prefers the name in the column definition, so once setColumnDefinition has been called
        // this returns that name even if setColumnName was also called.
        return columnDefinition != null ? columnDefinition.getName() : columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public ColumnDefinition getColumnDefinition() {
        return columnDefinition;
    }

    public void setColumnDefinition(ColumnDefinition columnDefinition) {
        this.columnDefinition = columnDefinition;
    }

    public Literal getDefaultLiteral() {
        return defaultLiteral;
    }

    public void setDefaultLiteral(Literal defaultLiteral) {
        this.defaultLiteral = defaultLiteral;
    }

    public boolean isDropDefault() {
        return dropDefault;
    }

    public void setDropDefault(boolean dropDefault) {
        this.dropDefault = dropDefault;
    }

    public boolean isDropColumn() {
        return dropColumn;
    }

    public void setDropColumn(boolean dropColumn) {
        this.dropColumn = dropColumn;
    }

    public boolean isCascade() {
        return cascade;
    }

    public void setCascade(boolean cascade) {
        this.cascade = cascade;
    }

    public boolean isRestrict() {
        return restrict;
    }

    public void setRestrict(boolean restrict) {
        this.restrict = restrict;
    }

    public int getTableMetadataId() {
        return tableMetadataId;
    }

    public void setTableMetadataId(int tableMetadataId) {
        this.tableMetadataId = tableMetadataId;
    }

    public String toString() {
        // The action is picked by a fixed precedence: dropDefault first, then a default literal,
        // then a column definition, and DROP COLUMN otherwise, whatever dropColumn holds. For
        // example, dropDefault set with columnName c on table t and cascade set gives ALTER TABLE
        // t ALTER COLUMN c DROP DEFAULT CASCADE.
        String action = dropDefault ? "ALTER COLUMN " + columnName + " DROP DEFAULT"
            : defaultLiteral != null ? "ALTER COLUMN " + columnName + " SET DEFAULT " + defaultLiteral
            : columnDefinition != null ? "ADD COLUMN " + columnDefinition : "DROP COLUMN " + columnName;
        // CASCADE is written when both cascade and restrict are set; when neither is set, nothing
        // is appended.
        return "ALTER TABLE " + table + " " + action + (cascade ? " CASCADE" : restrict ? " RESTRICT" : "");
    }
}
