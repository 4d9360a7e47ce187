/*
 * Serializes the rest of the XmlReader into a string through XmlDriver and a StreamWriter, then
 * parses that string with a StAX reader to which every call is delegated; the whole text is held
 * in memory.
 */
package com.telrator.xml.util;

import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * A StAX reader over the rest of an XmlReader, which is read to its end at construction.
 */
public class XmlReader2StAXReader extends StreamReaderDelegate {

  public XmlReader2StAXReader(XmlReader reader) {
    super(parse(reader));
  }

  /**
   * Static because it runs inside the super() call, before the object exists.
   */
  private static XMLStreamReader parse(XmlReader reader) {
    try {
      StringWriter sw = new StringWriter();
      StreamWriter writer = new StreamWriter(sw, null, false, reader.getVersion());
      new XmlDriver(reader, writer).processEvents();
      // Flushed so buffered output reaches the StringWriter before toString().
      writer.flush();
      XMLInputFactory factory = XMLInputFactory.newInstance();
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      return factory.createXMLStreamReader(new StringReader(sw.toString()));
    } catch (XmlException e) {
      // The constructor declares no checked exceptions, so both failures are wrapped as
      // IllegalArgumentException.
      throw new IllegalArgumentException(e);
    } catch (XMLStreamException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
