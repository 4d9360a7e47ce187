/*
 * Builds DOM parsers and trees, turns trees back into text, and finds, creates and describes nodes
 * in them. Each parse gets a new builder from builder(), which sets namespace awareness, CDATA
 * coalescing and the error handler. The String and Source overloads all lead to the InputSource
 * parse and wrap its checked exceptions in XmlException. toString replays an element as reader
 * events from a DomReader into a StreamWriter. createElement and addAttribute share one prefix
 * rule through newPrefix and declareNamespace: a namespace already bound to a prefix in scope is
 * reused, and otherwise a prefix is declared on the element itself.
 */
package com.telrator.xml.dom;

import com.telrator.xml.DefaultErrorHandler;
import com.telrator.xml.XmlErrorHandler;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.events.XmlEvent;
import com.telrator.xml.stream.StreamWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helpers for DOM trees: parsing, writing, and finding and adding elements by QName.
 */
public class DomUtils {

  /**
   * A new factory and builder are made on every call, so no builder or its settings are shared
   * between parses.
   */
  private static DocumentBuilder builder(boolean namespaceAware, boolean coalescing, ErrorHandler handler) {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(namespaceAware);
      f.setCoalescing(coalescing);
      try {
        // Turns off external general entities and the loading of external DTDs, so a parse does
        // not fetch them.
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (ParserConfigurationException e) {
        // a parser without this feature loads no external DTD anyway
      }
      DocumentBuilder b = f.newDocumentBuilder();
      // When no handler is given, a DefaultErrorHandler receives the parse errors.
      b.setErrorHandler(handler != null ? handler : new DefaultErrorHandler());
      return b;
    } catch (ParserConfigurationException e) {
      // Configuration failures are rethrown unchecked, so callers declare nothing for them.
      throw new IllegalStateException(e);
    }
  }

  public static Document newDocument() {
    return builder(true, false, null).newDocument();
  }

  /**
   * @param coalescing true to join CDATA sections with the text around them
   */
  public static Document parse(InputSource in, boolean namespaceAware, boolean coalescing, ErrorHandler handler)
    throws SAXException, IOException {
    return builder(namespaceAware, coalescing, handler).parse(in);
  }

  public static Document parse(String text, boolean namespaceAware, boolean coalescing, ErrorHandler handler)
    throws XmlException {
    try {
      // The string is read as characters through a StringReader, so the encoding named in an XML
      // declaration plays no part; SAX and IO failures both become XmlException.
      return parse(new InputSource(new StringReader(text)), namespaceAware, coalescing, handler);
    } catch (SAXException e) {
      throw new XmlException(e);
    } catch (IOException e) {
      throw new XmlException(e);
    }
  }

  public static Document parse(Source source) throws XmlException {
    // A DOMSource holding a Document is returned as that same object, not a copy, so changes to
    // the result change the caller's tree; any other node is deep-imported as the root of a new
    // document.
    if (source instanceof DOMSource) {
      Node node = ((DOMSource) source).getNode();
      if (node instanceof Document) {
        return (Document) node;
      }
      Document doc = newDocument();
      doc.appendChild(doc.importNode(node, true));
      return doc;
    }
    InputSource in;
    if (source instanceof SAXSource) {
      in = ((SAXSource) source).getInputSource();
    } else if (source instanceof StreamSource) {
      // A StreamSource is read from its Reader if one is set, else from its InputStream, else by
      // its system id alone.
      StreamSource ss = (StreamSource) source;
      in = ss.getReader() != null ? new InputSource(ss.getReader()) : new InputSource(ss.getInputStream());
      if (ss.getReader() == null && ss.getInputStream() == null) {
        in = new InputSource(ss.getSystemId());
      }
    } else {
      throw new XmlException("Unsupported source " + source);
    }
    // The source's system id goes onto the input so the parser can resolve relative references and
    // report locations against it.
    in.setSystemId(source.getSystemId());
    try {
      // Sources are parsed namespace aware, without coalescing and with the default error handler.
      return parse(in, true, false, null);
    } catch (SAXException e) {
      throw new XmlException(e);
    } catch (IOException e) {
      throw new XmlException(e);
    }
  }

