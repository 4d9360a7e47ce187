/*
 * Passes on the events of the wrapped reader but drops the start and end events of every element
 * with the filtered local name, in any namespace, so its children and text move up one level.
 */
package com.telrator.xml.util;

import com.telrator.xml.AbstractXmlReader;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.events.XmlEvent;

/**
 * Reads another reader without the elements of the given local name; their content stays.
 */
public class FilterReader extends AbstractXmlReader {

  private final XmlReader reader;
  private final String filteredName;

  public FilterReader(XmlReader reader, String filteredName) {
    this.reader = reader;
    this.filteredName = filteredName;
    this.version = reader.getVersion();
  }

  protected XmlEvent readEvent() throws XmlException {
    while (reader.next()) {
      XmlEvent e = reader.getEvent();
      int t = e.getType();
      // Example: filtering "b" turns <a><b>x</b></a> into <a>x</a>.
      if ((t == START_ELEMENT || t == END_ELEMENT) && filteredName.equals(e.getLocalName())) {
        continue;
      }
      return e;
    }
    return null;
  }

  protected void closeSource() throws XmlException {
    reader.close();
  }
}
