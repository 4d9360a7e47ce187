/*
 * Maps between the data types of the XML Schema namespace and SQL types, in both directions. Class
 * initialization registers each schema simple type through xsd. That method builds a primitive
 * type on its SQL base, puts it in the schema namespace, records it by local name and hands it to
 * DataTypeTracker. getXsdType turns any data type into a schema type name, and getBestDataType
 * turns a schema type name back into a registered data type, falling back to string or anyType.
 */
package com.telrator.data.types;

import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The simple types of XML Schema 2001 as data types (named after the schema type, in the
 * schema namespace) and the schema type that stands for each SQL type.
 */
public class XsdDataTypes
{
  public static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

  /**
   * Must be declared before the constants below. Static fields initialize in text order and xsd
   * writes to this map, so a later declaration would leave it null during those calls.
   */
  private static final Map<String, PrimitiveDataType> byName = new LinkedHashMap<String, PrimitiveDataType>();

  public static final PrimitiveDataType STRING_2001 = xsd("string", JdbcDataTypes.VARCHAR);
  public static final PrimitiveDataType QNAME_2001 = xsd("QName", JdbcDataTypes.VARCHAR);
  public static final PrimitiveDataType ANY_URI_2001 = xsd("anyURI", JdbcDataTypes.VARCHAR);

  static
  {
    xsd("boolean", JdbcDataTypes.BOOLEAN);
    xsd("byte", JdbcDataTypes.TINYINT);
    xsd("short", JdbcDataTypes.SMALLINT);
    xsd("int", JdbcDataTypes.INTEGER);
    xsd("long", JdbcDataTypes.BIGINT);
    // integer shares BIGINT with long. getXsdType maps BIGINT back to long only, while
    // getBestDataType still finds integer by its name.
    xsd("integer", JdbcDataTypes.BIGINT);
    xsd("decimal", JdbcDataTypes.DECIMAL);
    xsd("float", JdbcDataTypes.REAL);
    xsd("double", JdbcDataTypes.DOUBLE);
    xsd("date", JdbcDataTypes.DATE);
    xsd("time", JdbcDataTypes.TIME);
    xsd("dateTime", JdbcDataTypes.TIMESTAMP);
    xsd("base64Binary", JdbcDataTypes.VARBINARY);
    xsd("hexBinary", JdbcDataTypes.VARBINARY);
    xsd("duration", JdbcDataTypes.VARCHAR);
  }

  private static PrimitiveDataType xsd(String name, PrimitiveDataType sqlType)
  {
    PrimitiveDataType t = (PrimitiveDataType) DataTypeFactory.createDataType(name, sqlType);
    t.setNamespace(XSD_NAMESPACE);
    byName.put(name, t);
    DataTypeTracker.track(t);
    return t;
  }

  /** The schema type that stands for the type; a schema type stands for itself. */
  public static QName getXsdType(DataType type)
  {
    // A schema type keeps its own name, e.g. anyURI stays anyURI though its SQL base is VARCHAR. A
    // type with a null name falls through to the JDBC mapping.
    if (XSD_NAMESPACE.equals(type.getNamespace()) && type.getName() != null)
      return new QName(XSD_NAMESPACE, type.getName());
    String name;
    switch (JdbcDataTypes.getJdbcType(type))
    {
      case java.sql.Types.BIT: case java.sql.Types.BOOLEAN: name = "boolean"; break;
      case java.sql.Types.TINYINT: name = "byte"; break;
      case java.sql.Types.SMALLINT: name = "short"; break;
      case java.sql.Types.INTEGER: name = "int"; break;
      case java.sql.Types.BIGINT: name = "long"; break;
      case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC: name = "decimal"; break;
      case java.sql.Types.REAL: name = "float"; break;
      case java.sql.Types.FLOAT: case java.sql.Types.DOUBLE: name = "double"; break;
      case java.sql.Types.DATE: name = "date"; break;
      case java.sql.Types.TIME: name = "time"; break;
      case java.sql.Types.TIMESTAMP: name = "dateTime"; break;
      case java.sql.Types.BINARY: case java.sql.Types.VARBINARY: case java.sql.Types.LONGVARBINARY:
      case java.sql.Types.BLOB: name = "base64Binary"; break;
      case java.sql.Types.SQLXML: case java.sql.Types.STRUCT: case java.sql.Types.ARRAY: case java.sql.Types.OTHER:
        name = "anyType"; break;
      // Character types and every code not listed end here, e.g. VARCHAR, CHAR or CLOB give
      // string.
      default: name = "string";
    }
    return new QName(XSD_NAMESPACE, name);
  }

  /** The data type of a schema type: string for a schema type without one, anyType outside the schema. */
  public static DataType getBestDataType(QName xsdType)
  {
    // anyType is tested first because the map holds no entry for it. An unregistered local part
    // such as token falls through to STRING_2001.
    if (!XSD_NAMESPACE.equals(xsdType.getNamespaceURI()) || "anyType".equals(xsdType.getLocalPart()))
      return XsDataTypes.XSANYTYPE;
    PrimitiveDataType t = byName.get(xsdType.getLocalPart());
    return t != null ? t : STRING_2001;
  }
}
