package com.telrator.data.coder;

import java.io.IOException;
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

  /** Malformed text is an IOException. */
  public static byte[] decode(String text) throws IOException
  {
    try
    {
      return Base64.getMimeDecoder().decode(text);
    }
    catch (IllegalArgumentException e)
    {
      throw new IOException(e.getMessage(), e);
    }
  }
}
