package com.telrator.common.repository;

/**
 * How many rows of each side a relationship joins. Stored by ordinal.
 */
public enum RelationshipCardinality {
  UNKNOWN, ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY;

  /** The constant of an ordinal, UNKNOWN for an ordinal out of range. */
  public static RelationshipCardinality valueOf(int ordinal) {
    RelationshipCardinality[] all = values();
    return ordinal >= 0 && ordinal < all.length ? all[ordinal] : UNKNOWN;
  }
}
