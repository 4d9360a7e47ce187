/*
 * Holds a resource type code and subtype code as one serializable value that compares and hashes
 * by both shorts, so it can key maps and sets.
 */
package com.telrator.common.repository;

/**
 * A resource type with its subtype.
 */
public class TypeSubtypePair implements java.io.Serializable {

  private static final long serialVersionUID = 1L;

  public short type;
  public short subtype;

  public TypeSubtypePair(short type, short subtype) {
    this.type = type;
    this.subtype = subtype;
  }

  public TypeSubtypePair(ResourceType type, ResourceSubType subtype) {
    this(type.getType(), subtype.getSubType());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TypeSubtypePair && ((TypeSubtypePair) o).type == type && ((TypeSubtypePair) o).subtype == subtype;
  }

  @Override
  public int hashCode() {
    // Puts type above the low 16 bits: type 2, subtype 3 gives 2 * 65536 + 3 = 131075.
    return type * 65536 + subtype;
  }

  @Override
  public String toString() {
    return type + "/" + subtype;
  }
}
