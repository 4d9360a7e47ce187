/*
 * Turns writer calls into XmlEvents that a subclass puts out. Attributes and namespace
 * declarations collect in pending lists until the next start element. That start resolves a prefix
 * for the element and for each attribute, declares a generated nsN prefix where none is in scope,
 * and moves the pending declarations into a new scope. Scopes and start events form parallel
 * stacks with one entry per open element, popped by end or right away for an empty element. Prefix
 * lookups search the pending declarations first, then the scopes from innermost outward.
 */
package com.telrator.xml;

import com.telrator.xml.events.XmlEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The common part of the XmlWriters: attributes and namespace declarations wait for the next
 * element, namespaces get their prefixes here, and start and end elements are paired. A subclass
 * puts out the resulting events.
 */
public abstract class AbstractXmlWriter implements XmlWriter {

  /** {prefix, namespaceURI} declared for the next element */
  private final List<String[]> pendingNs = new ArrayList<String[]>();
  /** {localName, namespaceURI, value} for the next element */
  private final List<String[]> pendingAttrs = new ArrayList<String[]>();
  /** the declarations of each open element */
  private final List<List<String[]>> scopes = new ArrayList<List<String[]>>();
  /** the start events of the open elements */
  private final List<XmlEvent> elements = new ArrayList<XmlEvent>();
  /**
   * Counts generated prefixes over the writer's whole life, so a prefix number is never reused,
   * even after its scope closes.
   */
  private int prefixCount;
  /**
   * While set, writeCharacters puts out CDATA instead of characters.
   */
  private boolean inCDATA;
  private boolean validateElementTags;

  protected abstract void startElement(XmlEvent start, boolean empty) throws XmlException;

  protected abstract void endElement(XmlEvent start) throws XmlException;

  /** Puts out characters, CDATA, whitespace or a comment. */
  protected abstract void text(int type, String text) throws XmlException;

  protected abstract void processingInstruction(String target, String data) throws XmlException;

  protected abstract void startDocument(boolean declaration) throws XmlException;

  protected abstract void endDocument() throws XmlException;

  /** The number of open elements. */
  protected int getDepth() {
    // Counts only open elements, since empty elements are popped right after they are put out.
    return elements.size();
  }

  /** When set, an end element must name the element it closes. */
  public void setValidateElementTags(boolean validateElementTags) {
    this.validateElementTags = validateElementTags;
  }

  private String lookupPrefix(String uri, boolean allowDefault) {
    for (int i = pendingNs.size() - 1; i >= 0; i--) {
      String[] d = pendingNs.get(i);
      // allowDefault is false for attributes: an unprefixed attribute has no namespace, so the
      // default namespace cannot give an attribute its URI.
      if (d[1].equals(uri) && (allowDefault || d[0].length() > 0)) {
        return d[0];
      }
    }
    for (int s = scopes.size() - 1; s >= 0; s--) {
      List<String[]> scope = scopes.get(s);
      for (int i = scope.size() - 1; i >= 0; i--) {
        String[] d = scope.get(i);
        // A scope's prefix counts only if no closer declaration rebinds it; e.g. if ns1 maps to A
        // outside and to B inside, A is not found through ns1.
        if (d[1].equals(uri) && (allowDefault || d[0].length() > 0) && uri.equals(lookupUri(d[0]))) {
          return d[0];
        }
      }
    }
    return null;
  }

  private String lookupUri(String prefix) {
    for (int i = pendingNs.size() - 1; i >= 0; i--) {
      if (pendingNs.get(i)[0].equals(prefix)) {
        return pendingNs.get(i)[1];
      }
    }
    for (int s = scopes.size() - 1; s >= 0; s--) {
      List<String[]> scope = scopes.get(s);
      for (int i = scope.size() - 1; i >= 0; i--) {
        if (scope.get(i)[0].equals(prefix)) {
          return scope.get(i)[1];
        }
      }
    }
    return null;
  }