  /**
   * The text of the document re-parsed and indented, without an XML declaration. On an error the
   * handler holds it and the text comes back as it was.
   */
  public static String prettyPrint(String text, XmlErrorHandler handler) {
    // Counts the handler's errors before parsing, so a failure the handler already recorded is not
    // added twice. Example: with 2 errors held, a fatal error reported through the handler makes 3
    // and the XmlException is not added; a failure the handler never saw leaves 2, so the
    // exception becomes the third.
    int errors = handler.size();
    try {
      return toString(parse(text, true, false, handler), true);
    } catch (XmlException e) {
      if (handler.size() == errors) {
        handler.getErrors().add(e);
      }
      return text;
    }
  }

  public static String toString(Node node) throws XmlException {
    return toString(node, false);
  }

  /** The node as XML text without declaration; indented when prettyPrint is set. */
  public static String toString(Node node, boolean prettyPrint) throws XmlException {
    // A Document is written as its root element only, so comments or processing instructions
    // outside it are dropped; a document without a root gives null.
    if (node instanceof Document) {
      node = ((Document) node).getDocumentElement();
    }
    if (node instanceof Comment) {
      // Comment and processing instruction text is written as held, without escaping.
      return "<!--" + node.getNodeValue() + "-->";
    }
    if (node instanceof ProcessingInstruction) {
      String data = ((ProcessingInstruction) node).getData();
      // Null or empty data gives <?target?> with no space before the closing mark.
      return "<?" + node.getNodeName() + (data == null || data.length() == 0 ? "" : " " + data) + "?>";
    }
    // Text, CDATA, attribute and other non-element nodes give only their node value, and a null
    // node gives null.
    if (!(node instanceof Element)) {
      return node == null ? null : node.getNodeValue();
    }
    StringWriter sw = new StringWriter();
    StreamWriter writer = new StreamWriter(sw, null, prettyPrint);
    XmlReader reader = new DomReader((Element) node);
    while (reader.next()) {
      XmlEvent e = reader.getEvent();
      // In pretty-print mode whitespace-only character events are skipped, so the original
      // whitespace does not mix with the indentation.
      if (prettyPrint && e.getType() == XmlReader.CHARACTERS && e.getText().trim().length() == 0) {
        continue;
      }
      e.writeTo(writer);
    }
    // Flushes so everything written reaches the StringWriter before its text is taken.
    writer.flush();
    return sw.toString();
  }

