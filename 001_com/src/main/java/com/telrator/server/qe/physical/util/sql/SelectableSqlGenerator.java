package com.telrator.server.qe.physical.util.sql;

import com.telrator.data.Value;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Writes values as native SQL text for a data source.
 */
public class SelectableSqlGenerator {

  /**
   * The timestamp written with the source's SimpleDateFormat pattern (capability
   * "expr.datetime"). A run of more than three 'S' stands for that many digits of the fraction
   * of a second, which SimpleDateFormat alone cannot write: "ss.SSSSSS" gives "05.123456".
   */
  public static String formatTimestamp(String pattern, Value value) {
    Timestamp ts = value.getTimestamp();
    StringBuilder p = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if (c == '\'') {
        quoted = !quoted;
        p.append(c);
      } else if (c == 'S' && !quoted) {
        int n = 1;
        while (i + n < pattern.length() && pattern.charAt(i + n) == 'S')
          n++;
        if (n > 3) {
          String nanos = String.format("%09d", ts.getNanos());
          p.append('\'').append(n <= 9 ? nanos.substring(0, n) : nanos).append('\'');
        } else {
          p.append(pattern, i, i + n);
        }
        i += n - 1;
      } else {
        p.append(c);
      }
    }
    return new SimpleDateFormat(p.toString()).format(ts);
  }
}
