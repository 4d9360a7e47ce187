/*
 * Escapes and unescapes XML text. escape() replaces markup characters by entities, and in
 * attribute mode also quotes, tabs and newlines. unescape() turns the five predefined entities and
 * decimal or hex character references back into characters.
 */
package com.telrator.xml;

/**
 * Escapes text for XML content or attributes, and back.
 */
public class XmlEscapes {

  /**
   * @param attribute true to escape quotes and line ends as well
   */
  public static String escape(String s, boolean attribute) {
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
        case '"': sb.append(attribute ? "&quot;" : "\""); break;
        case '\'': sb.append(attribute ? "&apos;" : "'"); break;
        case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
        // A carriage return is encoded in both modes, so it survives parsing instead of being
        // normalized into a newline.
        case '\r': sb.append("&#13;"); break;
        case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** Replaces the predefined entities and character references by their characters. */
  public static String unescape(String s) {
    if (s == null || s.indexOf('&') < 0) {
      return s;
    }
    StringBuilder sb = new StringBuilder(s.length());
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      // Only an ampersand with a semicolon somewhere after it can start a reference. An ampersand
      // without one is copied as it is.
      int end = c == '&' ? s.indexOf(';', i) : -1;
      if (end < 0) {
        sb.append(c);
        i++;
        continue;
      }
      String ref = s.substring(i + 1, end);
      String rep = null;
      if ("amp".equals(ref)) rep = "&";
      else if ("lt".equals(ref)) rep = "<";
      else if ("gt".equals(ref)) rep = ">";
      else if ("quot".equals(ref)) rep = "\"";
      else if ("apos".equals(ref)) rep = "'";
      else if (ref.startsWith("#")) {
        try {
          // For example, "&#x41;" parses 41 in hex to 65 and gives "A". A bad number, or a code
          // point that Character.toChars rejects, raises an IllegalArgumentException, which is
          // caught below.
          int cp = ref.startsWith("#x") || ref.startsWith("#X")
              ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
          rep = new String(Character.toChars(cp));
        } catch (IllegalArgumentException e) {
          rep = null;
        }
      }
      if (rep == null) {
        // An unknown reference keeps only its ampersand and moves on one character, so the rest is
        // copied unchanged: "&foo;" stays "&foo;".
        sb.append(c);
        i++;
      } else {
        sb.append(rep);
        i = end + 1;
      }
    }
    return sb.toString();
  }
}
