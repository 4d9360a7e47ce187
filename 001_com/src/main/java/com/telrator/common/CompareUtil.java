package com.telrator.common;

/**
 * Comparisons that allow nulls.
 */
public class CompareUtil {

  public static boolean safeEquals(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }
}