  private String declare(String uri) {
    String prefix;
    do {
      // Tries ns1, ns2 and so on until a prefix bound nowhere turns up; e.g. with prefixCount 0
      // and ns1 already in scope, the new prefix is ns2.
      prefix = "ns" + (++prefixCount);
    } while (lookupUri(prefix) != null);
    // Added to pending, so the prefix is declared on the next element started.
    pendingNs.add(new String[] { prefix, uri });
    return prefix;
  }

  public void writeNamespace(String namespaceURI) throws XmlException {
    // A namespace that already has any prefix in scope, the default one included, is not declared
    // again.
    if (namespaceURI != null && namespaceURI.length() > 0 && lookupPrefix(namespaceURI, true) == null) {
      declare(namespaceURI);
    }
  }

  public void writeNamespace(String prefix, String namespaceURI) throws XmlException {
    if (prefix == null) {
      writeNamespace(namespaceURI);
      return;
    }
    String uri = namespaceURI == null ? "" : namespaceURI;
    // Skips a declaration the scope already has, and skips undeclaring a prefix that is bound
    // nowhere.
    if (!uri.equals(lookupUri(prefix)) && (uri.length() > 0 || lookupUri(prefix) != null)) {
      pendingNs.add(new String[] { prefix, uri });
    }
  }

  public String getPrefixedName(String localName, String namespaceURI) throws XmlException {
    if (namespaceURI == null || namespaceURI.length() == 0) {
      return localName;
    }
    String prefix = lookupPrefix(namespaceURI, true);
    if (prefix == null) {
      // The new prefix is declared on the next start element, not on any element already open.
      prefix = declare(namespaceURI);
    }
    return prefix.length() == 0 ? localName : prefix + ":" + localName;
  }

  public void writeAttribute(String localName, String value) throws XmlException {
    writeAttribute(localName, null, value);
  }

  public void writeAttribute(String localName, String namespaceURI, String value) throws XmlException {
    if (value != null) {
      // A null value drops the attribute, and an empty namespace is stored as null, the marker of
      // an unqualified attribute.
      pendingAttrs.add(new String[] { localName, (namespaceURI == null || namespaceURI.length() == 0) ? null : namespaceURI, value });
    }
  }

  private void start(String localName, String namespaceURI, boolean raw, boolean empty) throws XmlException {
    String ns = (namespaceURI == null || namespaceURI.length() == 0) ? null : namespaceURI;
    String prefix = null;
    if (ns != null) {
      prefix = lookupPrefix(ns, true);
      if (prefix == null) {
        prefix = declare(ns);
      }
    } else if (!raw) {
      String def = lookupUri("");
      if (def != null && def.length() > 0) {
        pendingNs.add(new String[] { "", "" });
      }
    }
    XmlEvent e = XmlEvent.startElement(localName, ns, prefix);
    for (String[] a : pendingAttrs) {
      String ap = null;
      if (a[1] != null) {
        // Attributes are resolved after the element, so any prefix they declare joins pendingNs
        // before the declarations are copied into the event below.
        ap = lookupPrefix(a[1], false);
        if (ap == null) {
          ap = declare(a[1]);
        }
      }
      e.addAttribute(a[0], a[1], ap, a[2]);
    }
    for (String[] d : pendingNs) {
      e.addNamespace(d[0], d[1]);
    }
    // A copy, because pendingNs is cleared and reused for the next element.
    scopes.add(new ArrayList<String[]>(pendingNs));
    pendingNs.clear();
    pendingAttrs.clear();
    elements.add(e);
    startElement(e, empty);
    if (empty) {
      // An empty element gets no endElement call; its scope and start event are dropped right
      // after it is put out.
      scopes.remove(scopes.size() - 1);
      elements.remove(elements.size() - 1);
    }
  }

