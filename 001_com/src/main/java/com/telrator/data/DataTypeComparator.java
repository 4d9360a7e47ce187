/*
 * Decides type compatibility by mapping each base type code to a coarse category and comparing
 * categories. It falls back to structural checks for records, arrays and XML types. equals walks
 * types recursively. isAssignableFrom underlies the assign, insert and implicit-cast checks, and
 * canCastTo widens it. isOrderable drives the ordering, DISTINCT and GROUP BY checks, and
 * getCompatibleType picks a common result type from the JdbcDataTypes constants.
 */
package com.telrator.data;

import com.telrator.data.types.JdbcDataTypes;

import java.util.Objects;

/**
 * Rules between data types: equality, assignment, casts and the operations a type allows.
 * Assignment and insertion take the target type first and the source type second; casts take
 * the source first.
 */
public class DataTypeComparator
{
  /**
   * Codes within one category convert freely among themselves. Any code that category does not
   * list, such as tables and arrays, falls into COMPLEX.
   */
  private static final int NUMBER = 1, STRING = 2, DATETIME = 3, BINARY = 4, BOOLEAN = 5, XML = 6,
    YEAR_MONTH = 7, DAY_TIME = 8, NULL = 9, COMPLEX = 10;

  /**
   * For example, 263, 264 and 265 all give NUMBER, so a DOUBLE and a BIGINT are in the same
   * category.
   */
  private static int category(DataType t)
  {
    switch (t.getBaseType())
    {
      case 263: case 264: case 265: return NUMBER;
      case 260: case 267: return STRING;
      case 261: case 262: case 268: return DATETIME;
      case 257: case 258: case 270: return BINARY;
      case 259: return BOOLEAN;
      case 269: return XML;
      case 271: return YEAR_MONTH;
      case 272: return DAY_TIME;
      case 266: return NULL;
      default: return COMPLEX;
    }
  }

  /** The same type in every detail: kind, limits, names and, for records, every element. */
  public static boolean exactlyEquals(DataType a, DataType b)
  {
    return equals(a, b, true);
  }

  /** The same type, element names and type names aside. */
  public static boolean equals(DataType a, DataType b)
  {
    return equals(a, b, false);
  }

  /**
   * The identity test comes first, which also makes two nulls equal, while a single null is
   * unequal. Base type and subtype must match before any kind-specific test runs.
   */
  public static boolean equals(DataType a, DataType b, boolean exactly)
  {
    if (a == b)
      return true;
    if (a == null || b == null || a.getBaseType() != b.getBaseType() || a.getSubType() != b.getSubType())
      return false;
    // Type names count only in exact mode.
    if (exactly && !Objects.equals(a.getName(), b.getName()))
      return false;
    // An XML type equals only another XML type. Its schema data type, if it has one, is compared
    // recursively in the same mode.
    if (a instanceof XmlDataType || b instanceof XmlDataType)
    {
      if (!(a instanceof XmlDataType && b instanceof XmlDataType))
        return false;
      XmlDataType x = (XmlDataType) a, y = (XmlDataType) b;
      // The component name counts only in exact mode. The definition set, reference type and
      // schema text must match in both modes.
      return x.getComponentType() == y.getComponentType()
        && (!exactly || Objects.equals(x.getComponentNameForComparison(), y.getComponentNameForComparison()))
        && Objects.equals(x.getReferenceDefinitionSet(), y.getReferenceDefinitionSet())
        && Objects.equals(x.getReferenceType(), y.getReferenceType())
        && Objects.equals(x.getSchemaString(), y.getSchemaString())
        && (x.getSchemaDataType() == null ? y.getSchemaDataType() == null
            : equals(x.getSchemaDataType(), y.getSchemaDataType(), exactly));
    }
    if (a instanceof PrimitiveDataType && b instanceof PrimitiveDataType)
    {
      PrimitiveDataType x = (PrimitiveDataType) a, y = (PrimitiveDataType) b;
      // Primitives compare by JDBC type code and by every limit, so types with max lengths 10 and
      // 20 differ even outside exact mode.
      return JdbcDataTypes.getJdbcType(x) == JdbcDataTypes.getJdbcType(y) && x.getMaxLength() == y.getMaxLength()
        && x.getMaxDigits() == y.getMaxDigits() && x.getMaxFractionalDigits() == y.getMaxFractionalDigits()
        && x.getIntervalMode() == y.getIntervalMode();
    }
    if (a instanceof ArrayDataType && b instanceof ArrayDataType)
    {
      ArrayDataType x = (ArrayDataType) a, y = (ArrayDataType) b;
      // Arrays need equal length limits and equal item types.
      return x.getMinLength() == y.getMinLength() && x.getMaxLength() == y.getMaxLength()
        && equals(x.getItemType(), y.getItemType(), exactly);
    }
    if (a instanceof RecordDataType && b instanceof RecordDataType)
    {
      RecordDataType x = (RecordDataType) a, y = (RecordDataType) b;
      // Records match element by element, in order: same count, same direction and equal types,
      // with names checked only in exact mode.
      if (x.getNumElements() != y.getNumElements())
        return false;
      for (int i = 0; i < x.getNumElements(); i++)
      {
        if (x.getElementDirection(i) != y.getElementDirection(i))
          return false;
        if (exactly && !Objects.equals(x.getElementName(i), y.getElementName(i)))
          return false;
        if (!equals(x.getElementType(i), y.getElementType(i), exactly))
          return false;
      }
      return true;
    }
    // Any other pairing of classes is unequal.
    return false;
  }

