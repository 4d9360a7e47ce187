/*
 * Records one candidate relationship between two column sets, with its factors, cardinality and a
 * score that can be changed later. It can produce a copy with the sides reversed and can format
 * itself for tracing. Its natural ordering compares table ids only.
 */
package com.lanlelix.discovery.relationship;

import com.telrator.common.repository.RelationshipCardinality;

public class DiscoveredRelationship implements Comparable<DiscoveredRelationship> {
    private ColumnSet fromColumns;
    private ColumnSet toColumns;
    private ColumnFactors factors;
    /**
     * The UNKNOWN default is always replaced by the constructor, which stores whatever value it is
     * given.
     */
    private RelationshipCardinality relationshipCardinality = RelationshipCardinality.UNKNOWN;
    /** auxiliary metric */
    private float score;

    public DiscoveredRelationship(ColumnSet aFromColumns, ColumnSet aToColumns,
                                  ColumnFactors aFactors,
                                  RelationshipCardinality aRelationshipCardinality, float aScore) {
        this.fromColumns = aFromColumns;
        this.toColumns = aToColumns;
        this.factors = aFactors;
        this.relationshipCardinality = aRelationshipCardinality;
        score = aScore;
    }

    /**
     * Swaps the sides and mirrors directional cardinality, so MANY_TO_ONE becomes ONE_TO_MANY and
     * the reverse, while other values stay as they are; the same factors object and score are
     * passed to the new instance.
     */
    public DiscoveredRelationship getFlipFromToDiscoveredRelationship() {
        if (relationshipCardinality == RelationshipCardinality.MANY_TO_ONE) {
            return new DiscoveredRelationship(toColumns, fromColumns, factors,
                                              RelationshipCardinality.ONE_TO_MANY, score);
        } else if (relationshipCardinality == RelationshipCardinality.ONE_TO_MANY) {
            return new DiscoveredRelationship(toColumns, fromColumns, factors,
                                              RelationshipCardinality.MANY_TO_ONE, score);
        } else {
            return new DiscoveredRelationship(toColumns, fromColumns, factors,
                                              relationshipCardinality, score);
        }
    }

    public ColumnSet getFromColumns() {
        return this.fromColumns;
    }

    public ColumnSet getToColumns() {
        return this.toColumns;
    }

    public ColumnFactors getFactors() {
        return this.factors;
    }

    public RelationshipCardinality getRelationshipCardinality() {
        return this.relationshipCardinality;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float newValue) {
        score = newValue;
    }

    /**
     * Builds "table.colA.colB <-> table.colC, score = s", using ids in place of names for any side
     * whose names are null.
     */
    public String getTraceString() {
        StringBuilder buf = new StringBuilder();

        buf.append(fromColumns.tableName);
        if (fromColumns.columnNames != null) {
            for (String fromName : fromColumns.columnNames) {
                buf.append(".");
                buf.append(fromName);
            }
        } else {
            for (int fromId : fromColumns.columnIds) {
                buf.append(".");
                buf.append(fromId);
            }
        }

        buf.append(" <-> ");

        buf.append(toColumns.tableName);
        if (toColumns.columnNames != null) {
            for (String toName : toColumns.columnNames) {
                buf.append(".");
                buf.append(toName);
            }
        } else {
            for (int toId : toColumns.columnIds) {
                buf.append(".");
                buf.append(toId);
            }
        }

        buf.append(", score = " + score);

        return buf.toString();
    }

    public String toString() {
        // Reads factors.numMatches, so factors must be non-null when this is called.
        return getTraceString() + ", numMatches=" + factors.numMatches + " , "
               + relationshipCardinality;
    }

    /**
     * Relationships between the same two tables compare as 0 whatever their columns, so a sorted
     * set keyed on this ordering keeps only one per table pair.
     */
    @Override
    public int compareTo(DiscoveredRelationship other) {
        // Comparison sorts by fromTable then toTable
        if (this.fromColumns.tableId < other.fromColumns.tableId)
            return -1;
        if (this.fromColumns.tableId > other.fromColumns.tableId)
            return 1;
        if (this.toColumns.tableId < other.toColumns.tableId)
            return -1;
        if (this.toColumns.tableId > other.toColumns.tableId)
            return 1;
        return 0;
    }
}
