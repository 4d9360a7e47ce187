/*
 * Holds one XML stream event as plain values so it can be stored and written later. The factories
 * set the fields each type uses: names for element events, text for characters, comments and the
 * start-document version, and target plus data for processing instructions. Start events also
 * collect attributes and namespace declarations in the order they are added. writeTo replays the
 * event on an XmlWriter, giving the namespaces and attributes before the start element call.
 */
package com.telrator.xml.events;

import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * One event of an XML stream, kept apart from its reader so it can be queued and replayed.
 */
public class XmlEvent {

  private final int type;
  private String localName;
  private String namespaceURI;
  private String prefix;
  private String text;
  private String data;
  /** attributes as {localName, namespaceURI, prefix, value} */
  private List<String[]> attributes;
  /** namespace declarations as {prefix, namespaceURI} */
  private List<String[]> namespaces;

  public XmlEvent(int type) {
    this.type = type;
  }

  public static XmlEvent startElement(String localName, String namespaceURI, String prefix) {
    XmlEvent e = new XmlEvent(XmlReader.START_ELEMENT);
    e.localName = localName;
    // An empty namespace is stored as null, so names without a namespace are held one way;
    // attribute namespaces follow the same rule.
    e.namespaceURI = (namespaceURI == null || namespaceURI.length() == 0) ? null : namespaceURI;
    e.prefix = prefix;
    return e;
  }

  public static XmlEvent endElement(String localName, String namespaceURI, String prefix) {
    // Built from a start event so its namespace is normalised the same way.
    XmlEvent e = startElement(localName, namespaceURI, prefix);
    return new XmlEvent(XmlReader.END_ELEMENT, e);
  }

  /**
   * Copies the name fields only, so an end event made from a start event carries no attributes or
   * namespace declarations.
   */
  private XmlEvent(int type, XmlEvent from) {
    this.type = type;
    this.localName = from.localName;
    this.namespaceURI = from.namespaceURI;
    this.prefix = from.prefix;
  }

  /** The end event matching this start event. */
  public XmlEvent toEndElement() {
    return new XmlEvent(XmlReader.END_ELEMENT, this);
  }

  /** A text, comment or whitespace event; a processing instruction has target and data. */
  public static XmlEvent text(int type, String text) {
    XmlEvent e = new XmlEvent(type);
    e.text = text;
    return e;
  }

  public static XmlEvent processingInstruction(String target, String data) {
    XmlEvent e = new XmlEvent(XmlReader.PROCESSING_INSTRUCTION);
    e.text = target;
    e.data = data;
    return e;
  }

  /** A start document event; text holds the XML version. */
  public static XmlEvent startDocument(String version) {
    return text(XmlReader.START_DOCUMENT, version);
  }

  public void addAttribute(String localName, String namespaceURI, String prefix, String value) {
    if (attributes == null) {
      attributes = new ArrayList<String[]>();
    }
    attributes.add(new String[] { localName, (namespaceURI == null || namespaceURI.length() == 0) ? null : namespaceURI, prefix, value });
  }

  public void addNamespace(String prefix, String namespaceURI) {
    if (namespaces == null) {
      namespaces = new ArrayList<String[]>();
    }
    // A null prefix is stored as the empty string, which stands for the default namespace.
    namespaces.add(new String[] { prefix == null ? "" : prefix, namespaceURI });
  }

  public int getType() {
    return type;
  }

  public String getLocalName() {
    return localName;
  }

  public String getNamespaceURI() {
    return namespaceURI;
  }

  public String getPrefix() {
    return prefix;
  }

  /** Characters, comment text, PI target or the version of a start document. */
  public String getText() {
    return text;
  }

  public String getData() {
    return data;
  }

  public int getAttributeCount() {
    return attributes == null ? 0 : attributes.size();
  }

  public String getAttributeLocalName(int i) {
    // The index must be below getAttributeCount(); when no attribute was added the list is null,
    // so any index fails.
    return attributes.get(i)[0];
  }

  public String getAttributeNamespace(int i) {
    return attributes.get(i)[1];
  }

  public String getAttributePrefix(int i) {
    return attributes.get(i)[2];
  }

  public String getAttributeValue(int i) {
    return attributes.get(i)[3];
  }

  /** The value of the attribute; a null namespace matches any namespace. */
  public String getAttributeValue(String localName, String namespaceURI) {
    // A null namespace matches any attribute, the empty string matches only one stored without
    // namespace (held as null), and any other value must be equal; the first match in insertion
    // order wins.
    if (attributes != null) {
      for (String[] a : attributes) {
        if (a[0].equals(localName)
            && (namespaceURI == null || namespaceURI.equals(a[1]) || (namespaceURI.length() == 0 && a[1] == null))) {
          return a[3];
        }
      }
    }
    return null;
  }

  public int getNamespaceCount() {
    return namespaces == null ? 0 : namespaces.size();
  }

  public String getNamespacePrefix(int i) {
    // As with attributes, the index must be below getNamespaceCount().
    return namespaces.get(i)[0];
  }

  public String getNamespaceURI(int i) {
    return namespaces.get(i)[1];
  }

  /** Replays this event on the writer. */
  public void writeTo(XmlWriter writer) throws XmlException {
    switch (type) {
      // The writer receives the namespace declarations and attributes before writeStartElement,
      // the same order XmlMonoid.write uses.
      case XmlReader.START_ELEMENT:
        for (int i = 0; i < getNamespaceCount(); i++) {
          writer.writeNamespace(getNamespacePrefix(i), getNamespaceURI(i));
        }
        for (int i = 0; i < getAttributeCount(); i++) {
          if (getAttributeNamespace(i) == null) {
            writer.writeAttribute(getAttributeLocalName(i), getAttributeValue(i));
          } else {
            writer.writeAttribute(getAttributeLocalName(i), getAttributeNamespace(i), getAttributeValue(i));
          }
        }
        writer.writeStartElement(localName, namespaceURI);
        break;
      case XmlReader.END_ELEMENT:
        writer.writeEndElement(localName, namespaceURI);
        break;
      case XmlReader.CHARACTERS:
        writer.writeCharacters(text);
        break;
      case XmlReader.IGNORABLE_WHITESPACE:
        writer.writeIgnorableWhitespace(text);
        break;
      case XmlReader.CDATA:
        writer.writeCDATA(text);
        break;
      case XmlReader.COMMENT:
        writer.writeComment(text);
        break;
      case XmlReader.PROCESSING_INSTRUCTION:
        writer.writeProcessingInstruction(text, data);
        break;
      case XmlReader.START_DOCUMENT:
        // The version held in text is not passed on.
        writer.writeStartDocument();
        break;
      case XmlReader.END_DOCUMENT:
        writer.writeEndDocument();
        break;
      // Other event types write nothing.
      default:
        break;
    }
  }
}
