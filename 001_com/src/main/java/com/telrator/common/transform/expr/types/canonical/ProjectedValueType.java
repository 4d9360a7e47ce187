package com.telrator.common.transform.expr.types.canonical;

import java.util.ArrayList;
import java.util.List;

/**
 * A value type with the qualifications that narrow how it is projected onto server data types.
 */
public class ProjectedValueType {

  private final ValueType valueType;
  private final List<Object> qualifications = new ArrayList<Object>();

  public ProjectedValueType(ValueType valueType) {
    this.valueType = valueType;
  }

  public ValueType getValueType() {
    return valueType;
  }

  public List<Object> getQualifications() {
    return qualifications;
  }

  /** The first qualification of the class, or null. */
  public Object getQualification(Class<?> type) {
    for (Object qualification : qualifications) {
      if (type.isInstance(qualification)) {
        return qualification;
      }
    }
    return null;
  }
}
