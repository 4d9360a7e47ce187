package com.telrator.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number and duration texts for reports such as query plans.
 */
public class FormatUtil {

  /** The number rounded half up to the given count of decimals. */
  public static String format(double value, int decimals) {
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      return String.valueOf(value);
    }
    return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
  }

  /** A duration in milliseconds as text, e.g. "250 msec" or "1.5 sec". */
  public static String formatDuration(long millis) {
    return formatDuration((double) millis);
  }

  public static String formatDuration(double millis) {
    if (millis < 1000) {
      return format(millis, millis == Math.rint(millis) ? 0 : 1) + " msec";
    }
    if (millis < 60000) {
      return format(millis / 1000, 1) + " sec";
    }
    long seconds = Math.round(millis / 1000);
    long hours = seconds / 3600;
    long minutes = (seconds % 3600) / 60;
    long secs = seconds % 60;
    return (hours > 0 ? hours + " hr " : "") + minutes + " min " + secs + " sec";
  }
}
