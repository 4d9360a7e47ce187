package com.telrator.common.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Selects relationships by type, status, cardinality, score range and scan. An empty list does
 * not filter; the statuses default to all but INVALID, which a minimum score of 0 admits too.
 */
public class RelationshipCriteria {

  private List<RelationshipType> relationshipTypes = new ArrayList<RelationshipType>();
  private List<RelationshipStatus> relationshipStatuses = new ArrayList<RelationshipStatus>(
      Arrays.asList(RelationshipStatus.UNKNOWN, RelationshipStatus.NOT_REVIEWED, RelationshipStatus.VALID));
  private List<RelationshipCardinality> relationshipCardinalities = new ArrayList<RelationshipCardinality>();
  private double minScore = 0.0;
  private double maxScore = Double.MAX_VALUE;
  private int scanIdFilter = -1;

  public List<RelationshipType> getRelationshipTypes() {
    return relationshipTypes;
  }

  public void setRelationshipTypes(RelationshipType[] types) {
    relationshipTypes = new ArrayList<RelationshipType>(Arrays.asList(types));
  }

  public List<RelationshipStatus> getRelationshipStatuses() {
    return relationshipStatuses;
  }

  public List<RelationshipCardinality> getRelationshipCardinalities() {
    return relationshipCardinalities;
  }

  public void setRelationshipCardinalities(RelationshipCardinality[] cardinalities) {
    relationshipCardinalities = new ArrayList<RelationshipCardinality>(Arrays.asList(cardinalities));
  }

  public double getMinScore() {
    return minScore;
  }

  public double getMaxScore() {
    return maxScore;
  }

  /** Relationships found by this scan are left out; -1 leaves none out. */
  public int getScanIdFilter() {
    return scanIdFilter;
  }

  public void setScanIdFilter(int scanId) {
    scanIdFilter = scanId;
  }
}
