package com.telrator.common.transform.expr;

/**
 * A name used as an expression, such as the variable of a loop iterator.
 */
public class NameIdentifier implements Expression {

  private final Name name;

  public NameIdentifier(Name name) {
    this.name = name;
  }

  public Name getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof NameIdentifier && name.equals(((NameIdentifier) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name.toString();
  }
}
