package com.telrator.common.api;

import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.xml.namespace.QName;

/**
 * Helpers of the coders that read and write the XML of the admin API.
 */
public abstract class AbstractCoder {

  /** Writes the element with the value's text; a date is written as an xsd:dateTime. */
  public static void writeElement(XmlWriter writer, String localName, String namespaceURI, Object value)
      throws XmlException {
    String text;
    if (value instanceof Date)
      text = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(((Date) value).toInstant().atZone(ZoneId.systemDefault()));
    else
      text = String.valueOf(value);
    writer.writeElement(localName, namespaceURI, text);
  }

  /** Writes the element unless the value is null. */
  public static void writeElementUnlessNull(XmlWriter writer, String localName, String namespaceURI, Object value)
      throws XmlException {
    if (value != null)
      writeElement(writer, localName, namespaceURI, value);
  }

  /** Fails when a required element was not read. */
  public static void testNullObject(Object obj, String elemName, String namespace) {
    if (obj == null)
      throwMissingElementException(elemName, namespace);
  }

  public static void throwMissingElementException(String elemName, String namespace) {
    throw new ApiException("ProtocolError", 9901203, new Object[] {new QName(namespace, elemName)});
  }

  /** Fails on an element the reader stands on that is not expected there. */
  public static void handleUnexpectedElement(XmlReader reader) {
    throw new ApiException("ProtocolError", 9901208, new Object[] {reader.getNamespaceURI(), reader.getName()});
  }
}
