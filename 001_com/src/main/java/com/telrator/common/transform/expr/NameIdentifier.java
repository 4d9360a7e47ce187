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
  public String toString() {
    return name.toString();
  }
}
