package com.telrator.common.repository;

/**
 * How a relationship was found. Stored by ordinal.
 */
public enum RelationshipType {
  UNKNOWN, FOREIGN_KEY, DISCOVERED;

  /** The constant of an ordinal, UNKNOWN for an ordinal out of range. */
  public static RelationshipType valueOf(int ordinal) {
    RelationshipType[] all = values();
    return ordinal >= 0 && ordinal < all.length ? all[ordinal] : UNKNOWN;
  }
}
