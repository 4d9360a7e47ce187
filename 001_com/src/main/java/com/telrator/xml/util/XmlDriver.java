package com.telrator.xml.util;

import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

/**
 * Copies the events of a reader to a writer.
 */
public class XmlDriver {

  private final XmlReader reader;
  private final XmlWriter writer;

  public XmlDriver(XmlReader reader, XmlWriter writer) {
    this.reader = reader;
    this.writer = writer;
  }

  /** Copies one event; false when the reader has none left. */
  public boolean processEvent() throws XmlException {
    if (!reader.next()) {
      return false;
    }
    writer.writeEvent(reader);
    return true;
  }

  public void processEvents() throws XmlException {
    while (processEvent()) {
    }
  }
}
