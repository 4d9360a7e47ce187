package com.telrator.common.primitives;

/**
 * Comparisons that allow nulls, and a case-insensitive string key.
 */
public class ComparisonPrimitives {

  public static boolean nullEquals(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  public static boolean nullEqualsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  /** Compares the text forms ignoring case; null comes first. */
  public static int compareToIgnoreCase(Object a, Object b) {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    return a.toString().compareToIgnoreCase(b.toString());
  }

  /**
   * A string that equals, hashes and compares without regard to case; it shows as given.
   */
  public static class CaseInsensitiveString implements Comparable<CaseInsensitiveString> {

    private final String value;
    private final String key;

    public CaseInsensitiveString(String value) {
      this.value = value;
      this.key = value == null ? null : foldCase(value);
    }

    /** Folds each char the same way as String.compareToIgnoreCase, independent of locale. */
    private static String foldCase(String s) {
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        chars[i] = Character.toLowerCase(Character.toUpperCase(chars[i]));
      }
      return new String(chars);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof CaseInsensitiveString && nullEquals(key, ((CaseInsensitiveString) o).key);
    }

    @Override
    public int hashCode() {
      return key == null ? 0 : key.hashCode();
    }

    public int compareTo(CaseInsensitiveString o) {
      return compareToIgnoreCase(value, o.value);
    }

    @Override
    public String toString() {
      return value;
    }
  }
}
