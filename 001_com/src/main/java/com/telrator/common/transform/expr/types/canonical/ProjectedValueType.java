package com.telrator.common.transform.expr.types.canonical;

/**
 * A value type as projected onto server data types, narrowed by the value type's qualifications.
 */
public class ProjectedValueType {

  private final ValueType valueType;

  public ProjectedValueType(ValueType valueType) {
    this.valueType = valueType;
  }

  public ValueType getValueType() {
    return valueType;
  }

  /** The first qualification of the class on the value type, or null. */
  public Object getQualification(Class<?> type) {
    return valueType.getQualification(type);
  }
}
