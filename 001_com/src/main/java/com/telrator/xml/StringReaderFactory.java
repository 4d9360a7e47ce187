package com.telrator.xml;

import java.io.Reader;
import java.io.StringReader;

/**
 * Hands out a new reader over the same text each time.
 */
public class StringReaderFactory {

  private final String text;

  public StringReaderFactory(String text) {
    this.text = text;
  }

  public Reader createReader() {
    return new StringReader(text);
  }
}
