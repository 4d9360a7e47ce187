package com.telrator.common.transform.expr.types.loaders;

import com.telrator.common.transform.expr.types.canonical.ValueType;
import com.telrator.common.transform.expr.types.qualifications.CountMaximum;
import com.telrator.common.transform.expr.types.qualifications.CountMinimum;
import com.telrator.common.xml.NamespacePrefixMapper;
import com.telrator.data.ArrayDataType;
import com.telrator.data.DataType;

/**
 * Turns server data types into transform value types.
 */
public class CanonicalTypeFactory {

  private CanonicalTypeFactory() {
  }

  /**
   * The value type of a data type; an array is its item type counted by the array's bounds. The
   * prefixes, when given, get one for the namespace of the type.
   */
  public static ValueType getType(NamespacePrefixMapper prefixes, DataType dataType) {
    if (prefixes != null && dataType.getNamespace() != null && dataType.getNamespace().length() > 0) {
      prefixes.getOrCreatePrefix(dataType.getNamespace());
    }
    if (dataType instanceof ArrayDataType) {
      ArrayDataType array = (ArrayDataType) dataType;
      ValueType type = new ValueType(array.getItemType());
      type.addQualifications(new CountMinimum(array.getMinLength()),
          new CountMaximum(array.getMaxLength() < 0 ? Integer.MAX_VALUE : array.getMaxLength()));
      return type;
    }
    return new ValueType(dataType);
  }
}