  /** Values of source can be assigned to target, converting where a conversion exists. */
  public static boolean isAssignableFrom(DataType target, DataType source)
  {
    // A NULL source fits any target, and two equal simple categories fit each other. STRING
    // accepts any simple source, while the other simple categories accept only STRING, so a
    // BOOLEAN target refuses a NUMBER. A BINARY target accepts only BINARY or NULL, and complex
    // types go on to complexAssignable.
    int t = category(target), s = category(source);
    if (s == NULL || t == s && t != COMPLEX)
      return true;
    switch (t)
    {
      case STRING: return s != COMPLEX;
      case NUMBER: case DATETIME: case BOOLEAN: case XML: case YEAR_MONTH: case DAY_TIME: return s == STRING;
      case COMPLEX: return complexAssignable(target, source, false);
      default: return false;
    }
  }

  /** Values of source fit target without conversion from another kind. */
  public static boolean isStrictlyAssignableFrom(DataType target, DataType source)
  {
    // No conversion across categories is allowed here: a STRING into a NUMBER is refused, although
    // isAssignableFrom allows it.
    int t = category(target), s = category(source);
    if (s == NULL)
      return true;
    if (t == COMPLEX)
      return complexAssignable(target, source, true);
    return t == s;
  }

  private static boolean complexAssignable(DataType target, DataType source, boolean strict)
  {
    // Base types must match, so a table never fits a tree, even when both have the same elements.
    if (target.getBaseType() != source.getBaseType())
      return false;
    if (target instanceof ArrayDataType && source instanceof ArrayDataType)
    {
      DataType ti = ((ArrayDataType) target).getItemType(), si = ((ArrayDataType) source).getItemType();
      // An array with no item type on either side fits, so a blank array from createDataType(name,
      // 4100, subType) matches any array.
      return ti == null || si == null || (strict ? isStrictlyAssignableFrom(ti, si) : isAssignableFrom(ti, si));
    }
    if (target instanceof RecordDataType && source instanceof RecordDataType)
    {
      RecordDataType t = (RecordDataType) target, s = (RecordDataType) source;
      // A record with no elements on either side fits any record of the same base type. Otherwise
      // the counts must match, and elements are checked by position only, ignoring names and
      // directions.
      if (t.getNumElements() == 0 || s.getNumElements() == 0)
        return true;
      if (t.getNumElements() != s.getNumElements())
        return false;
      for (int i = 0; i < t.getNumElements(); i++)
        if (strict ? !isStrictlyAssignableFrom(t.getElementType(i), s.getElementType(i))
            : !isAssignableFrom(t.getElementType(i), s.getElementType(i)))
          return false;
      return true;
    }
    // Any remaining pair with the same base type fits only when the subtypes are equal.
    return target.getSubType() == source.getSubType();
  }

  public static boolean canAssignInto(DataType target, DataType source)
  {
    return isAssignableFrom(target, source);
  }

  public static boolean canInsertInto(DataType target, DataType source)
  {
    return isAssignableFrom(target, source);
  }

  /**
   * The order differs from isAssignableFrom: here the source comes first.
   */
  public static boolean canImplicitlyCastTo(DataType source, DataType target)
  {
    return isAssignableFrom(target, source);
  }

