/*
 * Builds one static type object per JDBC type code when the class loads. add puts each constant in
 * the ordered list all, registers it with DataTypeTracker and maps its code in byJdbcType.
 * getJdbcType turns any data type into a code, and convertJdbcType turns a code back into the
 * registered constant. getBestJdbcDataType and the name methods combine the two to give a type's
 * SQL name with its length or precision. Static initialisers run in textual order, so both
 * collections must be declared before the first constant.
 */
package com.telrator.data.types;

import com.telrator.data.ArrayDataType;
import com.telrator.data.DataType;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.XmlDataType;
import com.telrator.data.internal.AbstractDataType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data types of the JDBC (SQL) type system, one a java.sql.Types code; the interval types
 * take the codes 101 to 113.
 */
public class JdbcDataTypes
{
  /**
   * Kept in declaration order; getJdbcType scans it for intervals, and it also holds the XML and
   * ARRAY constants.
   */
  private static final List<DataType> all = new ArrayList<DataType>();
  /**
   * Keyed by getJdbcType of each added type; a later type with the same code would replace the
   * earlier one.
   */
  private static final Map<Integer, DataType> byJdbcType = new HashMap<Integer, DataType>();

  /**
   * The integer types share base type 265 and differ only in range, so BIT allows 0 to 1 and
   * TINYINT -128 to 127.
   */
  public static final PrimitiveDataType BIT = integer("BIT", Types.BIT, 0, 1);
  public static final PrimitiveDataType TINYINT = integer("TINYINT", Types.TINYINT, Byte.MIN_VALUE, Byte.MAX_VALUE);
  public static final PrimitiveDataType SMALLINT = integer("SMALLINT", Types.SMALLINT, Short.MIN_VALUE, Short.MAX_VALUE);
  public static final PrimitiveDataType INTEGER = integer("INTEGER", Types.INTEGER, Integer.MIN_VALUE, Integer.MAX_VALUE);
  public static final PrimitiveDataType BIGINT = integer("BIGINT", Types.BIGINT, Long.MIN_VALUE, Long.MAX_VALUE);
  /**
   * REAL is bounded by Float.MAX_VALUE, while FLOAT and DOUBLE both take Double.MAX_VALUE under
   * base type 264.
   */
  public static final PrimitiveDataType REAL = floating("REAL", Types.REAL, Float.MAX_VALUE);
  public static final PrimitiveDataType FLOAT = floating("FLOAT", Types.FLOAT, Double.MAX_VALUE);
  public static final PrimitiveDataType DOUBLE = floating("DOUBLE", Types.DOUBLE, Double.MAX_VALUE);
  /**
   * Each constant takes a fresh id; the character types share base 267 except CLOB at 260, and
   * both exact numerics use 263.
   */
  public static final PrimitiveDataType DECIMAL = add(new PrimitiveDataType("DECIMAL", 263, Types.DECIMAL, AbstractDataType.newId()));
  public static final PrimitiveDataType NUMERIC = add(new PrimitiveDataType("NUMERIC", 263, Types.NUMERIC, AbstractDataType.newId()));
  public static final PrimitiveDataType CHAR = add(new PrimitiveDataType("CHAR", 267, Types.CHAR, AbstractDataType.newId()));
  public static final PrimitiveDataType VARCHAR = add(new PrimitiveDataType("VARCHAR", 267, Types.VARCHAR, AbstractDataType.newId()));
  public static final PrimitiveDataType LONGVARCHAR = add(new PrimitiveDataType("LONGVARCHAR", 267, Types.LONGVARCHAR, AbstractDataType.newId()));
  public static final PrimitiveDataType CLOB = add(new PrimitiveDataType("CLOB", 260, Types.CLOB, AbstractDataType.newId()));
  public static final PrimitiveDataType BINARY = add(new PrimitiveDataType("BINARY", 257, Types.BINARY, AbstractDataType.newId()));
  public static final PrimitiveDataType VARBINARY = add(new PrimitiveDataType("VARBINARY", 257, Types.VARBINARY, AbstractDataType.newId()));
  public static final PrimitiveDataType LONGVARBINARY = add(new PrimitiveDataType("LONGVARBINARY", 257, Types.LONGVARBINARY, AbstractDataType.newId()));
  public static final PrimitiveDataType BLOB = add(new PrimitiveDataType("BLOB", 258, Types.BLOB, AbstractDataType.newId()));
  public static final PrimitiveDataType BOOLEAN = add(new PrimitiveDataType("BOOLEAN", 259, Types.BOOLEAN, AbstractDataType.newId()));
  public static final PrimitiveDataType DATE = add(new PrimitiveDataType("DATE", 261, Types.DATE, AbstractDataType.newId()));
  public static final PrimitiveDataType TIME = add(new PrimitiveDataType("TIME", 268, Types.TIME, AbstractDataType.newId()));
  public static final PrimitiveDataType TIMESTAMP = add(new PrimitiveDataType("TIMESTAMP", 262, Types.TIMESTAMP, AbstractDataType.newId()));
  public static final PrimitiveDataType NULL = add(new PrimitiveDataType("NULL", 266, Types.NULL, AbstractDataType.newId()));
  public static final PrimitiveDataType OTHER = add(new PrimitiveDataType("OTHER", 270, Types.OTHER, AbstractDataType.newId()));
  public static final XmlDataType XML = add(new XmlDataType("XML", AbstractDataType.newId()));
  static { XML.setComponentType(-1); } // XML of no schema: neither a type (1) nor an element (0) of one
  public static final ArrayDataType ARRAY = add(new ArrayDataType("ARRAY", null, AbstractDataType.newId()));

