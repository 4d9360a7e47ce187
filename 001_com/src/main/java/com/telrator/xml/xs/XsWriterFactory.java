package com.telrator.xml.xs;

/**
 * Hands out schema writers.
 */
public class XsWriterFactory {

  public static XsWriter newInstance() {
    return new XsWriterSAXImpl();
  }

  /** All kinds ("SAX", "DOM") write the same text. */
  public static XsWriter newInstance(String kind) {
    return new XsWriterSAXImpl();
  }
}
