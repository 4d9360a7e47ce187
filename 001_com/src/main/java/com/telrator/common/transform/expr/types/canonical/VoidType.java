package com.telrator.common.transform.expr.types.canonical;

/**
 * The type of a value not known yet, such as an input of an expression before a link feeds it.
 */
public class VoidType extends ValueType {

  public static final VoidType INSTANCE = new VoidType();

  private VoidType() {
    super(null);
  }
}
