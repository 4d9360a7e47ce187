package com.telrator.xml;

/**
 * Writes XML as a stream of calls. Attributes and namespace declarations are written before the
 * element they belong to and attach to the next start or empty element.
 */
public interface XmlWriter {

  void writeXmlDeclaration() throws XmlException;

  void writeStartDocument() throws XmlException;

  void writeEndDocument() throws XmlException;

  void writeStartElement(String name) throws XmlException;

  void writeStartElement(String localName, String namespaceURI) throws XmlException;

  void writeEndElement(String name) throws XmlException;

  void writeEndElement(String localName, String namespaceURI) throws XmlException;

  void writeEmptyElement(String name) throws XmlException;

  void writeEmptyElement(String localName, String namespaceURI) throws XmlException;

  void writeElement(String name, String value) throws XmlException;

  void writeElement(String localName, String namespaceURI, String value) throws XmlException;

  void writeAttribute(String localName, String value) throws XmlException;

  void writeAttribute(String localName, String namespaceURI, String value) throws XmlException;

  void writeNamespace(String prefix, String namespaceURI) throws XmlException;

  /** Declares the namespace under a prefix of the writer's choosing. */
  void writeNamespace(String namespaceURI) throws XmlException;

  String getPrefixedName(String localName, String namespaceURI) throws XmlException;

  void writeCharacters(String chars) throws XmlException;

  void writeCharacters(char[] chars, int offset, int length) throws XmlException;

  void writeIgnorableWhitespace(String whitespace) throws XmlException;

  void writeIgnorableWhitespace(char[] chars, int offset, int length) throws XmlException;

  void writeComment(String comment) throws XmlException;

  void writeComment(char[] chars, int offset, int length) throws XmlException;

  void writeCDATA(String CDATA) throws XmlException;

  void writeStartCDATA() throws XmlException;

  void writeEndCDATA() throws XmlException;

  void writeProcessingInstruction(String target, String data) throws XmlException;

  /** Writes the event the reader stands on. */
  void writeEvent(XmlReader reader) throws XmlException;

  void flush() throws XmlException;

  void close() throws XmlException;
}
