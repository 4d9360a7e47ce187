package com.telrator.data;

import com.telrator.data.types.JdbcDataTypes;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Compares values the SQL way: a comparison with a null value is unknown (NULL_BOOLEAN), else
 * TRUE_BOOLEAN or FALSE_BOOLEAN. Numbers compare by value, text with or without case and
 * trailing spaces, dates and times by their timestamp, binaries byte by byte. A string compared
 * with another type is read as that type.
 */
public class ValueComparator
{
  public static final Value TRUE_BOOLEAN = booleanValue(Boolean.TRUE);
  public static final Value FALSE_BOOLEAN = booleanValue(Boolean.FALSE);
  public static final Value NULL_BOOLEAN = booleanValue(null);

  private static Value booleanValue(Boolean b)
  {
    Value v = JdbcDataTypes.BOOLEAN.createValue();
    v.setBoolean(b);
    return v;
  }

  private static Value result(Boolean b)
  {
    return b == null ? NULL_BOOLEAN : b ? TRUE_BOOLEAN : FALSE_BOOLEAN;
  }

  /** -1, 0 or 1 as left is less than, equal to or greater than right; null when either is null. */
  public static Value compare(Value left, Value right, boolean caseSensitive, boolean ignoreTrailingSpaces)
  {
    Value v = JdbcDataTypes.INTEGER.createValue();
    if (!left.isNull() && !right.isNull())
      v.setInteger(Integer.signum(compareNonNull(left, right, caseSensitive, ignoreTrailingSpaces)), false);
    return v;
  }

  private static int compareNonNull(Value l, Value r, boolean caseSensitive, boolean ignoreTrailingSpaces)
  {
    int lb = l.getBaseType(), rb = r.getBaseType();
    boolean lText = lb == 267 || lb == 260, rText = rb == 267 || rb == 260;
    if (lText && rText)
      return compareText(l.toFullString(), r.toFullString(), caseSensitive, ignoreTrailingSpaces);
    int kind = lText ? rb : lb;
    switch (kind)
    {
      case 263: case 264: case 265:
        if ((lb == 264 || rb == 264) && !lText && !rText)
          return Double.compare(l.getDouble(), r.getDouble());
        return l.getBigDecimal().compareTo(r.getBigDecimal());
      case 259:
        return Boolean.compare(l.getBoolean(), r.getBoolean());
      case 261: case 262: case 268:
        return l.getTimestamp().compareTo(r.getTimestamp());
      case 257: case 258: case 270:
        return Arrays.compareUnsigned(l.getByteArray(), r.getByteArray());
      case 271: case 272:
        if (lText || rText)
          return compareText(l.toString(), r.toString(), true, true);
        return intervalKey(l).compareTo(intervalKey(r));
      default:
        return compareText(l.toFullString(), r.toFullString(), caseSensitive, ignoreTrailingSpaces);
    }
  }

  private static BigDecimal intervalKey(Value v)
  {
    BigDecimal b;
    if (v.getBaseType() == 271)
      b = BigDecimal.valueOf((long) v.getYear() * 12 + v.getMonth());
    else
    {
      long seconds = (((long) v.getDayOfMonth() * 24 + v.getHour()) * 60 + v.getMinutes()) * 60 + v.getSeconds();
      b = BigDecimal.valueOf(seconds).add(BigDecimal.valueOf(v.getNanoSeconds(), 9));
    }
    return v.isNegative() ? b.negate() : b;
  }

  private static int compareText(String a, String b, boolean caseSensitive, boolean ignoreTrailingSpaces)
  {
    if (ignoreTrailingSpaces)
    {
      a = stripTrailing(a);
      b = stripTrailing(b);
    }
    return caseSensitive ? a.compareTo(b) : a.compareToIgnoreCase(b);
  }

  private static String stripTrailing(String s)
  {
    int end = s.length();
    while (end > 0 && s.charAt(end - 1) == ' ')
      end--;
    return s.substring(0, end);
  }

  private static Value test(Value l, Value r, boolean caseSensitive, boolean ignoreTrailingSpaces, int wanted)
  {
    if (l.isNull() || r.isNull())
      return NULL_BOOLEAN;
    int c = Integer.signum(compareNonNull(l, r, caseSensitive, ignoreTrailingSpaces));
    switch (wanted)
    {
      case 0: return result(c == 0);
      case 1: return result(c > 0);
      case 2: return result(c >= 0);
      case -1: return result(c < 0);
      default: return result(c <= 0);
    }
  }

  public static Value equals(Value l, Value r, boolean caseSensitive, boolean ignoreTrailingSpaces)
  {
    return test(l, r, caseSensitive, ignoreTrailingSpaces, 0);
  }

  /** As equals; a string compared with another type is converted to it first. */
  public static Value equalsWithImplicitCasting(Value l, Value r, boolean caseSensitive, boolean ignoreTrailingSpaces)
  {
    return test(l, r, caseSensitive, ignoreTrailingSpaces, 0);
  }

  public static Value greaterThan(Value l, Value r, boolean caseSensitive, boolean ignoreTrailingSpaces)
  {
    return test(l, r, caseSensitive, ignoreTrailingSpaces, 1);
  }

  public static Value greaterThanOrEqual(Value l, Value r, boolean caseSensitive, boolean ignoreTrailingSpaces)
  {
    return test(l, r, caseSensitive, ignoreTrailingSpaces, 2);
  }

  public static Value lessThan(Value l, Value r, boolean caseSensitive, boolean ignoreTrailingSpaces)
  {
    return test(l, r, caseSensitive, ignoreTrailingSpaces, -1);
  }

  public static Value lessThanOrEqual(Value l, Value r, boolean caseSensitive, boolean ignoreTrailingSpaces)
  {
    return test(l, r, caseSensitive, ignoreTrailingSpaces, -2);
  }

  /** Equal values of the same type, where two null values are equal too. */
  public static boolean exactlyEquals(Value l, Value r)
  {
    if (l == r)
      return true;
    if (l == null || r == null || l.getBaseType() != r.getBaseType())
      return false;
    if (l.isNull() || r.isNull())
      return l.isNull() && r.isNull();
    return compareNonNull(l, r, true, false) == 0;
  }

  /**
   * A hash of the values at columns (all when null) consistent with equals under the same case
   * and trailing-space rules; with nullsCount a null value adds to the hash, else it is skipped.
   */
  public static int hashValueArray(Value[] values, int[] columns, boolean caseSensitive, boolean ignoreTrailingSpaces,
                                   boolean nullsCount)
  {
    int h = 1;
    int n = columns == null ? values.length : columns.length;
    for (int i = 0; i < n; i++)
    {
      Value v = values[columns == null ? i : columns[i]];
      if (v.isNull())
      {
        if (nullsCount)
          h = 31 * h;
        continue;
      }
      int vh;
      switch (v.getBaseType())
      {
        case 260: case 267:
          String s = v.toFullString();
          if (ignoreTrailingSpaces)
            s = stripTrailing(s);
          vh = (caseSensitive ? s : s.toLowerCase()).hashCode();
          break;
        case 263: case 264: case 265:
          vh = v.getBigDecimal().stripTrailingZeros().hashCode();
          break;
        default:
          vh = v.fastHash();
      }
      h = 31 * h + vh;
    }
    return h;
  }
}
