/*
 * Holds one column of a CREATE TABLE element list: a fixed name and data type plus an optional
 * default and constraint flags set after construction. toString renders them back as SQL, getting
 * the type name from ParserUtil.getBestDataTypeName.
 */
package com.telrator.cdms.services.parser;

import com.telrator.data.DataType;

/**
 * name type [DEFAULT value] [NOT NULL] [PRIMARY KEY | UNIQUE].
 */
public class ColumnDefinition extends TableElement {

    private final String name;
    private final DataType datatype;
    /**
     * Null means there is no DEFAULT clause; hasDefaultValue tests exactly this.
     */
    private Selectable defaultValue;
    private boolean notNull;
    private boolean primaryKey;
    private boolean unique;

    public ColumnDefinition(String name, DataType datatype) {
        this.name = name;
        this.datatype = datatype;
    }

    public String getName() {
        return name;
    }

    public DataType getDatatype() {
        return datatype;
    }

    public Selectable getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Selectable defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean hasDefaultValue() {
        return defaultValue != null;
    }

    public boolean isNotNull() {
        return notNull;
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public String toString() {
        // Clauses follow a fixed order: DEFAULT, then NOT NULL, then the key clause. PRIMARY KEY
        // wins over UNIQUE when both are set, so only one is printed. For example, name id with
        // notNull and both keys gives 'id <type> NOT NULL PRIMARY KEY'.
        return name + " " + ParserUtil.getBestDataTypeName(datatype) + (hasDefaultValue() ? " DEFAULT " + defaultValue : "")
            + (notNull ? " NOT NULL" : "") + (primaryKey ? " PRIMARY KEY" : unique ? " UNIQUE" : "");
    }
}
