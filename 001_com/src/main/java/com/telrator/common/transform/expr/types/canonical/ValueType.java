package com.telrator.common.transform.expr.types.canonical;

import com.telrator.data.DataType;

/**
 * The type of a value in a transform, standing for the server data type it is read as and
 * written back to.
 */
public class ValueType {

  private final DataType dataType;

  public ValueType(DataType dataType) {
    this.dataType = dataType;
  }

  public DataType getDataType() {
    return dataType;
  }
}
