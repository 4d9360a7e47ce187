package com.telrator.common.format;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

/**
 * Text layout helpers: the line separator, indents and delimited lists.
 */
public class FormatPrimitives {

  public static final String LS = System.getProperty("line.separator");

  /** TABS[n] is an indent of n tabs. */
  public static final String[] TABS = { "", "\t", "\t\t", "\t\t\t", "\t\t\t\t", "\t\t\t\t\t" };

  /**
   * The values in iteration order, with the delimiter between them.
   */
  public static String printDelimited(Collection<?> values, String delimiter) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (Object v : values) {
      if (!first) {
        sb.append(delimiter);
      }
      first = false;
      sb.append(v);
    }
    return sb.toString();
  }

  public static String formatCurrentTime(String pattern) {
    return new SimpleDateFormat(pattern).format(new Date());
  }
}