  private void end(String localName, String namespaceURI) throws XmlException {
    if (elements.isEmpty()) {
      throw new XmlException("End element " + localName + " has no start element.");
    }
    XmlEvent e = elements.get(elements.size() - 1);
    // A null name skips the check, and the name may be given with or without the prefix; e.g. for
    // a start ns1:item, both "ns1:item" and "item" pass.
    if (validateElementTags && localName != null) {
      String name = e.getPrefix() == null || e.getPrefix().length() == 0 || namespaceURI != null
          ? e.getLocalName() : e.getPrefix() + ":" + e.getLocalName();
      if (!localName.equals(name) && !localName.equals(e.getLocalName())) {
        throw new XmlException("End element " + localName + " does not match start element " + e.getLocalName() + ".");
      }
    }
    // endElement is called while the element's scope and start event are still on the stacks, and
    // both are popped afterwards.
    endElement(e);
    elements.remove(elements.size() - 1);
    scopes.remove(scopes.size() - 1);
  }

  public void writeStartElement(String name) throws XmlException {
    start(name, null, true, false);
  }

  public void writeStartElement(String localName, String namespaceURI) throws XmlException {
    start(localName, namespaceURI, false, false);
  }

  public void writeEndElement(String name) throws XmlException {
    end(name, null);
  }

  public void writeEndElement(String localName, String namespaceURI) throws XmlException {
    end(localName, namespaceURI);
  }

  public void writeEmptyElement(String name) throws XmlException {
    start(name, null, true, true);
  }

  public void writeEmptyElement(String localName, String namespaceURI) throws XmlException {
    start(localName, namespaceURI, false, true);
  }

  public void writeElement(String name, String value) throws XmlException {
    writeStartElement(name);
    writeCharacters(value);
    writeEndElement(name);
  }

  public void writeElement(String localName, String namespaceURI, String value) throws XmlException {
    writeStartElement(localName, namespaceURI);
    writeCharacters(value);
    writeEndElement(localName, namespaceURI);
  }

  public void writeCharacters(String chars) throws XmlException {
    // Null or empty text produces no event.
    if (chars != null && chars.length() > 0) {
      text(inCDATA ? XmlReader.CDATA : XmlReader.CHARACTERS, chars);
    }
  }

  public void writeCharacters(char[] chars, int offset, int length) throws XmlException {
    writeCharacters(new String(chars, offset, length));
  }

  public void writeIgnorableWhitespace(String whitespace) throws XmlException {
    if (whitespace != null && whitespace.length() > 0) {
      text(XmlReader.IGNORABLE_WHITESPACE, whitespace);
    }
  }

  public void writeIgnorableWhitespace(char[] chars, int offset, int length) throws XmlException {
    writeIgnorableWhitespace(new String(chars, offset, length));
  }

  public void writeComment(String comment) throws XmlException {
    // Unlike characters, an empty comment or CDATA section is still put out.
    text(XmlReader.COMMENT, comment == null ? "" : comment);
  }

  public void writeComment(char[] chars, int offset, int length) throws XmlException {
    writeComment(new String(chars, offset, length));
  }

  public void writeCDATA(String CDATA) throws XmlException {
    text(XmlReader.CDATA, CDATA == null ? "" : CDATA);
  }

  public void writeStartCDATA() throws XmlException {
    inCDATA = true;
  }

  public void writeEndCDATA() throws XmlException {
    inCDATA = false;
  }

  public void writeProcessingInstruction(String target, String data) throws XmlException {
    processingInstruction(target, data);
  }

  public void writeXmlDeclaration() throws XmlException {
    startDocument(true);
  }

  public void writeStartDocument() throws XmlException {
    startDocument(false);
  }

  public void writeEndDocument() throws XmlException {
    endDocument();
  }

  public void writeEvent(XmlReader reader) throws XmlException {
    XmlEvent e = reader.getEvent();
    if (e != null) {
      // The event is handed this writer to write itself to; with no current event, nothing is
      // written.
      e.writeTo(this);
    }
  }
}
