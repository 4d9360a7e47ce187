package com.telrator.common;

import java.io.UnsupportedEncodingException;
import java.net.URI;

/**
 * URI helpers: the cis: scheme of the server's own resources, and encoding path segments.
 */
public class URIUtil {

  public static final String CIS_SCHEME = "cis";

  /** Whether the URI names a resource of the server (cis://path). */
  public static boolean isCISURI(URI uri) {
    return uri != null && CIS_SCHEME.equalsIgnoreCase(uri.getScheme());
  }

  /**
   * Percent-encodes the text for use as one path segment: all but unreserved characters and
   * those a segment may hold are encoded as UTF-8 bytes.
   */
  public static String encodeWithinPath(String s) {
    StringBuilder sb = new StringBuilder();
    byte[] bytes;
    try {
      bytes = s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    for (byte b : bytes) {
      int c = b & 0xff;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~!$&'()*+,;=:@".indexOf(c) >= 0) {
        sb.append((char) c);
      } else {
        sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
            .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
      }
    }
    return sb.toString();
  }
}
