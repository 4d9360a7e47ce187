package com.telrator.server.qe.physical.util;

import com.telrator.data.Value;
import com.telrator.server.qe.util.ValueArraySortArgument;

import java.util.Comparator;
import java.util.List;

/**
 * Orders rows (value arrays) by their sort keys in turn. Nulls sort before any value; text
 * compares as the query's settings say (case, trailing spaces).
 */
public class ValueArrayComparator implements Comparator<Value[]> {
  private final List<ValueArraySortArgument> args;
  private final boolean caseSensitive;
  private final boolean ignoreTrailingSpaces;

  public ValueArrayComparator(List<ValueArraySortArgument> args, boolean caseSensitive, boolean ignoreTrailingSpaces) {
    this.args = args;
    this.caseSensitive = caseSensitive;
    this.ignoreTrailingSpaces = ignoreTrailingSpaces;
  }

  public int compare(Value[] a, Value[] b) {
    for (ValueArraySortArgument arg : args) {
      Value x = a[arg.getPosition()];
      Value y = b[arg.getPosition()];
      int c;
      if (x.isNull() || y.isNull())
        c = x.isNull() ? (y.isNull() ? 0 : -1) : 1;
      else
        c = compareValues(x, y, caseSensitive, ignoreTrailingSpaces);
      if (c != 0)
        return arg.getDirection() == 1 ? -c : c;
    }
    return 0;
  }

  /**
   * Compares two non-null values: numbers by value, dates and times by time, booleans false
   * first, text by characters (folded to one case unless caseSensitive, with trailing spaces cut
   * when ignoreTrailingSpaces), anything else by its text.
   */
  public static int compareValues(Value x, Value y, boolean caseSensitive, boolean ignoreTrailingSpaces) {
    int bx = x.getBaseType();
    int by = y.getBaseType();
    if (isNumeric(bx) && isNumeric(by))
      return x.getBigDecimal().compareTo(y.getBigDecimal());
    if (isTemporal(bx) && isTemporal(by))
      return x.getTimestamp().compareTo(y.getTimestamp());
    if (bx == 259 && by == 259)
      return Boolean.compare(x.getBoolean(), y.getBoolean());
    String sx = x.toString();
    String sy = y.toString();
    if (ignoreTrailingSpaces) {
      sx = stripTrailing(sx);
      sy = stripTrailing(sy);
    }
    return caseSensitive ? sx.compareTo(sy) : sx.compareToIgnoreCase(sy);
  }

  private static boolean isNumeric(int baseType) {
    return baseType == 263 || baseType == 264 || baseType == 265;
  }

  private static boolean isTemporal(int baseType) {
    return baseType == 261 || baseType == 262 || baseType == 268;
  }

  private static String stripTrailing(String s) {
    int end = s.length();
    while (end > 0 && s.charAt(end - 1) == ' ')
      end--;
    return s.substring(0, end);
  }
}
