/*
 * Holds a local name with an optional namespace; equality, hashing and the "{namespace}name" text
 * all use both parts.
 */
package com.telrator.common.transform.expr;

/**
 * A namespace-qualified name.
 */
public class Name {

  private final String namespace;
  private final String name;

  /** A name without a namespace. */
  public Name(String name) {
    this(null, name);
  }

  public Name(String namespace, String name) {
    // A null namespace is kept as "", so new Name(null, "a") equals new Name("", "a") and the
    // methods below need no null test on it.
    this.namespace = namespace == null ? "" : namespace;
    this.name = name;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Name && namespace.equals(((Name) o).namespace)
        && (name == null ? ((Name) o).name == null : name.equals(((Name) o).name));
  }

  @Override
  public int hashCode() {
    return namespace.hashCode() * 31 + (name == null ? 0 : name.hashCode());
  }

  /** "{namespace}name", or the name alone without a namespace. */
  @Override
  public String toString() {
    return namespace.length() == 0 ? name : "{" + namespace + "}" + name;
  }
}
