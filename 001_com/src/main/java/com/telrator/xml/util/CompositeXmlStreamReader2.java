/*
 * Presents the rows of a TableCursor as a pull-style XMLStreamReader without building the whole
 * document. fill writes the next step of the document through an XmlQueueWriter into a RamQueue:
 * first the header start tag, then one row element per call, then the closing events. next takes
 * events from that queue and calls fill only when it is empty. The current event is kept in event
 * and the start events of open elements in open, from which the namespace lookups answer. The
 * other accessors read the current event, and close can end the cursor early.
 */
package com.telrator.xml.util;

import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.xml.SqlXmlUtil;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.events.XmlEvent;
import com.telrator.xml.xsd.XsdValueCoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the rows of a table cursor as XML: a header element holding one E_ROW element per row,
 * which holds one element per column (named after the column) with the column's value in its
 * XML Schema form; a null value is an empty element marked xsi:nil. The rows are read from the
 * cursor as the reader comes to them.
 */
public class CompositeXmlStreamReader2 implements XMLStreamReader {

  /** the name of the element around the rows */
  public String header = "response";
  /** the name of the element of a row */
  public String E_ROW = "row";

  private final TableCursor cursor;
  /**
   * The namespace of every element written; it is read from the header step onward, so it must be
   * set before the first next.
   */
  private String nameSpace;
  /**
   * Holds the events of the last step fill wrote until next takes them.
   */
  private final RamQueue queue = new RamQueue();
  private final XmlQueueWriter writer = new XmlQueueWriter(queue);
  /**
   * One value array from the cursor, reused for every row read into it.
   */
  private Value[] row;
  /** 0 before the header, 1 among the rows, 2 after the cursor's end */
  private int state;
  /**
   * The reader starts on a START_DOCUMENT event, so the state before the first next is what StAX
   * expects.
   */
  private XmlEvent event = XmlEvent.startDocument("1.0");
  /** the namespace declarations of the open elements */
  private final List<XmlEvent> open = new ArrayList<XmlEvent>();

  public CompositeXmlStreamReader2(TableCursor cursor) {
    this.cursor = cursor;
  }

  public void setNameSpace(String nameSpace) {
    this.nameSpace = nameSpace;
  }

  /** Writes the next part of the document into the queue. */
  private void fill() throws XMLStreamException {
    try {
      // The first step writes only the header start tag and allocates the row array.
      if (state == 0) {
        writer.writeStartElement(header, nameSpace);
        row = cursor.createValueArray();
        state = 1;
        return;
      }
      // Each later call writes one whole row, so the queue never holds more than one row's events
      // when next reads it.
      if (state == 1 && cursor.next(row)) {
        RecordDataType type = cursor.getDataType();
        writer.writeStartElement(E_ROW, nameSpace);
        for (int i = 0; i < row.length; i++) {
          // The element name comes from the column's SQL name through SqlXmlUtil, and the text
          // from XsdValueCoder, whose null marks a missing value.
          String name = SqlXmlUtil.sqlNameToXmlName(type.getElementName(i), new char[0]);
          String value = XsdValueCoder.encode(row[i]);
          if (value == null) {
            // The xsi:nil attribute is written before the empty element it marks.
            writer.writeAttribute("nil", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "true");
            writer.writeEmptyElement(name, nameSpace);
          } else {
            writer.writeElement(name, nameSpace, value);
          }
        }
        writer.writeEndElement(E_ROW, nameSpace);
        return;
      }
      // The cursor has no more rows: the cursor is closed, the header and the document are ended
      // and the writer is closed, after which no step writes again.
      if (state == 1) {
        cursor.close();
        writer.writeEndElement(header, nameSpace);
        writer.writeEndDocument();
        writer.close();
        state = 2;
      }
    } catch (XmlException e) {
      throw new XMLStreamException(e);
    }
  }

  public int next() throws XMLStreamException {
    // The element that just ended is dropped from open only now, so its namespaces stay in scope
    // while the reader stands on its END_ELEMENT.
    if (event.getType() == XmlReader.END_ELEMENT) {
      open.remove(open.size() - 1);
    }
    XmlEvent e;
    try {
      // Before the end, poll takes a queued event and fill adds the next step when none is queued.
      // In state 2 nothing more is filled, so the remaining events are taken with dequeue and a
      // null ends the loop.
      while ((e = state == 2 ? queue.dequeue() : poll()) == null && state != 2) {
        fill();
      }
    } catch (XmlException ex) {
      throw new XMLStreamException(ex);
    }
    if (e == null) {
      // Calling next after END_DOCUMENT, or after close with nothing queued, fails here.
      throw new XMLStreamException("There are no more events.");
    }
    event = e;
    // Start events are pushed so that namespace lookups see this element's own declarations while
    // it is current.
    if (e.getType() == XmlReader.START_ELEMENT) {
      open.add(e);
    }
    return getEventType();
  }

