package com.telrator.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads whole streams.
 */
public class IO {

  public static String readContentsToString(InputStream in) throws IOException {
    return readContentsToString(in, 8192, "UTF-8");
  }

  public static String readContentsToString(InputStream in, int bufferSize, String encoding) throws IOException {
    return readContentsToString(new InputStreamReader(in, encoding), bufferSize);
  }

  /** Reads the reader to its end, bufferSize chars at a time; the reader stays open. */
  public static String readContentsToString(Reader reader, int bufferSize) throws IOException {
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[bufferSize];
    int n;
    while ((n = reader.read(buf)) >= 0) {
      sb.append(buf, 0, n);
    }
    return sb.toString();
  }
}
