package com.telrator.data.coder;

import java.util.Base64;

/**
 * Base64 text of bytes; decoding also takes text broken into lines.
 */
public class Base64Coder
{
  public static String encode(byte[] bytes)
  {
    return Base64.getEncoder().encodeToString(bytes);
  }

  public static byte[] decode(String text)
  {
    return Base64.getMimeDecoder().decode(text);
  }
}
