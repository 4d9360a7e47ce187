package com.telrator.common.transform.model.node;

import com.telrator.common.transform.expr.NameIdentifier;

/**
 * An iterator of a loop: the name of the items it takes one by one from the loop's parameter of
 * the same name (TmLoopControlNode.getParameter).
 */
public class TmLoopIterator {

  private final NameIdentifier name;

  public TmLoopIterator(TmLoopControlNode loop, NameIdentifier name) {
    this.name = name;
  }

  public NameIdentifier getName() {
    return name;
  }
}
