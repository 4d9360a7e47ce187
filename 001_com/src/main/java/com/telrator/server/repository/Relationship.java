package com.telrator.server.repository;

import com.telrator.common.repository.Path;
import com.telrator.common.repository.RelationshipCardinality;
import com.telrator.common.repository.RelationshipStatus;
import com.telrator.common.repository.RelationshipType;
import com.telrator.data.RecordDataType;

import java.util.Comparator;

/**
 * A Relationship is a model of instance data relationship in the repository.
 */
public interface Relationship extends Resource {

    /**
     * Get the key column(s) for the originating table.
     *
     * @return The RecordDataType columns of the originating table.
     */
    public RecordDataType getFromColumns();

    /**
     * Set the key column(s) for the originating table.
     *
     * @param columns The RecordDataType columns of the originating table.
     */
    public void setFromColumns(RecordDataType columns);

    /**
     * Get the key column(s) for the target table.
     *
     * @return The RecordDataType columns of the target table.
     */
    public RecordDataType getToColumns();

    /**
     * Set the key column(s) for the target table.
     *
     * @param columns The RecordDataType columns of the target table.
     */
    public void setToColumns(RecordDataType columns);

    /**
     * Retrieve the originating table of the relationship.
     *
     * @return The Table representing the from end of the relationship.
     */
    public Table getFromTable();

    /**
     * Retrieve the target table of the relationship.
     *
     * @return The Table representing the to end of the relationship.
     */
    public Table getToTable();

    /**
     * Retrieve the originating data domain name of the relationship.
     *
     * @return The data domain name representing the originating end of the relationship.
     */
    public String getFromColumnDataDomainName();

    /**
     * Set the originating data domain name of the relationship.
     *
     * @param name The data domain name.
     */
    public void setFromColumnDataDomainName(String name);

    /**
     * Retrieve the target data domain name of the relationship.
     *
     * @return The data domain name representing the target end of the relationship.
     */
    public String getToColumnDataDomainName();

    /**
     * Set the target data domain name of the relationship.
     *
     * @param name The data domain name.
     */
    public void setToColumnDataDomainName(String name);

    /**
     * Retrieve the cardinality of this relationship.
     *
     * @return The cardinality of this relationship.
     */
    public RelationshipCardinality getRelationshipCardinality();

    /**
     * Set the cardinality of this relationship.
     *
     * @param cardinality The cardinality of this relationship.
     */
    public void setRelationshipCardinality(RelationshipCardinality cardinality);

    /**
     * Retrieve the relationship status.
     *
     * @return The status.
     */
    public RelationshipStatus getRelationshipStatus();

    /**
     * Set the relationship status.
     *
     * @param status The status.
     */
    public void setRelationshipStatus(RelationshipStatus status);

    /**
     * Retrieve the relationship type.
     *
     * @return The type.
     */
    public RelationshipType getRelationshipType();

    /**
     * Set the relationship type.
     *
     * @param type The type.
     */
    public void setRelationshipType(RelationshipType type);

    /**
     * Get the number of matches for the relationship.
     *
     * @return The number of matches.
     */
    public long getNumMatches();

    /**
     * Set the number of matches for the relationship.
     *
     * @param numMatches The number of matches.
     */
    public void setNumMatches(long numMatches);

    /**
     * Get the factor associated with a primary key matching this relationship
     *
     * @return The factor.
     */
    public float getKeyFactor();

    /**
     * Get the weight associated with the key factor.
     *
     * @return The weight.
     */
    public float getKeyFactorWeight();

    /**
     * Set the factor for primary key matching.
     *
     * @param factor The factor.
     */
    public void setKeyFactor(float factor);

    /**
     * Set the weight associated with the key factor.
     *
     * @param weight The weight.
     */
    public void setKeyFactorWeight(float weight);

    /**
     * Get the factor associated with a name match of this relationship.
     *
     * @return The factor.
     */
    public float getNameFactor();

    /**
     * Get the weight associated with the name factor.
     *
     * @return The weight.
     */
    public float getNameFactorWeight();

