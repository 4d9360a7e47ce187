package com.telrator.common.transform.expr.types.canonical;

import com.telrator.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The type of a value in a transform, standing for the server data type it is read as and
 * written back to, with the qualifications (occurrence counts, native type) that narrow it.
 */
public class ValueType {

  private final DataType dataType;
  private final List<Object> qualifications = new ArrayList<Object>();

  public ValueType(DataType dataType) {
    this.dataType = dataType;
  }

  public DataType getDataType() {
    return dataType;
  }

  public void addQualifications(Object... qualifications) {
    Collections.addAll(this.qualifications, qualifications);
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
