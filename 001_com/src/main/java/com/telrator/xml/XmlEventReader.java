package com.telrator.xml;

import com.telrator.xml.events.XmlEvent;

/**
 * Hands out the events of an XmlReader one by one.
 */
public class XmlEventReader {

  private final XmlReader reader;

  public XmlEventReader(XmlReader reader) {
    this.reader = reader;
  }

  /** The next event, null at the end. */
  public XmlEvent next() throws XmlException {
    return reader.next() ? reader.getEvent() : null;
  }
}
