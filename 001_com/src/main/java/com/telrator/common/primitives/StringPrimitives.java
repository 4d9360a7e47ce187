package com.telrator.common.primitives;

/**
 * Helpers for strings.
 */
public class StringPrimitives {

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }

  /** The string trimmed; null when nothing is left. */
  public static String trimAndNullify(String s) {
    if (s == null) {
      return null;
    }
    String t = s.trim();
    return t.length() == 0 ? null : t;
  }

  /** The string with its first letter in upper case. */
  public static String capitalize(String s) {
    if (isNullOrEmpty(s)) {
      return s;
    }
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }
}
