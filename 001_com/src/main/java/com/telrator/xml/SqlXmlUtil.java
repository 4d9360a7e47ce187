package com.telrator.xml;

/**
 * Maps SQL identifiers to XML names and back in the manner of SQL/XML: a character that may not
 * stand in an XML name becomes _xHHHH_ (its code in hex), and so does an underscore that begins
 * such a sequence.
 */
public class SqlXmlUtil {

  public static String sqlNameToXmlName(String name) {
    return sqlNameToXmlName(name, true, new char[0]);
  }

  public static String sqlNameToXmlName(String name, char[] nonEscapes) {
    return sqlNameToXmlName(name, true, nonEscapes);
  }

  /**
   * @param full true to escape colons and a leading "xml" as well, so the result is an NCName
   * @param nonEscapes characters that stay as they are
   */
  public static String sqlNameToXmlName(String name, boolean full, char[] nonEscapes) {
    if (name == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); ) {
      int c = name.codePointAt(i);
      int n = Character.charCount(c);
      boolean keep = false;
      for (char k : nonEscapes) {
        keep |= k == c;
      }
      boolean escape;
      if (keep) {
        escape = false;
      } else if (c == '_' && name.startsWith("_x", i)) {
        escape = true;
      } else if (c == ':') {
        escape = full;
      } else if (i == 0 && full && name.length() >= 3 && name.substring(0, 3).equalsIgnoreCase("xml")) {
        escape = true;
      } else {
        escape = i == 0 ? !isNameStartChar(c) : !isNameChar(c);
      }
      if (escape) {
        String hex = Integer.toHexString(c).toUpperCase();
        sb.append("_x");
        for (int p = hex.length(); p < (c > 0xFFFF ? 6 : 4); p++) {
          sb.append('0');
        }
        sb.append(hex).append('_');
      } else {
        sb.appendCodePoint(c);
      }
      i += n;
    }
    return sb.toString();
  }

  /** Replaces each _xHHHH_ (or _xHHHHHH_) by its character. */
  public static String xmlNameToSqlName(String name) {
    if (name == null || name.indexOf("_x") < 0) {
      return name;
    }
    StringBuilder sb = new StringBuilder(name.length());
    int i = 0;
    while (i < name.length()) {
      if (name.startsWith("_x", i)) {
        int end = name.indexOf('_', i + 2);
        if (end == i + 6 || end == i + 8) {
          try {
            sb.appendCodePoint(Integer.parseInt(name.substring(i + 2, end), 16));
            i = end + 1;
            continue;
          } catch (IllegalArgumentException e) {
            // not an escape; kept as it is
          }
        }
      }
      sb.append(name.charAt(i++));
    }
    return sb.toString();
  }

  public static boolean isNCName(String s) {
    if (s == null || s.length() == 0) {
      return false;
    }
    for (int i = 0; i < s.length(); ) {
      int c = s.codePointAt(i);
      if (c == ':' || (i == 0 ? !isNameStartChar(c) : !isNameChar(c))) {
        return false;
      }
      i += Character.charCount(c);
    }
    return true;
  }

  private static boolean isNameStartChar(int c) {
    return c == ':' || c == '_' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
        || (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
        || (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
        || (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
        || (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
  }

  private static boolean isNameChar(int c) {
    return isNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
        || (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
  }
}