  /** An event of the queue without waiting, null when it is empty. */
  private XmlEvent poll() throws XmlException {
    // The size check keeps next from calling dequeue on an empty queue before the end.
    return queue.size() > 0 ? queue.dequeue() : null;
  }

  public boolean hasNext() {
    // True until END_DOCUMENT is current, including at the initial START_DOCUMENT.
    return event.getType() != XmlReader.END_DOCUMENT;
  }

  public int getEventType() {
    // The initial START_DOCUMENT and any unmapped type both report START_DOCUMENT.
    switch (event.getType()) {
      case XmlReader.START_ELEMENT: return START_ELEMENT;
      case XmlReader.END_ELEMENT: return END_ELEMENT;
      case XmlReader.CHARACTERS: return CHARACTERS;
      case XmlReader.CDATA: return CDATA;
      case XmlReader.IGNORABLE_WHITESPACE: return SPACE;
      case XmlReader.COMMENT: return COMMENT;
      case XmlReader.PROCESSING_INSTRUCTION: return PROCESSING_INSTRUCTION;
      case XmlReader.END_DOCUMENT: return END_DOCUMENT;
      default: return START_DOCUMENT;
    }
  }

  public void require(int type, String namespaceURI, String localName) throws XMLStreamException {
    // A null namespaceURI or localName is not checked: require(START_ELEMENT, null, "row") passes
    // on any row start tag.
    if (type != getEventType() || (namespaceURI != null && !namespaceURI.equals(getNamespaceURI()))
        || (localName != null && !localName.equals(getLocalName()))) {
      throw new XMLStreamException("Expected event " + type + " {" + namespaceURI + "}" + localName + ".");
    }
  }

  public String getElementText() throws XMLStreamException {
    StringBuilder sb = new StringBuilder();
    // Reads forward to the next END_ELEMENT, joining text, CDATA and whitespace, skipping comments
    // and processing instructions, and failing on a nested element.
    while (next() != END_ELEMENT) {
      if (isCharacters() || getEventType() == CDATA || getEventType() == SPACE) {
        sb.append(getText());
      } else if (getEventType() != COMMENT && getEventType() != PROCESSING_INSTRUCTION) {
        throw new XMLStreamException("Element text holds an element.");
      }
    }
    return sb.toString();
  }

  public int nextTag() throws XMLStreamException {
    int t = next();
    // Whitespace-only text, comments and processing instructions are skipped; any other text makes
    // the call fail.
    while ((isWhiteSpace() && (t == CHARACTERS || t == SPACE)) || t == COMMENT || t == PROCESSING_INSTRUCTION) {
      t = next();
    }
    if (t != START_ELEMENT && t != END_ELEMENT) {
      throw new XMLStreamException("Expected a start or end element.");
    }
    return t;
  }

  public Object getProperty(String name) {
    return null;
  }

  public void close() {
    // After the cursor's end, fill has already closed everything, so this does nothing. Otherwise
    // the cursor is closed and the queue marked complete, and next only hands out events already
    // queued.
    if (state != 2) {
      cursor.close();
      state = 2;
      queue.setComplete();
    }
  }

  public String getNamespaceURI(String prefix) {
    // Searches from the innermost open element outward, so an inner declaration hides an outer one
    // with the same prefix; the default namespace has the empty prefix.
    for (int i = open.size() - 1; i >= 0; i--) {
      XmlEvent e = open.get(i);
      for (int j = 0; j < e.getNamespaceCount(); j++) {
        if (e.getNamespacePrefix(j).equals(prefix)) {
          return e.getNamespaceURI(j);
        }
      }
    }
    return null;
  }

  public boolean isStartElement() {
    return getEventType() == START_ELEMENT;
  }

  public boolean isEndElement() {
    return getEventType() == END_ELEMENT;
  }

  public boolean isCharacters() {
    return getEventType() == CHARACTERS;
  }

  public boolean isWhiteSpace() {
    // Only text events count; text such as "\n  " is whitespace.
    return hasText() && event.getText().trim().length() == 0;
  }

  public String getAttributeValue(String namespaceURI, String localName) {
    // A null namespace is passed to the event as the empty string.
    return event.getAttributeValue(localName, namespaceURI == null ? "" : namespaceURI);
  }

  public int getAttributeCount() {
    return event.getAttributeCount();
  }

  public QName getAttributeName(int index) {
    String p = event.getAttributePrefix(index);
    // QName rejects a null prefix, so nulls become empty strings.
    return new QName(getAttributeNamespace(index) == null ? "" : getAttributeNamespace(index),
                     event.getAttributeLocalName(index), p == null ? "" : p);
  }

  public String getAttributeNamespace(int index) {
    return event.getAttributeNamespace(index);
  }