    /**
     * Set the name match factor.
     *
     * @param factor The factor.
     */
    public void setNameFactor(float factor);

    /**
     * Set the weight associated with the name factor.
     *
     * @param weight The weight.
     */
    public void setNameFactorWeight(float weight);

    /**
     * Get the numeric factor for the number of matches.
     *
     * @return The factor.
     */
    public float getNumMatchesFactor();

    /**
     * Get the weight associated with the num matches factor.
     *
     * @return The weight.
     */
    public float getNumMatchesFactorWeight();

    /**
     * Set the numeric factor for the number of matches.
     *
     * @param factor The factor.
     */
    public void setNumMatchesFactor(float factor);

    /**
     * Set the weight associated with the num matches factor.
     *
     * @param weight The weight.
     */
    public void setNumMatchesFactorWeight(float weight);

    /**
     * Get the factor for the match percentage that this relationship is based on.
     *
     * @return The factor.
     */
    public float getMatchPercentageFactor();

    /**
     * Get the weight associated with the match percentage factor.
     *
     * @return The weight.
     */
    public float getMatchPercentageFactorWeight();

    /**
     * Set the factor for this relationship based on the match percentage that this relationship is based on.
     *
     * @param factor The factor.
     */
    public void setMatchPercentageFactor(float factor);

    /**
     * Set the weight associated with the match percentage factor.
     *
     * @param weight The weight.
     */
    public void setMatchPercentageFactorWeight(float weight);

    /**
     * Get the factor that this relationship is based on for locality of data.
     *
     * @return The factor.
     */
    public float getLocalityFactor();

    /**
     * Get the weight associated with the locality factor
     *
     * @return The weight.
     */
    public float getLocalityFactorWeight();

    /**
     * Set the factor for this value based on data locality.
     *
     * @param factor The factor.
     */
    public void setLocalityFactor(float factor);

    /**
     * Set the weight associated with the locality factor.
     *
     * @param weight The weight.
     */
    public void setLocalityFactorWeight(float weight);

    /**
     * Get the overall score for this relationship.
     *
     * @return The score.
     */
    public float getScore();

    /**
     * Set the overall score for this relationship.
     *
     * @param score The score.
     */
    public void setScore(float score);

    /**
     * Get the id of the scan that this relationship is associated with.
     *
     * @return The scan id.
     */
    public int getScanId();

    /**
     * Set the scan id for this relationship.
     *
     * @param scanId The scan id.
     */
    public void setScanId(int scanId);

    /**
     * Orders relationships by the path of the from table, then by the path of the to table. Only
     * the shared INSTANCE is available, because the constructor is private.
     */
    public static class FromToComparator implements Comparator<Relationship> {
        public final static Comparator<Relationship> INSTANCE = new FromToComparator();

        private FromToComparator() {
        }

        @Override
        public int compare(Relationship r1, Relationship r2) {
            Table ft1 = r1.getFromTable();
            Table ft2 = r2.getFromTable();
            // A relationship with no from table compares as a null path, so it sorts before any
            // relationship that has one.
            int result = compare(ft1 == null ? null : ft1.getPath(),
                                 ft2 == null ? null : ft2.getPath());
            if (result != 0) {
                return result;
            }
            // The to table is compared only when the from paths are equal, or both are missing.
            final Table tt1 = r1.getToTable();
            final Table tt2 = r2.getToTable();
            return compare(tt1 == null ? null : tt1.getPath(),
                           tt2 == null ? null : tt2.getPath());
        }

        /**
         * Null sorts first, and two nulls are equal. For example, (null, p) gives -1, (p, null)
         * gives 1 and (null, null) gives 0. Without these checks p1.compareTo would throw on a
         * null p1.
         */
        private static int compare(final Path p1, final Path p2) {
            if (p1 == null) {
                return p2 == null ? 0 : -1;
            }
            if (p2 == null) {
                return 1;
            }
            // With both paths present, the order is Path's natural order.
            return p1.compareTo(p2);
        }
    }
}
