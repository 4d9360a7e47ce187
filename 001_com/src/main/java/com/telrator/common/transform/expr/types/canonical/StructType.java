package com.telrator.common.transform.expr.types.canonical;

import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;

/**
 * A value made of named elements, held as a record type of its own that starts empty.
 */
public class StructType extends ValueType {

  public StructType() {
    super(DataTypeFactory.createTreeDataType(null));
  }

  @Override
  public RecordDataType getDataType() {
    return (RecordDataType) super.getDataType();
  }
}