  public String getAttributeLocalName(int index) {
    return event.getAttributeLocalName(index);
  }

  public String getAttributePrefix(int index) {
    return event.getAttributePrefix(index);
  }

  public String getAttributeType(int index) {
    // There is no DTD, so every attribute is reported as CDATA and as specified.
    return "CDATA";
  }

  public String getAttributeValue(int index) {
    return event.getAttributeValue(index);
  }

  public boolean isAttributeSpecified(int index) {
    return true;
  }

  public int getNamespaceCount() {
    return event.getNamespaceCount();
  }

  public String getNamespacePrefix(int index) {
    String p = event.getNamespacePrefix(index);
    // StAX reports the default namespace declaration with a null prefix, while events store it as
    // the empty string.
    return p.length() == 0 ? null : p;
  }

  public String getNamespaceURI(int index) {
    return event.getNamespaceURI(index);
  }

  public NamespaceContext getNamespaceContext() {
    // A copy of open, so the returned context keeps the current scope after the reader moves on.
    final List<XmlEvent> scope = new ArrayList<XmlEvent>(open);
    return new NamespaceContext() {
      public String getNamespaceURI(String prefix) {
        for (int i = scope.size() - 1; i >= 0; i--) {
          XmlEvent e = scope.get(i);
          for (int j = 0; j < e.getNamespaceCount(); j++) {
            if (e.getNamespacePrefix(j).equals(prefix)) {
              return e.getNamespaceURI(j);
            }
          }
        }
        // An unbound prefix gives the empty namespace URI rather than null.
        return XMLConstants.NULL_NS_URI;
      }

      public String getPrefix(String namespaceURI) {
        Iterator<String> it = getPrefixes(namespaceURI);
        return it.hasNext() ? it.next() : null;
      }

      public Iterator<String> getPrefixes(String namespaceURI) {
        List<String> prefixes = new ArrayList<String>();
        // Prefixes are listed innermost first, so getPrefix returns the nearest binding.
        for (int i = scope.size() - 1; i >= 0; i--) {
          XmlEvent e = scope.get(i);
          for (int j = 0; j < e.getNamespaceCount(); j++) {
            if (e.getNamespaceURI(j).equals(namespaceURI)) {
              prefixes.add(e.getNamespacePrefix(j));
            }
          }
        }
        return prefixes.iterator();
      }
    };
  }

  public String getText() {
    return hasText() ? event.getText() : null;
  }

  public char[] getTextCharacters() {
    // A new array on each call, holding the text alone, which is why getTextStart is 0; only text
    // events have text here.
    return getText().toCharArray();
  }

  public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) {
    String text = getText();
    // Copies at most length characters, fewer near the end: for "hello" with sourceStart 3 and
    // length 10, n is 2 and "lo" is copied; a start at or past the end copies nothing.
    int n = Math.min(length, text.length() - sourceStart);
    if (n <= 0) {
      return 0;
    }
    text.getChars(sourceStart, sourceStart + n, target, targetStart);
    return n;
  }

  public int getTextStart() {
    return 0;
  }

  public int getTextLength() {
    return getText().length();
  }

  public String getEncoding() {
    return null;
  }

  public boolean hasText() {
    int t = getEventType();
    // Processing instructions are not text events here; their parts come from getPITarget and
    // getPIData.
    return t == CHARACTERS || t == CDATA || t == SPACE || t == COMMENT;
  }

  public Location getLocation() {
    // No positions are tracked, so every number is -1 and both ids are null.
    return new Location() {
      public int getLineNumber() {
        return -1;
      }

      public int getColumnNumber() {
        return -1;
      }

      public int getCharacterOffset() {
        return -1;
      }

      public String getPublicId() {
        return null;
      }

      public String getSystemId() {
        return null;
      }
    };
  }

  public QName getName() {
    // A null namespace or prefix becomes an empty string, as QName needs for the prefix.
    return new QName(getNamespaceURI() == null ? "" : getNamespaceURI(), event.getLocalName(),
                     event.getPrefix() == null ? "" : event.getPrefix());
  }

  public String getLocalName() {
    return event.getLocalName();
  }

  public boolean hasName() {
    return isStartElement() || isEndElement();
  }

  public String getNamespaceURI() {
    return event.getNamespaceURI();
  }

  public String getPrefix() {
    return event.getPrefix();
  }

  public String getVersion() {
    return "1.0";
  }

  public boolean isStandalone() {
    return false;
  }

  public boolean standaloneSet() {
    return false;
  }

  public String getCharacterEncodingScheme() {
    return null;
  }

  public String getPITarget() {
    // For a processing instruction, the event keeps the target as its text and the rest as its
    // data.
    return getEventType() == PROCESSING_INSTRUCTION ? event.getText() : null;
  }

  public String getPIData() {
    return getEventType() == PROCESSING_INSTRUCTION ? event.getData() : null;
  }

}
