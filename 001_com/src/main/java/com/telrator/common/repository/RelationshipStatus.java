package com.telrator.common.repository;

/**
 * The review state of a relationship. Stored by ordinal.
 */
public enum RelationshipStatus {
  UNKNOWN, NOT_REVIEWED, VALID, INVALID;

  /** The constant of an ordinal, UNKNOWN for an ordinal out of range. */
  public static RelationshipStatus valueOf(int ordinal) {
    RelationshipStatus[] all = values();
    return ordinal >= 0 && ordinal < all.length ? all[ordinal] : UNKNOWN;
  }
}