  public static boolean matches(Node node, QName name) {
    // Null and non-element nodes never match. A node made without namespace support has no local
    // name, so its whole node name, prefix included, is compared.
    if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
      return false;
    }
    String local = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    // A missing namespace becomes the empty string, which a QName without namespace also carries,
    // so <x/> matches new QName("x"); prefixes never take part.
    String ns = node.getNamespaceURI() == null ? "" : node.getNamespaceURI();
    return local.equals(name.getLocalPart()) && ns.equals(name.getNamespaceURI());
  }

  public static Element getFirstChildElement(Node node) {
    // A null node gives null; text, comments and other non-element children are skipped.
    if (node == null) {
      return null;
    }
    for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c.getNodeType() == Node.ELEMENT_NODE) {
        return (Element) c;
      }
    }
    return null;
  }

  public static Element getNextSiblingElement(Element element) {
    // The element must not be null; non-element siblings are skipped.
    for (Node c = element.getNextSibling(); c != null; c = c.getNextSibling()) {
      if (c.getNodeType() == Node.ELEMENT_NODE) {
        return (Element) c;
      }
    }
    return null;
  }

  public static Element getFirstMatchingChildElement(Node element, QName name) {
    Element c = getFirstChildElement(element);
    while (c != null && !matches(c, name)) {
      c = getNextSiblingElement(c);
    }
    return c;
  }

  public static Element getNextMatchingSiblingElement(Element element, QName name) {
    Element c = getNextSiblingElement(element);
    while (c != null && !matches(c, name)) {
      c = getNextSiblingElement(c);
    }
    return c;
  }

  public static Iterator<Element> getChildElements(Element element) {
    // The children are collected first, so the iterator walks a snapshot: later changes to the
    // tree do not affect it, and remove() on it removes from the list only, not from the tree.
    List<Element> list = new ArrayList<Element>();
    for (Element c = getFirstChildElement(element); c != null; c = getNextSiblingElement(c)) {
      list.add(c);
    }
    return list.iterator();
  }

  /** The first element of the name below the given one, in document order. */
  public static Element getElement(Element element, QName name) {
    // Depth-first, the given element excluded. Example: searching b from r in
    // <r><a><b/></a><b/></r> returns the b inside a, because a is searched before its later
    // sibling is looked at.
    for (Element c = getFirstChildElement(element); c != null; c = getNextSiblingElement(c)) {
      if (matches(c, name)) {
        return c;
      }
      Element found = getElement(c, name);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** The text of the node's text children, null if it has none. */
  public static String getChildText(Node node) {
    // The builder is made only on the first text or CDATA child, so an empty text node gives the
    // empty string rather than null; only direct children count, and text on either side of a
    // child element is joined.
    StringBuilder sb = null;
    for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
        if (sb == null) {
          sb = new StringBuilder();
        }
        sb.append(c.getNodeValue());
      }
    }
    return sb == null ? null : sb.toString();
  }

  /** The value of the attribute, null when it is absent. */
  public static String getAttribute(Element element, String name) {
    // Uses the attribute node because Element.getAttribute gives an empty string for an absent
    // attribute; the name is matched as a qualified name.
    Attr a = element.getAttributeNode(name);
    return a == null ? null : a.getValue();
  }

  /** Sets the attribute, replacing a value it has. */
  public static void addAttribute(Element element, QName name, String value) {
    String ns = name.getNamespaceURI();
    if (ns == null || ns.length() == 0) {
      element.setAttributeNS(null, name.getLocalPart(), value);
    } else {
      // lookupPrefix finds only prefixed bindings, so a namespace bound only as the default one
      // still gets a prefix, since an unprefixed attribute is in no namespace; when none is bound,
      // the QName's prefix or a generated one is declared on this element.
      String prefix = element.lookupPrefix(ns);
      if (prefix == null) {
        prefix = name.getPrefix() != null && name.getPrefix().length() > 0 ? name.getPrefix() : newPrefix(element);
        declareNamespace(element, ns, prefix);
      }
      // setAttributeNS replaces an existing attribute with the same namespace and local name,
      // whatever its prefix.
      element.setAttributeNS(ns, prefix + ":" + name.getLocalPart(), value);
    }
  }

  private static String newPrefix(Element element) {
    // Takes the lowest nsN not bound in scope at the element, e.g. ns2 when ns1 is declared;
    // prefixes declared further down the tree are not checked.
    int i = 1;
    while (element.lookupNamespaceURI("ns" + i) != null) {
      i++;
    }
    return "ns" + i;
  }

  private static Element createElement(Element parent, QName name) {
    // The new element is not attached yet, so every namespace lookup is made on the parent.
    String ns = name.getNamespaceURI();
    Document doc = parent.getOwnerDocument();
    if (ns == null || ns.length() == 0) {
      return doc.createElementNS(null, name.getLocalPart());
    }
    String prefix = parent.lookupPrefix(ns);
    // A new prefix is needed only when the namespace has no prefix in scope and is not the
    // parent's default namespace; it is declared on the new element, so the declaration goes
    // wherever the element is put.
    if (prefix == null && !ns.equals(parent.lookupNamespaceURI(null))) {
      prefix = name.getPrefix() != null && name.getPrefix().length() > 0 ? name.getPrefix() : newPrefix(parent);
      Element e = doc.createElementNS(ns, prefix + ":" + name.getLocalPart());
      declareNamespace(e, ns, prefix);
      return e;
    }
    // Here a null prefix means the namespace is the default one in scope, so the element is
    // created unprefixed.
    return doc.createElementNS(ns, prefix == null ? name.getLocalPart() : prefix + ":" + name.getLocalPart());
  }

  public static Element appendElement(Element parent, QName name) {
    Element e = createElement(parent, name);
    parent.appendChild(e);
    return e;
  }

  /**
   * Inserts a new element as the child element at the position (counted from 1); a negative
   * position, or one past the last child element, appends it.
   */
  public static Element insertElement(Element parent, QName name, int position) {
    Element e = createElement(parent, name);
    Element before = getFirstChildElement(parent);
    // Steps over position - 1 child elements, counting no text or other nodes. Example: with
    // children a, b, c, position 2 stops on b and inserts before it, so the new element is second;
    // positions 0 and 1 insert first, and 4 runs past c and appends.
    for (int i = 1; before != null && i < position; i++) {
      before = getNextSiblingElement(before);
    }
    if (position < 0 || before == null) {
      parent.appendChild(e);
    } else {
      parent.insertBefore(e, before);
    }
    return e;
  }

  /** Declares the namespace on the element under a new prefix unless it is in scope. */
  public static void declareNamespace(Element element, String uri) {
    // A URI bound only as the default namespace has no prefix, so it is declared again under a new
    // one.
    if (element.lookupPrefix(uri) == null) {
      declareNamespace(element, uri, newPrefix(element));
    }
  }

  public static void declareNamespace(Element element, String uri, String prefix) {
    // A null or empty prefix declares the default namespace with a plain xmlns attribute.
    String qname = prefix == null || prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix;
    // DOM requires xmlns attributes to be in the XMLNS namespace; with any other namespace URI,
    // setAttributeNS raises a namespace error.
    element.setAttributeNS("http://www.w3.org/2000/xmlns/", qname, uri);
  }

  public static String getNamespaceUriFromPrefix(Element element, String prefix) {
    // An empty prefix is passed as null, which asks for the default namespace.
    return element.lookupNamespaceURI(prefix == null || prefix.length() == 0 ? null : prefix);
  }

  /** The names from the root to the node, e.g. /a/b/@c. */
  public static String getPath(Node node) {
    return path(node, false);
  }

  /** As getPath, with the position of each element among its like-named siblings, e.g. /a[1]/b[2]/@c. */
  public static String getXPath(Node node) {
    return path(node, true);
  }

  private static String path(Node node, boolean positions) {
    StringBuilder sb = new StringBuilder();
    // Climbs from the node towards the document and puts each step in front, so the path reads
    // from the root down; a detached node stops at its topmost ancestor.
    while (node != null && node.getNodeType() != Node.DOCUMENT_NODE) {
      String step;
      if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
        step = "@" + node.getNodeName();
        // An attribute has no parent node, so the climb goes on from its owner element.
        node = ((Attr) node).getOwnerElement();
      } else if (node.getNodeType() == Node.ELEMENT_NODE) {
        step = node.getNodeName();
        if (positions) {
          // Counts earlier element siblings with the same node name, prefix included. Example: the
          // second b in <a><b/><c/><b/></a> gives /a[1]/b[2].
          int pos = 1;
          for (Node s = node.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
            if (s.getNodeType() == Node.ELEMENT_NODE && s.getNodeName().equals(node.getNodeName())) {
              pos++;
            }
          }
          step += "[" + pos + "]";
        }
        node = node.getParentNode();
      } else {
        // Any other node, such as text, CDATA, a comment or a processing instruction, becomes
        // text() without a position.
        step = "text()";
        node = node.getParentNode();
      }
      sb.insert(0, "/" + step);
    }
    return sb.toString();
  }

  /** Removes the text nodes below the node that hold only whitespace. */
  public static void stripWhitespace(Node node) {
    Node c = node.getFirstChild();
    while (c != null) {
      // The next sibling is saved first because a removed node no longer links to its siblings.
      Node next = c.getNextSibling();
      // Only TEXT_NODE children are removed; CDATA sections and comments stay, and the walk goes
      // further down only into elements.
      if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().length() == 0) {
        node.removeChild(c);
      } else if (c.getNodeType() == Node.ELEMENT_NODE) {
        stripWhitespace(c);
      }
      c = next;
    }
  }

  /** Joins adjacent text nodes first, then removes those that hold only whitespace. */
  public static void stripNormalizedWhitespace(Node node) {
    // Merging first keeps whitespace that touches other text: a text node "a" followed by " "
    // becomes "a " and stays, where stripWhitespace alone would remove the " ".
    node.normalize();
    stripWhitespace(node);
  }

}
