package com.telrator.xml.util;

import com.telrator.xml.stream.StreamReader;

import javax.xml.stream.XMLStreamReader;

/**
 * An XmlReader over a StAX reader, starting at the event the StAX reader stands on.
 */
public class StAXReadertoXMLReader extends StreamReader {

  public StAXReadertoXMLReader(XMLStreamReader reader) {
    super(reader);
  }
}