  /** CAST(source AS target): the implicit conversions, and numbers with booleans, text and binaries. */
  public static boolean canCastTo(DataType source, DataType target)
  {
    // On top of the implicit conversions, an explicit cast allows NUMBER to and from BOOLEAN,
    // STRING to BINARY, and DATETIME to DATETIME.
    if (isAssignableFrom(target, source))
      return true;
    int t = category(target), s = category(source);
    return (t == NUMBER && s == BOOLEAN) || (t == BOOLEAN && s == NUMBER) || (t == BINARY && s == STRING)
      || (t == DATETIME && s == DATETIME);
  }

  public static boolean isComparableToWithEquals(DataType a, DataType b)
  {
    // NULL compares with anything. A complex type compares only with an equal complex type. STRING
    // compares with every simple category except BINARY and XML.
    int x = category(a), y = category(b);
    if (x == NULL || y == NULL)
      return true;
    if (x == COMPLEX || y == COMPLEX)
      return x == y && equals(a, b);
    return x == y || (x == STRING && y != BINARY && y != XML) || (y == STRING && x != BINARY && x != XML);
  }

  public static boolean isComparableToWithOrdering(DataType a, DataType b)
  {
    // For example, DATE against STRING passes, but CLOB against STRING fails, because code 260 is
    // not orderable.
    return isOrderable(a) && isOrderable(b) && isComparableToWithEquals(a, b);
  }

  /** Simple types other than large objects and XML can be ordered. */
  public static boolean isOrderable(DataType t)
  {
    // Codes 258, 260, 269 and 270 (BLOB, CLOB, XML and OTHER in DataTypeFactory's defaultType) are
    // excluded, along with every COMPLEX type.
    switch (t.getBaseType())
    {
      case 258: case 260: case 269: case 270: return false;
      default: return category(t) != COMPLEX;
    }
  }

  public static boolean canDistinct(DataType t)
  {
    return isOrderable(t);
  }

  public static boolean canGroupBy(DataType t)
  {
    return isOrderable(t);
  }

  /** Tables and procedures cannot be a selected value. */
  public static boolean isSelectable(DataType t)
  {
    return t.getBaseType() != 4097 && t.getBaseType() != 4099;
  }

  /** A variable may have any type but NULL and procedure. */
  public static boolean isDeclarable(DataType t)
  {
    return t.getBaseType() != 266 && t.getBaseType() != 4099;
  }

  /** The type a value is cast to for comparing it with values of other types. */
  public static DataType getImplicitCastCompareType(DataType t)
  {
    // Codes 263 and 265 widen to DECIMAL, 264 to DOUBLE, and both string codes to VARCHAR; any
    // other type is returned unchanged.
    switch (t.getBaseType())
    {
      case 263: case 265: return JdbcDataTypes.DECIMAL;
      case 264: return JdbcDataTypes.DOUBLE;
      case 260: case 267: return JdbcDataTypes.VARCHAR;
      default: return t;
    }
  }

  /** A type that holds the values of both (for UNION and CASE); null when there is none. */
  public static DataType getCompatibleType(DataType a, DataType b)
  {
    // A NULL side yields the other type as it is. Two numbers widen by priority: 264 with 265
    // gives DOUBLE, 263 with 265 gives DECIMAL, and two 265s give a new BIGINT rather than a.
    // STRING with any simple type gives VARCHAR. A 262 side with any DATETIME, or two different
    // DATETIME codes, gives TIMESTAMP, so DATE with TIME gives TIMESTAMP. Otherwise both sides
    // must share a category, and complex sides must also be equal, for a to be returned.
    int x = category(a), y = category(b);
    if (y == NULL)
      return a;
    if (x == NULL)
      return b;
    if (x == NUMBER && y == NUMBER)
    {
      if (a.getBaseType() == 264 || b.getBaseType() == 264)
        return JdbcDataTypes.DOUBLE;
      if (a.getBaseType() == 263 || b.getBaseType() == 263)
        return JdbcDataTypes.DECIMAL;
      return JdbcDataTypes.BIGINT;
    }
    if (x == STRING || y == STRING)
      return x == COMPLEX || y == COMPLEX ? null : JdbcDataTypes.VARCHAR;
    if (a.getBaseType() == 262 && y == DATETIME || b.getBaseType() == 262 && x == DATETIME
        || x == DATETIME && y == DATETIME && a.getBaseType() != b.getBaseType())
      return JdbcDataTypes.TIMESTAMP;
    if (x == y && (x != COMPLEX || equals(a, b)))
      return a;
    return null;
  }
}
