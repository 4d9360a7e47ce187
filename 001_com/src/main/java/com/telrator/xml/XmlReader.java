package com.telrator.xml;

import com.telrator.xml.events.XmlEvent;

/**
 * Reads XML as a stream. The reader stands on an element (or on the document before the root);
 * firstChildElement() moves into the element, nextSiblingElement() moves past the rest of it to
 * the next element of the same parent. Both return false at the end of the parent, leaving the
 * reader at that end.
 */
public interface XmlReader {

  int CHARACTERS = 1;
  int IGNORABLE_WHITESPACE = 2;
  int CDATA = 3;
  int COMMENT = 4;
  int PROCESSING_INSTRUCTION = 5;
  int START_DOCUMENT = 8;
  int END_DOCUMENT = 9;
  int START_ELEMENT = 10;
  int END_ELEMENT = 11;

  boolean firstChildElement() throws XmlException;

  boolean nextSiblingElement() throws XmlException;

  /** Moves to the next event; false when there is none. */
  boolean next() throws XmlException;

  /** Moves to the next event of the given type; false when there is none. */
  boolean next(int eventType) throws XmlException;

  int getEventType();

  /** The current event, null before the first. */
  XmlEvent getEvent();

  String getName();

  String getNamespaceURI();

  String getAttributeValue(String localName);

  String getAttributeValue(String localName, String namespaceURI);

  /** The text of the current text event. */
  String getCharacters();

  /** All text of the current element up to its end, null when it has none. */
  String getAllCharacters() throws XmlException;

  /** As getAllCharacters(); with validate false child elements are allowed and their text kept. */
  String getAllCharacters(boolean validate) throws XmlException;

  String getVersion();

  boolean isExhausted();

  boolean isClosed();

  void close() throws XmlException;
}
