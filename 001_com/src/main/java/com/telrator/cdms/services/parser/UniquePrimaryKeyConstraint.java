/*
 * Immutable record of a PRIMARY KEY or UNIQUE table constraint: an optional name, one flag
 * choosing the kind, and the column names in order.
 */
package com.telrator.cdms.services.parser;

import java.util.List;

/**
 * [CONSTRAINT name] PRIMARY KEY (columns) | UNIQUE (columns); the columns are names.
 */
public class UniquePrimaryKeyConstraint extends TableElement {

    private final String constraintName;
    private final boolean primaryKey;
    private final List<String> columns;

    public UniquePrimaryKeyConstraint(String constraintName, boolean primaryKey, List<String> columns) {
        this.constraintName = constraintName;
        this.primaryKey = primaryKey;
        this.columns = columns;
    }

    public String getConstraintName() {
        return constraintName;
    }

    public boolean hasConstraintName() {
        return constraintName != null;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    /**
     * One flag covers both kinds, so every constraint is exactly one of the two.
     */
    public boolean isUnique() {
        return !primaryKey;
    }

    public List<String> getColumns() {
        return columns;
    }

    public String toString() {
        // The list's own text has its brackets swapped for parentheses, so [a, b] prints as (a,
        // b); the constraint name is written without conversion.
        return (constraintName != null ? "CONSTRAINT " + constraintName + " " : "") + (primaryKey ? "PRIMARY KEY " : "UNIQUE ")
            + columns.toString().replace('[', '(').replace(']', ')');
    }
}
