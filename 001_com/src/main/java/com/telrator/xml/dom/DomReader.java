/*
 * Turns a DOM element subtree into XML reader events. The constructor walks the whole subtree at
 * once into a list, and readEvent hands the list out one event at a time, giving null once it is
 * used up.
 */
package com.telrator.xml.dom;

import com.telrator.xml.AbstractXmlReader;
import com.telrator.xml.XmlException;
import com.telrator.xml.events.XmlEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads a DOM element as a document whose root it is.
 */
public class DomReader extends AbstractXmlReader {

  private final Iterator<XmlEvent> events;

  public DomReader(Element element) {
    List<XmlEvent> list = new ArrayList<XmlEvent>();
    add(list, element);
    events = list.iterator();
  }

  private static void add(List<XmlEvent> list, Node node) {
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE: {
        // Nodes built without namespace support have no local name, so the full node name stands
        // in.
        String local = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        XmlEvent start = XmlEvent.startElement(local, node.getNamespaceURI(), node.getPrefix());
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
          Attr a = (Attr) attrs.item(i);
          String name = a.getName();
          // Namespace declarations become namespaces of the start event, not attributes: xmlns
          // gives the empty prefix, and xmlns:soap gives the prefix soap.
          if ("xmlns".equals(name)) {
            start.addNamespace("", a.getValue());
          } else if (name.startsWith("xmlns:")) {
            start.addNamespace(name.substring(6), a.getValue());
          } else {
            start.addAttribute(a.getLocalName() != null ? a.getLocalName() : name, a.getNamespaceURI(), a.getPrefix(), a.getValue());
          }
        }
        list.add(start);
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
          add(list, c);
        }
        // The end event follows all child events, so for <a><b/>t</a> the list is start a, start
        // b, end b, text t, end a.
        list.add(start.toEndElement());
        break;
      }
      case Node.TEXT_NODE:
        list.add(XmlEvent.text(CHARACTERS, node.getNodeValue()));
        break;
      case Node.CDATA_SECTION_NODE:
        list.add(XmlEvent.text(CDATA, node.getNodeValue()));
        break;
      case Node.COMMENT_NODE:
        list.add(XmlEvent.text(COMMENT, node.getNodeValue()));
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        list.add(XmlEvent.processingInstruction(node.getNodeName(), node.getNodeValue()));
        break;
      // Entity references and any other node types add no events, and neither do their children.
      default:
        break;
    }
  }

  protected XmlEvent readEvent() throws XmlException {
    return events.hasNext() ? events.next() : null;
  }
}
