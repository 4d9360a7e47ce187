package com.telrator.xml.util;

import com.telrator.xml.AbstractXmlReader;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.events.XmlEvent;

/**
 * Reads the element the given reader stands on (or its next element) as a document of its own;
 * the given reader moves along and ends past that element.
 */
public class ElementReader extends AbstractXmlReader {

  private final XmlReader reader;
  private final boolean includeElement;
  private XmlEvent start;
  private int level;
  private boolean done;

  /**
   * @param includeElement true to read the element itself, false for its content only
   */
  public ElementReader(XmlReader reader, boolean includeElement) {
    this.reader = reader;
    this.includeElement = includeElement;
    this.version = reader.getVersion();
  }

  protected XmlEvent readEvent() throws XmlException {
    if (done) {
      return null;
    }
    if (start == null) {
      if (reader.getEventType() != START_ELEMENT && !reader.next(START_ELEMENT)) {
        done = true;
        return null;
      }
      start = reader.getEvent();
      level = 1;
      if (includeElement) {
        return start;
      }
    }
    while (reader.next()) {
      XmlEvent e = reader.getEvent();
      if (e.getType() == START_ELEMENT) {
        level++;
      } else if (e.getType() == END_ELEMENT && --level == 0) {
        done = true;
        return includeElement ? e : null;
      }
      return e;
    }
    done = true;
    return null;
  }
}
