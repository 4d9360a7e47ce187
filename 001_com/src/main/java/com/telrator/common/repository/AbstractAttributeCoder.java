package com.telrator.common.repository;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The attribute type codes shared by the repository and the admin API, and the type of a value.
 * Scalars: 1 boolean, 2 byte, 3 date, 4 double, 5 float, 6 int, 7 long, 8 short, 9 string
 * (35, 36, 37 are strings too, 37 a password). Arrays of those: 21 to 29. Objects: 30 other
 * serializable, 31 list, 32 map, 33 set. 0 is no value, -1 a value of no supported type.
 */
public abstract class AbstractAttributeCoder {

  public static byte determineAttributeType(Object value) {
    if (value == null) return 0;
    if (value instanceof Boolean) return 1;
    if (value instanceof Byte) return 2;
    if (value instanceof Date) return 3;
    if (value instanceof Double) return 4;
    if (value instanceof Float) return 5;
    if (value instanceof Integer) return 6;
    if (value instanceof Long) return 7;
    if (value instanceof Short) return 8;
    if (value instanceof String) return 9;
    if (value instanceof boolean[]) return 21;
    if (value instanceof byte[]) return 22;
    if (value instanceof Date[]) return 23;
    if (value instanceof double[]) return 24;
    if (value instanceof float[]) return 25;
    if (value instanceof int[]) return 26;
    if (value instanceof long[]) return 27;
    if (value instanceof short[]) return 28;
    if (value instanceof String[]) return 29;
    if (value instanceof List) return 31;
    if (value instanceof Map) return 32;
    if (value instanceof Set) return 33;
    if (value instanceof java.io.Serializable) return 30;
    return -1;
  }

  /** Equal values; arrays are compared by their elements. */
  public static boolean valuesEqual(Object a, Object b) {
    if (a == b) return true;
    if (a == null || b == null) return false;
    return Arrays.deepEquals(new Object[] {a}, new Object[] {b});
  }
}
