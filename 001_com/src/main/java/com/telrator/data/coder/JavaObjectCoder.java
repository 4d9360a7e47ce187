/*
 * Converts between plain Java objects and values, in both directions. Into a value, the target
 * type makes the value and the object's class picks the setter. Array elements and untyped objects
 * get their type from createDataTypeForJavaClass. Out of a value, element-bearing base types
 * become Object[] recursively. Other values map through their JDBC type to the matching Java
 * class.
 */
package com.telrator.data.coder;

import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Node;

/**
 * Converts between Java objects (as JDBC and JMS hand them over) and values.
 */
public class JavaObjectCoder
{
  /** A value of type holding the object; null gives the null value. */
  public static Value javaObjectToValue(Object o, DataType type)
  {
    // The value is made from the target type first, so the type decides storage and each branch
    // below just calls one setter on it.
    Value v = type.createValue();
    if (o == null)
      v.setNull();
    else if (o instanceof String)
      v.setString((String) o);
    else if (o instanceof BigDecimal)
      v.setBigDecimal((BigDecimal) o);
    else if (o instanceof BigInteger)
      v.setBigDecimal(new BigDecimal((BigInteger) o));
    else if (o instanceof Double || o instanceof Float)
      v.setDouble(((Number) o).doubleValue());
    else if (o instanceof Number)
      v.setLong(((Number) o).longValue());
    else if (o instanceof Boolean)
      v.setBoolean((Boolean) o);
    else if (o instanceof Date)
      v.setDate((Date) o);
    else if (o instanceof Calendar)
      v.setCalendar((Calendar) o);
    else if (o instanceof byte[])
      v.setByteArray((byte[]) o);
    else if (o instanceof Blob)
      v.setBlob((Blob) o);
    else if (o instanceof Clob)
      v.setClob((Clob) o);
    else if (o instanceof Node)
      v.setNode((Node) o);
    else if (o instanceof Object[] && (v.getBaseType() == 4100 || v.getBaseType() == 4098))
    {
      Object[] items = (Object[]) o;
      v.setNumElements(items.length);
      for (int i = 0; i < items.length; i++)
        v.setValue(i, items[i] == null ? JdbcDataTypes.NULL.createValue()
                   : javaObjectToValue(items[i], createDataTypeForJavaObject(items[i])));
    }
    else
      v.setString(o.toString());
    return v;
  }

  /** One value for each object, of the type of the element at its position. */
  public static Value[] javaObjectsToValues(Object[] objects, RecordDataType type)
  {
    Value[] values = new Value[objects.length];
    // The i-th object is converted with the type of the i-th record element.
    for (int i = 0; i < objects.length; i++)
      values[i] = javaObjectToValue(objects[i], type.getElementType(i));
    return values;
  }

  /** The Java object of the value in the class of its JDBC type; null for the null value. */
  public static Object valueToJavaObject(Value v)
  {
    if (v == null || v.isNull())
      return null;
    switch (v.getBaseType())
    {
      case 4097:
        // The cursor object itself is returned, not a copy.
        return v.getTableCursor();
      case 4098: case 4099: case 4100:
      {
        Object[] items = new Object[v.getNumElements()];
        // Nested element values become nested Object[] arrays.
        for (int i = 0; i < items.length; i++)
          items[i] = valueToJavaObject(v.getValue(i));
        return items;
      }
      default:
        // Everything else goes through the JDBC type of the value's data type.
        return valueToJavaObject(v, JdbcDataTypes.getJdbcType(v.getDataType()));
    }
  }

  /** The value as the Java class of a JDBC type; IllegalStateException for a type without one. */
  public static Object valueToJavaObject(Value v, int jdbcType)
  {
    if (v == null || v.isNull())
      return null;
    switch (jdbcType)
    {
      // Primitives come back boxed.
      case Types.BIT: case Types.BOOLEAN: return v.getBoolean();
      case Types.TINYINT: return v.getByte();
      case Types.SMALLINT: return v.getShort();
      case Types.INTEGER: return v.getInteger();
      case Types.BIGINT: return v.getLong();
      case Types.REAL: return v.getFloat();
      case Types.FLOAT: case Types.DOUBLE: return v.getDouble();
      case Types.DECIMAL: case Types.NUMERIC: return v.getBigDecimal();
      case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB: case Types.NCHAR:
      case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.NCLOB: case Types.SQLXML: return v.toFullString();
      // The date part is taken from the timestamp's local date-time, so a time of day is dropped.
      case Types.DATE: return java.sql.Date.valueOf(v.getTimestamp().toLocalDateTime().toLocalDate());
      case Types.TIME: return Time.valueOf(v.getTimestamp().toLocalDateTime().toLocalTime());
      case Types.TIMESTAMP: return v.getTimestamp();
      case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return v.getByteArray();
      case Types.NULL: return null;
      default:
        // JDBC type codes 101 to 113 are given as the value's toString text.
        if (jdbcType >= 101 && jdbcType <= 113)
          return v.toString();
        throw new IllegalStateException("No Java object for JDBC type " + jdbcType);
    }
  }

  public static DataType createDataTypeForJavaObject(Object o)
  {
    // Null has no class, so it gets the NULL type.
    return o == null ? JdbcDataTypes.NULL : createDataTypeForJavaClass(o.getClass());
  }

  /** The JDBC type of a Java class; OTHER for a class without one. */
  public static DataType createDataTypeForJavaClass(Class<?> c)
  {
    if (c == String.class || c == Character.class || c == char.class)
      return JdbcDataTypes.VARCHAR;
    if (c == Integer.class || c == int.class)
      return JdbcDataTypes.INTEGER;
    if (c == Long.class || c == long.class || c == BigInteger.class)
      return JdbcDataTypes.BIGINT;
    if (c == Short.class || c == short.class)
      return JdbcDataTypes.SMALLINT;
    if (c == Byte.class || c == byte.class)
      return JdbcDataTypes.TINYINT;
    if (c == Boolean.class || c == boolean.class)
      return JdbcDataTypes.BOOLEAN;
    if (c == Double.class || c == double.class)
      return JdbcDataTypes.DOUBLE;
    if (c == Float.class || c == float.class)
      return JdbcDataTypes.REAL;
    if (c == BigDecimal.class)
      return JdbcDataTypes.DECIMAL;
    // java.sql.Date and Time are matched exactly, before the Date subclass test. Timestamp, Date
    // and Calendar therefore come out as TIMESTAMP.
    if (c == java.sql.Date.class)
      return JdbcDataTypes.DATE;
    if (c == Time.class)
      return JdbcDataTypes.TIME;
    if (Date.class.isAssignableFrom(c) || Calendar.class.isAssignableFrom(c))
      return JdbcDataTypes.TIMESTAMP;
    if (c == byte[].class)
      return JdbcDataTypes.VARBINARY;
    if (Blob.class.isAssignableFrom(c))
      return JdbcDataTypes.BLOB;
    if (Clob.class.isAssignableFrom(c))
      return JdbcDataTypes.CLOB;
    if (Node.class.isAssignableFrom(c))
      return JdbcDataTypes.XML;
    // Any class not listed, including arrays other than byte[], gets OTHER.
    return JdbcDataTypes.OTHER;
  }
}
