package com.telrator.common;

/**
 * Base64 (RFC 2045 alphabet) conversions.
 */
public class Base64 {

  public static String byteArrayToBase64(byte[] data) {
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  /** Decodes the text; line breaks in it are ignored. */
  public static byte[] base64ToByteArray(String text) {
    return java.util.Base64.getMimeDecoder().decode(text);
  }
}
