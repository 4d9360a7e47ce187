/*
 * Pairs a resource name with a short type code as a serializable value whose fields are public and
 * mutable.
 */
package com.telrator.common.repository;

/**
 * A resource name with its type (or subtype).
 */
public class NameTypePair implements java.io.Serializable {

  private static final long serialVersionUID = 1L;

  public String name;
  public short type;

  public NameTypePair(String name, short type) {
    this.name = name;
    this.type = type;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof NameTypePair))
      return false;
    NameTypePair p = (NameTypePair) o;
    // Pairs are equal only when the type codes match and the names match, with null matching null.
    return type == p.type && (name == null ? p.name == null : name.equals(p.name));
  }

  @Override
  public int hashCode() {
    return (name == null ? 0 : name.hashCode()) * 31 + type;
  }

  @Override
  public String toString() {
    return name + " (" + type + ")";
  }
}