  /**
   * Each interval gets a private code from 101 to 113 and base type 271 for the YEAR and MONTH
   * kinds or 272 for the rest; getJdbcType matches on the mode.
   */
  public static final PrimitiveDataType INTERVAL_YEAR = interval("INTERVAL YEAR", 101, 271, 0x101);
  public static final PrimitiveDataType INTERVAL_MONTH = interval("INTERVAL MONTH", 102, 271, 0x10000003);
  public static final PrimitiveDataType INTERVAL_DAY = interval("INTERVAL DAY", 103, 272, 0x1004);
  public static final PrimitiveDataType INTERVAL_HOUR = interval("INTERVAL HOUR", 104, 272, 0x1000008);
  public static final PrimitiveDataType INTERVAL_MINUTE = interval("INTERVAL MINUTE", 105, 272, 0x10000b);
  public static final PrimitiveDataType INTERVAL_SECOND = interval("INTERVAL SECOND", 106, 272, 0x1000d);
  public static final PrimitiveDataType INTERVAL_YEAR_TO_MONTH = interval("INTERVAL YEAR TO MONTH", 107, 271, 0x10000102);
  public static final PrimitiveDataType INTERVAL_DAY_TO_HOUR = interval("INTERVAL DAY TO HOUR", 108, 272, 0x1001005);
  public static final PrimitiveDataType INTERVAL_DAY_TO_MINUTE = interval("INTERVAL DAY TO MINUTE", 109, 272, 0x1101006);
  public static final PrimitiveDataType INTERVAL_DAY_TO_SECOND = interval("INTERVAL DAY TO SECOND", 110, 272, 0x1111007);
  public static final PrimitiveDataType INTERVAL_HOUR_TO_MINUTE = interval("INTERVAL HOUR TO MINUTE", 111, 272, 0x1100009);
  public static final PrimitiveDataType INTERVAL_HOUR_TO_SECOND = interval("INTERVAL HOUR TO SECOND", 112, 272, 0x111000a);
  public static final PrimitiveDataType INTERVAL_MINUTE_TO_SECOND = interval("INTERVAL MINUTE TO SECOND", 113, 272, 0x11000c);

  /**
   * The type goes into all before getJdbcType runs, so an interval's scan of all finds at least
   * the type itself. It returns its argument so a constant is declared and registered in one
   * expression.
   */
  private static <T extends DataType> T add(T type)
  {
    all.add(type);
    DataTypeTracker.track(type);
    byJdbcType.put(getJdbcType(type), type);
    return type;
  }

  private static PrimitiveDataType integer(String name, int jdbcType, long min, long max)
  {
    PrimitiveDataType t = new PrimitiveDataType(name, 265, jdbcType, AbstractDataType.newId());
    t.setIntegerRange(min, max);
    return add(t);
  }

  private static PrimitiveDataType floating(String name, int jdbcType, double max)
  {
    PrimitiveDataType t = new PrimitiveDataType(name, 264, jdbcType, AbstractDataType.newId());
    t.setMaxFloatValue(max);
    return add(t);
  }

  private static PrimitiveDataType interval(String name, int jdbcType, int baseType, int mode)
  {
    PrimitiveDataType t = new PrimitiveDataType(name, baseType, jdbcType, AbstractDataType.newId());
    t.setIntervalMode(mode);
    return add(t);
  }

  /**
   * Returns a new array on each call, in declaration order.
   */
  public static DataType[] getAllPrimitiveTypes()
  {
    return all.toArray(new DataType[all.size()]);
  }

  /** The JDBC type code of a type: java.sql.Types, or 101 to 113 for intervals. */
  public static int getJdbcType(DataType type)
  {
    if (type instanceof PrimitiveDataType)
    {
      PrimitiveDataType pdt = (PrimitiveDataType) type;
      // An interval type built elsewhere takes the code of the constant with the same mode and
      // base type. For example, base 272 with mode 0x1004 matches INTERVAL_DAY and gives 103; with
      // no match its own code is used.
      if (pdt.getBaseType() == 271 || pdt.getBaseType() == 272)
      {
        for (DataType t : all)
          if (t instanceof PrimitiveDataType && ((PrimitiveDataType) t).getIntervalMode() == pdt.getIntervalMode()
              && t.getBaseType() == pdt.getBaseType())
            return ((PrimitiveDataType) t).getJdbcType();
      }
      return pdt.getJdbcType();
    }
    // Non-primitive types are mapped by base type; a row (4098) gives STRUCT, and any base not
    // listed, such as 4097, gives OTHER.
    switch (type.getBaseType())
    {
      case 259: return Types.BOOLEAN;
      case 260: return Types.CLOB;
      case 263: return Types.DECIMAL;
      case 264: return Types.DOUBLE;
      case 265: return Types.BIGINT;
      case 267: return Types.VARCHAR;
      case 269: return Types.SQLXML;
      case 4098: return Types.STRUCT;
      case 4100: return Types.ARRAY;
      default: return Types.OTHER;
    }
  }

