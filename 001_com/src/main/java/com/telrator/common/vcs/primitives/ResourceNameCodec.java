package com.telrator.common.vcs.primitives;

import com.telrator.common.repository.Path;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns resource names into names that every file system accepts: characters that a file name
 * may not hold (and '%' itself) become %XX of their UTF-8 bytes, as do names "." and "..".
 */
public class ResourceNameCodec {

  private static final String UNSAFE = "%/\\:*?\"<>|";

  public static String encode(String name) {
    if (".".equals(name) || "..".equals(name)) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < name.length(); i++) {
        sb.append("%2E");
      }
      return sb.toString();
    }
    StringBuilder sb = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c < 0x20 || c == 0x7f || UNSAFE.indexOf(c) >= 0) {
        for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) {
          sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
              .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
        }
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /** The path with each of its names encoded. */
  public static Path encode(Path path) {
    List<String> parts = new ArrayList<String>();
    for (String part : path.getParts()) {
      parts.add(encode(part));
    }
    return new Path(parts, path.isAbsolute());
  }
}
