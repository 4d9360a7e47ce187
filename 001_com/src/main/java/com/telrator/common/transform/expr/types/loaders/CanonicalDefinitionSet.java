package com.telrator.common.transform.expr.types.loaders;

import com.telrator.common.transform.expr.types.canonical.ProjectedValueType;
import com.telrator.common.transform.expr.types.canonical.ValueType;
import com.telrator.common.transform.expr.types.qualifications.NativeProjection;
import com.telrator.common.transform.expr.types.qualifications.NativeType;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;

/**
 * Maps transform value types to the server data types that best hold them. Each call returns a
 * copy of its own, which the caller may rename.
 */
public class CanonicalDefinitionSet {

  private CanonicalDefinitionSet() {
  }

  /** A struct of the native type ".../CURSOR" is a table (cursor) of its elements. */
  public static DataType getBestCisType(ValueType valueType) {
    DataType dataType = valueType.getDataType();
    NativeType nativeType = (NativeType) valueType.getQualification(NativeType.class);
    if (nativeType != null && nativeType.getTypeName().endsWith("/CURSOR") && dataType instanceof RecordDataType) {
      RecordDataType cursor = DataTypeFactory.createTableDataType(dataType.getName());
      RecordDataType struct = (RecordDataType) dataType;
      for (int i = 0; i < struct.getNumElements(); i++) {
        cursor.addElement(struct.getElement(i));
      }
      return cursor;
    }
    return DataTypeFactory.createDataType(dataType.getName(), dataType);
  }

  /** The native projection's type when there is one, else the best type of the value type. */
  public static DataType getBestCisType(ProjectedValueType projectedValueType) {
    NativeProjection projection = (NativeProjection) projectedValueType.getQualification(NativeProjection.class);
    if (projection != null) {
      DataType nativeType = projection.getNativeType();
      return DataTypeFactory.createDataType(nativeType.getName(), nativeType);
    }
    return getBestCisType(projectedValueType.getValueType());
  }
}