  /** The JDBC type of a JDBC type code; OTHER when the code has none. */
  public static DataType convertJdbcType(int jdbcType)
  {
    // National character codes fold into their plain counterparts and the time zone variants into
    // TIME and TIMESTAMP; SQLXML returns XML directly.
    switch (jdbcType)
    {
      case Types.NCHAR: jdbcType = Types.CHAR; break;
      case Types.NVARCHAR: jdbcType = Types.VARCHAR; break;
      case Types.LONGNVARCHAR: jdbcType = Types.LONGVARCHAR; break;
      case Types.NCLOB: jdbcType = Types.CLOB; break;
      case Types.SQLXML: return XML;
      case Types.TIME_WITH_TIMEZONE: jdbcType = Types.TIME; break;
      case Types.TIMESTAMP_WITH_TIMEZONE: jdbcType = Types.TIMESTAMP; break;
      default: break;
    }
    // An unregistered code, such as Types.REF, gives OTHER, so the result is never null.
    DataType t = byJdbcType.get(jdbcType);
    return t != null ? t : OTHER;
  }

  public static DataType convertJdbcType(Integer jdbcType)
  {
    // Unboxing a null Integer throws NullPointerException.
    return convertJdbcType(jdbcType.intValue());
  }

  /** The JDBC type that type stands for. */
  public static DataType getBestJdbcDataType(DataType type)
  {
    // XML and array types map to the generic constants before any code lookup.
    if (type instanceof XmlDataType)
      return XML;
    if (type instanceof ArrayDataType)
      return ARRAY;
    // A VARCHAR(40) type gives Types.VARCHAR and comes back as the VARCHAR constant.
    DataType best = convertJdbcType(getJdbcType(type));
    // a type with a length or precision (VARCHAR(40), DECIMAL(8,2)) keeps them under the JDBC name
    if (type instanceof PrimitiveDataType && best instanceof PrimitiveDataType && best.getBaseType() == type.getBaseType())
      return best.getName().equals(type.getName()) ? type
          : new PrimitiveDataType(best.getName(), (PrimitiveDataType) type, AbstractDataType.newId());
    // Reached when the base types differ or either side is not primitive, and then the plain
    // constant is returned as it is.
    return best;
  }

  /** The SQL name of the type without length or precision, such as VARCHAR. */
  public static String getBestJdbcDataTypeBaseName(DataType type)
  {
    // Cursor, row and procedure types get fixed names instead of going through the code lookup.
    switch (type.getBaseType())
    {
      case 4097: return "CURSOR";
      case 4098: return "ROW";
      case 4099: return "PROCEDURE";
      default: return getBestJdbcDataType(type).getName();
    }
  }

  /**
   * Weak keys let an entry drop once its type is no longer otherwise reachable; WeakHashMap is not
   * synchronized, so every access holds its lock.
   */
  private static final Map<DataType, String> baseNames = new java.util.WeakHashMap<DataType, String>();

  /** As getBestJdbcDataTypeBaseName, kept for each type once worked out. */
  public static String getCachedJdbcDataTypeBaseName(DataType type)
  {
    synchronized (baseNames)
    {
      String name = baseNames.get(type);
      // Worked out on the first request for a type; later calls return the stored name.
      if (name == null)
      {
        name = getBestJdbcDataTypeBaseName(type);
        baseNames.put(type, name);
      }
      return name;
    }
  }

  /** The SQL name of the type with its length or precision and scale, such as VARCHAR(255). */
  public static String getBestJdbcDataTypeName(DataType type)
  {
    String base = getBestJdbcDataTypeBaseName(type);
    if (!(type instanceof PrimitiveDataType))
      return base;
    PrimitiveDataType pdt = (PrimitiveDataType) type;
    // A VARCHAR with maximum length 255 gives VARCHAR(255), and a negative length gives the bare
    // name. LONGVARCHAR and CLOB fall to the default and never show a length here.
    switch (getJdbcType(type))
    {
      case Types.CHAR: case Types.VARCHAR: case Types.BINARY: case Types.VARBINARY:
        return pdt.getMaxLength() >= 0 ? base + "(" + pdt.getMaxLength() + ")" : base;
      case Types.DECIMAL: case Types.NUMERIC:
        // Eight digits with 2 fractional give DECIMAL(8,2); with 0 digits the bare name is
        // returned.
        return pdt.getMaxDigits() > 0 ? base + "(" + pdt.getMaxDigits() + "," + pdt.getMaxFractionalDigits() + ")" : base;
      default:
        return base;
    }
  }
}
