/*
 * A hashable key for a directed from/to pair of column sets, built directly or from the two sides
 * of a DiscoveredRelationship.
 */
package com.lanlelix.discovery.relationship;

import java.io.Serializable;

public class ColumnSetPair implements Serializable {
    private ColumnSet fromColumns;
    private ColumnSet toColumns;

    public ColumnSetPair(ColumnSet aFromColumns, ColumnSet aToColumns) {
        this.fromColumns = aFromColumns;
        this.toColumns = aToColumns;
    }

    public ColumnSetPair(DiscoveredRelationship aDiscoveredRelationship) {
        this.fromColumns = aDiscoveredRelationship.getFromColumns();
        this.toColumns = aDiscoveredRelationship.getToColumns();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ColumnSetPair))
            return false;
        ColumnSetPair other = (ColumnSetPair)obj;
        // Direction matters: (A, B) does not equal (B, A), though both have the same summed hash.
        // Both sides must be non-null, or this throws.
        return fromColumns.equals(other.fromColumns) && toColumns.equals(other.toColumns);
    }

    public int hashCode() {
        return fromColumns.hashCode() + toColumns.hashCode();
    }

    public ColumnSet getFromColumnSet() {
        return fromColumns;
    }

    public ColumnSet getToColumnSet() {
        return toColumns;
    }
}
