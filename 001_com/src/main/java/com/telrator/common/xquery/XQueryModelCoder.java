/*
 * Turns an XQueryModel into an XML string and back, using the DOM and the standard identity
 * Transformer. encode builds the tree one attribute and child at a time. It embeds each data type
 * by letting XmlDataTypeCoder write it as text, parsing that text and importing the resulting
 * element. decode walks the root's element children by local name. For each type, it serializes
 * the first child element back to text for XmlDataTypeCoder to read. Both directions share the
 * element and attribute names, so a change on one side must be made on the other.
 */
package com.telrator.common.xquery;

import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceRef;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.coder.XmlDataTypeCoder;
import com.telrator.data.internal.RecordElementImpl;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.StringReader;
import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Encodes an XQuery model as XML and back:
 * <pre>
 * &lt;xqueryModel version=".." customized="true|false"&gt;
 *   &lt;xquery&gt;text&lt;/xquery&gt;
 *   &lt;inputSignature&gt;data type&lt;/inputSignature&gt;
 *   &lt;rootElement name=".."&gt;data type&lt;/rootElement&gt;
 *   &lt;sourceResource type=".." path=".."&gt;signature data type, if any&lt;/sourceResource&gt;
 * &lt;/xqueryModel&gt;
 * </pre>
 * Data types are written by XmlDataTypeCoder.
 */
public class XQueryModelCoder {

  /**
   * Only static methods are offered; no instance is ever made.
   */
  private XQueryModelCoder() {
  }

  /**
   * Null optional parts (version, XQuery, input signature, root element) are left out, so decode
   * leaves those model fields at their defaults. Source resources are written in list order, and
   * decode adds them back in the same order.
   */
  public static String encode(XQueryModel model) throws Exception {
    Document document = newDocument();
    Element root = document.createElement("xqueryModel");
    document.appendChild(root);
    if (model.getVersion() != null) {
      root.setAttribute("version", model.getVersion());
    }
    // Always written as "true" or "false", because decode falls back to the model's default of
    // true only when the attribute is absent.
    root.setAttribute("customized", String.valueOf(model.isCustomized()));
    if (model.getXQuery() != null) {
      append(root, "xquery").setTextContent(model.getXQuery());
    }
    if (model.getInputSignature() != null) {
      appendType(append(root, "inputSignature"), model.getInputSignature());
    }
    // A root node whose element is null is not written, so it reads back as no root node at all.
    if (model.getRootNode() != null && model.getRootNode().getElement() != null) {
      Element rootElement = append(root, "rootElement");
      rootElement.setAttribute("name", model.getRootNode().getElement().getName());
      appendType(rootElement, model.getRootNode().getElement().getDataType());
    }
    for (ResourceRef ref : model.getSourceResourceRefs()) {
      Element source = append(root, "sourceResource");
      // The short is written in decimal and read back with Short.parseShort.
      source.setAttribute("type", Short.toString(ref.getType()));
      // The path must be non-null here, or toString throws NullPointerException.
      source.setAttribute("path", ref.getPath().toString());
      if (ref.getSignature() != null) {
        appendType(source, ref.getSignature());
      }
    }
    // An identity transform with no stylesheet serializes the DOM as it stands, and the XML
    // declaration is left out of the returned text.
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter writer = new StringWriter();
    transformer.transform(new DOMSource(document), new StreamResult(writer));
    return writer.toString();
  }

  /**
   * Elements with unknown local names are skipped. A repeated xquery, inputSignature or
   * rootElement replaces the earlier value, while each sourceResource adds one reference.
   * Malformed text fails in the parser with an exception.
   */
  public static XQueryModel decode(String text) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
    // Only the local name is checked, so a root named xqueryModel in any namespace is accepted.
    if (!"xqueryModel".equals(root.getLocalName())) {
      throw new IllegalArgumentException("Not an XQuery model: " + root.getLocalName());
    }
    XQueryModel model = new XQueryModel();
    if (root.hasAttribute("version")) {
      model.setVersion(root.getAttribute("version"));
    }
    if (root.hasAttribute("customized")) {
      // Boolean.parseBoolean gives true only for "true", in any letter case; any other value,
      // "yes" for example, reads as false.
      model.setCustomized(Boolean.parseBoolean(root.getAttribute("customized")));
    }
    NodeList children = root.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      // Whitespace text and comment nodes between the elements are skipped.
      if (!(children.item(i) instanceof Element)) {
        continue;
      }
      Element child = (Element) children.item(i);
      String name = child.getLocalName();
      if ("xquery".equals(name)) {
        model.setXQuery(child.getTextContent());
      } else if ("inputSignature".equals(name)) {
        // An inputSignature with no child element gives null. A stored type that is not a
        // RecordDataType makes this cast throw ClassCastException.
        model.setInputSignature((RecordDataType) readType(child));
      } else if ("rootElement".equals(name)) {
        // The root element is rebuilt from the name attribute and the data type alone, which are
        // the only two things encode writes for it.
        RecordElementImpl element = new RecordElementImpl();
        element.setName(child.getAttribute("name"));
        element.setDataType(readType(child));
        model.setRootNode(new XQueryModel.Node(element));
      } else if ("sourceResource".equals(name)) {
        // A missing or non-numeric type attribute makes Short.parseShort throw
        // NumberFormatException. The signature is null when the element has no child element.
        model.getSourceResourceRefs().add(new ResourceRef(Short.parseShort(child.getAttribute("type")),
            new Path(child.getAttribute("path")), readType(child)));
      }
    }
    return model;
  }

  /**
   * A fresh, empty, namespace-aware document for encode to build under.
   */
  private static Document newDocument() throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().newDocument();
  }

  /**
   * The child is created in the parent's own document and appended last, so children come out in
   * the order of the calls.
   */
  private static Element append(Element parent, String name) {
    Element child = parent.getOwnerDocument().createElement(name);
    parent.appendChild(child);
    return child;
  }

  /** Writes the type with XmlDataTypeCoder and adds the result under the parent. */
  private static void appendType(Element parent, DataType type) throws Exception {
    // The type goes through text because XmlDataTypeCoder writes to an XmlWriter stream, not to a
    // DOM.
    StringWriter out = new StringWriter();
    XmlWriter writer = new StreamWriter(out, "UTF-8", false);
    XmlDataTypeCoder.encode(writer, type);
    // Flushed first, so all the written text is in the StringWriter before it is parsed.
    writer.flush();
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document typeDocument = factory.newDocumentBuilder().parse(new InputSource(new StringReader(out.toString())));
    // importNode with deep set to true copies the whole subtree into the model's document; a node
    // that belongs to another document cannot be appended directly.
    parent.appendChild(parent.getOwnerDocument().importNode(typeDocument.getDocumentElement(), true));
  }

  /** The type written under the parent, or null. */
  private static DataType readType(Element parent) throws Exception {
    // Only the first child element is read; any later child elements are ignored.
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        // A new Transformer is made per call. It serializes just this element, so the StreamReader
        // sees the type as a document of its own.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter text = new StringWriter();
        transformer.transform(new DOMSource(n), new StreamResult(text));
        XmlReader reader = new StreamReader(null, null, new StringReader(text.toString()));
        reader.firstChildElement();
        return XmlDataTypeCoder.decode(reader);
      }
    }
    // No child element means no type was written, as happens when encode saw a null signature.
    return null;
  }
}
