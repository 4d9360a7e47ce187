package com.telrator.common.ws.binding;

import java.util.EnumSet;

/**
 * The HTTP authentication schemes a port accepts. A set of them is stored as its names, separated by spaces.
 */
public enum HTTPAuthScheme {
  BASIC, DIGEST, NTLM, NEGOTIATE;

  public static String marshal(EnumSet<HTTPAuthScheme> values) {
    StringBuilder sb = new StringBuilder();
    if (values != null) {
      for (HTTPAuthScheme value : values) {
        if (sb.length() > 0) {
          sb.append(' ');
        }
        sb.append(value.name());
      }
    }
    return sb.toString();
  }

  /** Null or empty text gives an empty set. */
  public static EnumSet<HTTPAuthScheme> unmarshal(String text) {
    EnumSet<HTTPAuthScheme> values = EnumSet.noneOf(HTTPAuthScheme.class);
    if (text != null) {
      for (String name : text.trim().split("\\s+")) {
        if (name.length() > 0) {
          values.add(HTTPAuthScheme.valueOf(name));
        }
      }
    }
    return values;
  }
}
