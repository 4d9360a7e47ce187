/*
 * Static string helpers with no shared state. SQL literals are made by quoteString and undone by
 * stripQuotes, comma lists are split with single-quoted literals kept whole, CSV lines are written
 * and read with double-quote escaping, both replace variants go through one regex-based method,
 * and text is gzipped as UTF-8 with IO failures wrapped in CompositeRuntimeException.
 */
package com.telrator.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * String helpers: SQL quoting, comma separated and CSV lists, replacing, compressing.
 */
public class StringUtil {

  public static boolean isBlank(String s) {
    return s == null || s.trim().length() == 0;
  }

  /**
   * Removes trailing white space (and control characters).
   */
  public static String rtrim(String s) {
    if (s == null) {
      return null;
    }
    int end = s.length();
    // Cuts every trailing char at or below the space code, which covers tabs, line breaks and
    // other control characters; e.g. ab followed by a space, a tab and a newline gives ab.
    while (end > 0 && s.charAt(end - 1) <= ' ') {
      end--;
    }
    return s.substring(0, end);
  }

  /**
   * Quotes a string as an SQL literal, doubling its single quotes; null gives NULL.
   */
  public static String quoteString(String s) {
    if (s == null) {
      return "NULL";
    }
    // Capacity covers the two enclosing quotes; each embedded quote is written twice, e.g. O'Neil
    // becomes 'O''Neil'.
    StringBuilder sb = new StringBuilder(s.length() + 2).append('\'');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\'') {
        sb.append('\'');
      }
      sb.append(c);
    }
    return sb.append('\'').toString();
  }

  public static boolean isQuoted(String s) {
    // At least two chars are needed so a lone quote is not taken as both ends.
    return s != null && s.length() >= 2 && s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'';
  }

  /**
   * Removes the single quotes around a quoted literal and undoubles the quotes inside it.
   */
  public static String stripQuotes(String s) {
    if (!isQuoted(s)) {
      return s;
    }
    // Only the outer pair is removed and each doubled quote inside becomes one, so stripping a
    // quoteString result gives the non-null input back.
    return s.substring(1, s.length() - 1).replace("''", "'");
  }

  /**
   * Splits a comma separated list; commas inside single-quoted literals don't split, and the
   * items are trimmed (the quotes stay).
   */
  public static String[] parseCommaSeparated(String s) {
    List<String> result = new ArrayList<String>();
    // Null and empty input give an empty array, while a comma-only text gives empty items, e.g. a
    // single comma gives two empty strings.
    if (s == null || s.length() == 0) {
      return new String[0];
    }
    StringBuilder cur = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Each single quote toggles the state, so a doubled quote inside a literal toggles twice and
      // stays quoted; e.g. 'a,b', c gives 'a,b' and c.
      if (c == '\'') {
        quoted = !quoted;
        cur.append(c);
      } else if (c == ',' && !quoted) {
        result.add(cur.toString().trim());
        cur.setLength(0);
      } else {
        cur.append(c);
      }
    }
    result.add(cur.toString().trim());
    return result.toArray(new String[result.size()]);
  }

  /**
   * Joins the fields as one CSV line; fields with commas, quotes or line breaks are quoted.
   */
  public static String formatCsv(String[] fields) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < fields.length; i++) {
      if (i > 0) {
        sb.append(',');
      }
      String f = fields[i] == null ? "" : fields[i];
      // Any of these four characters forces quoting, and embedded double quotes are doubled, e.g.
      // a"b is written as "a""b".
      if (f.indexOf(',') >= 0 || f.indexOf('"') >= 0 || f.indexOf('\n') >= 0 || f.indexOf('\r') >= 0) {
        sb.append('"').append(f.replace("\"", "\"\"")).append('"');
      } else {
        sb.append(f);
      }
    }
    return sb.toString();
  }

  /**
   * Splits one CSV line as written by formatCsv.
   */
  public static String[] parseCsv(String s) {
    List<String> result = new ArrayList<String>();
    StringBuilder cur = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Inside quotes a doubled double quote yields one and a single one ends the quoted part; the
      // quote characters themselves are never kept.
      if (quoted) {
        if (c == '"') {
          if (i + 1 < s.length() && s.charAt(i + 1) == '"') {
            cur.append('"');
            i++;
          } else {
            quoted = false;
          }
        } else {
          cur.append(c);
        }
      } else if (c == '"') {
        quoted = true;
      } else if (c == ',') {
        result.add(cur.toString());
        cur.setLength(0);
      } else {
        cur.append(c);
      }
    }
    // The last field is always added, so an empty line gives one empty field and a trailing comma
    // gives a final empty field.
    result.add(cur.toString());
    return result.toArray(new String[result.size()]);
  }

  public static String replaceAll(String s, String from, String to, boolean caseSensitive, boolean literal) {
    return replace(s, from, to, caseSensitive, literal, true);
  }

  public static String replaceFirst(String s, String from, String to, boolean caseSensitive, boolean literal) {
    return replace(s, from, to, caseSensitive, literal, false);
  }

  /**
   * Replaces the text (literal) or the regular expression from by to.
   */
  private static String replace(String s, String from, String to, boolean caseSensitive, boolean literal, boolean all) {
    // A null or empty pattern leaves s unchanged rather than matching at every position.
    if (s == null || from == null || from.length() == 0) {
      return s;
    }
    int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    Pattern p = Pattern.compile(literal ? Pattern.quote(from) : from, flags);
    Matcher m = p.matcher(s);
    // In literal mode dollar signs and backslashes in the replacement are plain text; otherwise $1
    // and the like refer to groups of from.
    String rep = literal ? Matcher.quoteReplacement(to) : to;
    return all ? m.replaceAll(rep) : m.replaceFirst(rep);
  }

  /**
   * Turns the escapes \n, \r, \t, \f, \b, \\ and \\uXXXX into the characters they stand for.
   */
  public static String unescape(String s) {
    if (s == null || s.indexOf('\\') < 0) {
      return s;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // A backslash as the last character is kept as it is.
      if (c != '\\' || i + 1 >= s.length()) {
        sb.append(c);
        continue;
      }
      char n = s.charAt(++i);
      switch (n) {
        case 'n': sb.append('\n'); break;
        case 'r': sb.append('\r'); break;
        case 't': sb.append('\t'); break;
        case 'f': sb.append('\f'); break;
        case 'b': sb.append('\b'); break;
        case 'u':
          // Four chars must follow the u; with the backslash at index 0, the u is at 1, indexes 2
          // to 5 are parsed as hex and skipped, while a short or non-hex escape keeps backslash
          // and u and copies the rest as plain text.
          if (i + 4 < s.length()) {
            try {
              sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
              i += 4;
            } catch (NumberFormatException e) {
              sb.append('\\').append(n);
            }
          } else {
            sb.append('\\').append(n);
          }
          break;
        // Any other escaped char is kept without its backslash, so a doubled backslash gives one
        // and backslash-q gives q.
        default: sb.append(n);
      }
    }
    return sb.toString();
  }

  public static String escapeStr4XML(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public static String fromThrowable(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw, true));
    return sw.toString();
  }

  public static byte[] compressString(String s) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      GZIPOutputStream gz = new GZIPOutputStream(bos);
      gz.write(s.getBytes(StandardCharsets.UTF_8));
      // Closing the gzip stream writes its trailer first; taking the bytes before it would give
      // incomplete data.
      gz.close();
      return bos.toByteArray();
    } catch (IOException e) {
      throw new CompositeRuntimeException(e);
    }
  }

  public static String decompressString(byte[] data) {
    try {
      GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data));
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = gz.read(buf)) > 0) {
        bos.write(buf, 0, n);
      }
      gz.close();
      // Decoded as UTF-8 to match the encoding compressString uses.
      return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new CompositeRuntimeException(e);
    }
  }
}
