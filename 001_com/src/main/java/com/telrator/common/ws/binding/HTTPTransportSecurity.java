package com.telrator.common.ws.binding;

import java.util.EnumSet;

/**
 * The transport security (HTTPS) settings of a port. A set of them is stored as its names, separated by spaces.
 */
public enum HTTPTransportSecurity {
  ENABLED, REQUIRED, VALIDATE_CLIENT_CERTIFICATE;

  public static String marshal(EnumSet<HTTPTransportSecurity> values) {
    StringBuilder sb = new StringBuilder();
    if (values != null) {
      for (HTTPTransportSecurity value : values) {
        if (sb.length() > 0) {
          sb.append(' ');
        }
        sb.append(value.name());
      }
    }
    return sb.toString();
  }

  /** Null or empty text gives an empty set. */
  public static EnumSet<HTTPTransportSecurity> unmarshal(String text) {
    EnumSet<HTTPTransportSecurity> values = EnumSet.noneOf(HTTPTransportSecurity.class);
    if (text != null) {
      for (String name : text.trim().split("\\s+")) {
        if (name.length() > 0) {
          values.add(HTTPTransportSecurity.valueOf(name));
        }
      }
    }
    return values;
  }
}
