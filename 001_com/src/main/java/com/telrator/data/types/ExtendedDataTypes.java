package com.telrator.data.types;

import com.telrator.data.DataType;
import com.telrator.data.PrimitiveDataType;

/**
 * Names of data types in Extended SQL: the SQL name with length or precision, an interval with
 * its fields, and XML with the schema component it is bound to.
 */
public class ExtendedDataTypes
{
  public static String getBestExtendedDataTypeName(DataType type)
  {
    String name = JdbcDataTypes.getBestJdbcDataTypeName(type);
    if (type instanceof com.telrator.data.XmlDataType)
    {
      com.telrator.data.XmlDataType x = (com.telrator.data.XmlDataType) type;
      if (x.getReferenceType() != null)
        return name + "(" + (x.getComponentType() == 1 ? "TYPE " : "ELEMENT ") + x.getReferenceType() + ")";
    }
    else if (type instanceof PrimitiveDataType && (JdbcDataTypes.getJdbcType(type) == java.sql.Types.LONGVARCHAR
                                                   || JdbcDataTypes.getJdbcType(type) == java.sql.Types.CLOB)
             && ((PrimitiveDataType) type).getMaxLength() >= 0)
      return name + "(" + ((PrimitiveDataType) type).getMaxLength() + ")";
    return name;
  }
}
