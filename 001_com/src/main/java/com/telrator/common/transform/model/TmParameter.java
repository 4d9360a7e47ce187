package com.telrator.common.transform.model;

import com.telrator.common.transform.expr.Name;
import com.telrator.common.transform.expr.PathIdentifier;
import com.telrator.common.transform.expr.types.canonical.ValueType;
import com.telrator.common.transform.model.node.TmNode;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;

import java.util.Arrays;

/**
 * A parameter of a transform, or of a node in it: an element with a direction and nullability
 * (null: not known, taken as nullable). Its path is "/name" for a parameter of the transform and
 * "/node/name" for one of a node.
 */
public class TmParameter extends TmElement {

  private TmNode owner;
  private final TmDirection direction;
  private final Boolean nullable;

  public TmParameter(TmNode owner, Name name, ValueType dataType, TmDirection direction, Boolean nullable,
                     int minOccurs, int maxOccurs) {
    super(null, name, dataType, minOccurs, maxOccurs);
    this.owner = owner;
    this.direction = direction;
    this.nullable = nullable;
  }

  /** A parameter of the transform itself. */
  public TmParameter(TransformModel model, Name name, ValueType dataType, TmDirection direction, Boolean nullable,
                     int minOccurs, int maxOccurs) {
    this((TmNode) null, name, dataType, direction, nullable, minOccurs, maxOccurs);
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
    return nullable == null || nullable;
  }

  /** 1 nullable, 2 not null: the server's nullability codes. */
  public byte getNullableAsByte() {
    return isNullable() ? (byte) 1 : (byte) 2;
  }

  /** Puts a nullable element at the index of the record (struct) type of the parameter. */
  public void addChildElement(int index, String name, ValueType type) {
    if (!(getDataType().getDataType() instanceof RecordDataType)) {
      throw new IllegalStateException("Parameter '" + getName() + "' holds no elements.");
    }
    RecordDataType record = (RecordDataType) getDataType().getDataType();
    RecordElement[] after = Arrays.copyOfRange(record.getElements(), index, record.getNumElements());
    for (int i = record.getNumElements() - 1; i >= index; i--) {
      record.deleteElement(i);
    }
    record.addElement(name, type.getDataType(), (byte) 1);
    for (RecordElement element : after) {
      record.addElement(element);
    }
  }
}
