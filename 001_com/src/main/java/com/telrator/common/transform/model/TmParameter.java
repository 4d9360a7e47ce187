package com.telrator.common.transform.model;

import com.telrator.common.transform.expr.Name;
import com.telrator.common.transform.expr.PathIdentifier;
import com.telrator.common.transform.expr.types.canonical.ValueType;
import com.telrator.common.transform.model.node.TmNode;

/**
 * A parameter of a transform, or of a node in it: an element with a direction and nullability.
 * Its path is "/name" for a parameter of the transform and "/node/name" for one of a node.
 */
public class TmParameter extends TmElement {

  private TmNode owner;
  private final TmDirection direction;
  private final boolean nullable;

  public TmParameter(TmNode owner, Name name, ValueType dataType, TmDirection direction, boolean nullable,
                     int minOccurs, int maxOccurs) {
    super(null, name, dataType, minOccurs, maxOccurs);
    this.owner = owner;
    this.direction = direction;
    this.nullable = nullable;
  }

  public TmNode getOwner() {
    return owner;
  }

  public void setOwner(TmNode owner) {
    this.owner = owner;
  }

  /** The name that identifies the parameter among those of its owner. */
  public Name getId() {
    return getName();
  }

  @Override
  public PathIdentifier getPath() {
    return owner != null ? new PathIdentifier(owner.getPath(), getName()) : new PathIdentifier(getName());
  }

  public TmDirection getDirection() {
    return direction;
  }

  public boolean isNullable() {
    return nullable;
  }

  /** 1 nullable, 2 not null: the server's nullability codes. */
  public byte getNullableAsByte() {
    return nullable ? (byte) 1 : (byte) 2;
  }
}
