package com.telrator.common.config.primitives;

/**
 * Helpers for setting and attribute values.
 */
public class ConfigurationPrimitives {

  public static String nullifyIfEmpty(String s) {
    return (s == null || s.trim().length() == 0) ? null : s;
  }

  /** Null for an empty (or blank) string; any other value as it is. */
  public static Object nullifyIfEmptyString(Object value) {
    return (value instanceof String) ? nullifyIfEmpty((String) value) : value;
  }

  /**
   * Whether the flag value is set: Boolean TRUE or the text "true". Any other non-null value is
   * not a flag and is rejected, naming the attribute.
   */
  public static boolean isSet(Object value, String name) {
    if (value == null) {
      return false;
    }
    if (value instanceof Boolean) {
      return ((Boolean) value).booleanValue();
    }
    if (value instanceof String) {
      return Boolean.parseBoolean(((String) value).trim());
    }
    throw new IllegalArgumentException("Attribute " + name + " is not a boolean: " + value);
  }
}
