/*
 * Keeps a cursor over XmlEvents that a subclass supplies through readEvent, with a stack holding
 * the start events of the open elements. next moves one event and updates the stack, the current
 * element and its depth. The navigation and text methods are loops over next that stop when the
 * stack returns to a given size. Name and attribute getters read the current element, which after
 * an end event is the element just closed. Reading stops after END_DOCUMENT, after readEvent
 * returns null, or after close.
 */
package com.telrator.xml;

import com.telrator.xml.events.XmlEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The cursor of an XmlReader over a source of events. A subclass hands out the events one by one
 * through readEvent().
 */
public abstract class AbstractXmlReader implements XmlReader {

  /** the current event */
  protected XmlEvent event;
  /** start events of the open elements */
  private final List<XmlEvent> open = new ArrayList<XmlEvent>();
  /** the start event of the current element */
  private XmlEvent current;
  /** depth of the current element, 0 for the document */
  private int curDepth;
  /** the end of the current element has been read */
  private boolean atEnd;
  /**
   * Set by a null from readEvent or by END_DOCUMENT; next then returns false without reading.
   */
  private boolean exhausted;
  private boolean closed;
  /**
   * Taken from the START_DOCUMENT text when there is one, otherwise null.
   */
  protected String version;

  /** The next event of the source, null at its end. */
  protected abstract XmlEvent readEvent() throws XmlException;

  /** Releases the source. */
  protected void closeSource() throws XmlException {
  }

  public boolean next() throws XmlException {
    if (exhausted || closed) {
      return false;
    }
    XmlEvent e = readEvent();
    if (e == null) {
      exhausted = true;
      return false;
    }
    event = e;
    switch (e.getType()) {
      case START_ELEMENT:
        open.add(e);
        current = e;
        // The depth of a start element is the stack size after it is pushed, so the root has depth
        // 1.
        curDepth = open.size();
        atEnd = false;
        break;
      case END_ELEMENT:
        // An end event with no open start is accepted, and current keeps its value.
        if (!open.isEmpty()) {
          current = open.remove(open.size() - 1);
        }
        // Gives the closed element its own depth again, which is the stack size before the pop;
        // e.g. ending the root gives 1.
        curDepth = open.size() + 1;
        atEnd = true;
        break;
      case START_DOCUMENT:
        if (e.getText() != null) {
          version = e.getText();
        }
        break;
      case END_DOCUMENT:
        // The END_DOCUMENT event itself still returns true; only later calls stop.
        exhausted = true;
        break;
      default:
        break;
    }
    return true;
  }

  public boolean next(int eventType) throws XmlException {
    // Moves at least once, so the current event is never matched; returns false when the end comes
    // first.
    while (next()) {
      if (event.getType() == eventType) {
        return true;
      }
    }
    return false;
  }

  public boolean firstChildElement() throws XmlException {
    if (atEnd) {
      return false;
    }
    // On a start element of depth d, the first start that leaves d+1 open elements is a child, and
    // a stack of d-1 means the element ended without one; e.g. on a in <a><b/></a> (d 1), the
    // start of b leaves 2 and returns true.
    int d = curDepth;
    while (next()) {
      int t = event.getType();
      if (t == START_ELEMENT && open.size() == d + 1) {
        return true;
      }
      if (t == END_ELEMENT && open.size() == d - 1) {
        return false;
      }
    }
    return false;
  }

  public boolean nextSiblingElement() throws XmlException {
    // At depth d, a sibling is a start that again leaves d open elements, and the parent's end
    // leaves d-2; e.g. from the end of b in <a><b/><c/></a> (d 2), the start of c leaves 2 and
    // returns true.
    int d = curDepth;
    if (d == 0) {
      return false;
    }
    while (next()) {
      int t = event.getType();
      if (t == START_ELEMENT && open.size() == d) {
        return true;
      }
      if (t == END_ELEMENT && open.size() == d - 2) {
        return false;
      }
    }
    return false;
  }

  public int getEventType() {
    return event == null ? 0 : event.getType();
  }

  public XmlEvent getEvent() {
    return event;
  }

  public String getName() {
    return current == null ? null : current.getLocalName();
  }

  public String getNamespaceURI() {
    return current == null ? null : current.getNamespaceURI();
  }

  public String getAttributeValue(String localName) {
    return current == null ? null : current.getAttributeValue(localName, "");
  }

  public String getAttributeValue(String localName, String namespaceURI) {
    return current == null ? null : current.getAttributeValue(localName, namespaceURI == null ? "" : namespaceURI);
  }

  public String getCharacters() {
    if (event == null) {
      return null;
    }
    switch (event.getType()) {
      case CHARACTERS:
      case CDATA:
      case IGNORABLE_WHITESPACE:
        return event.getText();
      default:
        return null;
    }
  }

  public String getAllCharacters() throws XmlException {
    return getAllCharacters(true);
  }

  public String getAllCharacters(boolean validate) throws XmlException {
    // Works only on a start element; after its end, or before any element, the result is null.
    if (atEnd || curDepth == 0) {
      return null;
    }
    int d = curDepth;
    String name = current.getLocalName();
    StringBuilder sb = null;
    while (next()) {
      int t = event.getType();
      // Collects the text of every event up to the current element's end, including the text of
      // nested elements when validate is off; the result is null, not an empty string, when there
      // was no text.
      if (t == END_ELEMENT && open.size() == d - 1) {
        break;
      }
      if (t == START_ELEMENT && validate) {
        throw new XmlException("Element {" + event.getNamespaceURI() + "}" + event.getLocalName()
            + " is not allowed in the text of element " + name + ".");
      }
      String s = getCharacters();
      if (s != null) {
        if (sb == null) {
          sb = new StringBuilder();
        }
        sb.append(s);
      }
    }
    return sb == null ? null : sb.toString();
  }

  public String getVersion() {
    return version;
  }

  public boolean isExhausted() {
    return exhausted;
  }

  public boolean isClosed() {
    return closed;
  }

  public void close() throws XmlException {
    // closeSource runs only once, however often close is called.
    if (!closed) {
      closed = true;
      closeSource();
    }
  }
}
