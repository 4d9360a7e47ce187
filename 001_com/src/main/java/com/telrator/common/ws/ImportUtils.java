package com.telrator.common.ws;

import com.telrator.common.repository.DefinitionSetSource;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Helpers for the documents of WSDL and XML schema definition sets: the root source of a new set,
 * the text a new set starts with, and the parsing, location and namespace work the readers share.
 */
public class ImportUtils {

  public static final String NS_URI_WSDL = "http://schemas.xmlsoap.org/wsdl/";

  private static final String DEFAULT_NAMESPACE = "http://tempuri.org/";

  private ImportUtils() {
  }

  /** The root source of a definition set: its text, located at the set's resource path. */
  public static DefinitionSetSource makeRootDefinitionSetSource(String text, String resourcePath) {
    return new DefinitionSetSource(text, resourcePath);
  }

  /** The text of a new, empty WSDL definition set. */
  public static String getDefaultWSDLDefinition() {
    return "<wsdl:definitions xmlns:wsdl=\"" + NS_URI_WSDL + "\" xmlns:xs=\"" + SchemaConstants.NS_URI_XSD
        + "\" xmlns:tns=\"" + DEFAULT_NAMESPACE + "\" targetNamespace=\"" + DEFAULT_NAMESPACE + "\"/>";
  }

  /** The text of a new, empty XML schema definition set. */
  public static String getDefaultSchemaDefinition() {
    return "<xs:schema xmlns:xs=\"" + SchemaConstants.NS_URI_XSD + "\" xmlns:tns=\"" + DEFAULT_NAMESPACE
        + "\" targetNamespace=\"" + DEFAULT_NAMESPACE + "\" elementFormDefault=\"qualified\"/>";
  }

  /** The location resolved against the base location; the location itself when either is no URI. */
  static String resolveLocation(String base, String location) {
    if (base == null || location == null) {
      return location;
    }
    try {
      return URI.create(base).resolve(location).toString();
    } catch (RuntimeException e) {
      return location;
    }
  }

  /** Parses a source namespace-aware. */
  static Document parse(DefinitionSetSource source) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    InputSource is = new InputSource(new StringReader(source.getSourceText()));
    is.setSystemId(source.getLocation());
    return factory.newDocumentBuilder().parse(is);
  }

  static boolean isWSDL(Document document) {
    Element root = document.getDocumentElement();
    return NS_URI_WSDL.equals(root.getNamespaceURI()) && "definitions".equals(root.getLocalName());
  }

  /**
   * The text of a schema element of a WSDL document as a document of its own: the namespaces
   * declared on its ancestors are declared on it.
   */
  static String schemaText(Element schema) throws Exception {
    Element copy = (Element) schema.cloneNode(true);
    for (Node n = schema.getParentNode(); n instanceof Element; n = n.getParentNode()) {
      NamedNodeMap attributes = n.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
        Attr attr = (Attr) attributes.item(i);
        if ("http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI()) && !copy.hasAttribute(attr.getName())) {
          copy.setAttributeNS(attr.getNamespaceURI(), attr.getName(), attr.getValue());
        }
      }
    }
    return toText(copy);
  }

  static String toText(Node node) throws Exception {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter writer = new StringWriter();
    transformer.transform(new DOMSource(node), new StreamResult(writer));
    return writer.toString();
  }
}
