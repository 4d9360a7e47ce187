/*
 * Parses WSDL 1.1 text into a DOM, checks that its root is wsdl:definitions and builds a
 * WsdlDefinitions from it. Each top-level wsdl:types yields a WsdlTypes with one XsSchema per
 * inline schema. Each wsdl:import is resolved against the importing document's location and parsed
 * from the matching given source. A map of documents read so far, keyed by absolute location, is
 * shared through the recursion, so a document reached twice, or through a cycle of imports, is
 * parsed once.
 */
package com.telrator.xml.wsdl;

import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.xml.XmlErrorHandler;
import com.telrator.xml.XmlException;
import com.telrator.xml.dom.DomUtils;
import com.telrator.xml.xs.XsSchema;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Hands out WSDL readers.
 */
public class WsdlReaderFactory {

  static final String NS_WSDL = "http://schemas.xmlsoap.org/wsdl/";
  static final String NS_XS = "http://www.w3.org/2001/XMLSchema";

  public static WsdlReader newInstance() {
    return new DomWsdlReader();
  }

  static class DomWsdlReader implements WsdlReader {

    public WsdlDefinitions parseDefinitions(String locationURL, String text) throws XmlException {
      // With no sources, an import is found only if it resolves to a location already read.
      return parse(locationURL, text, Collections.<DefinitionSetSource>emptyList(), new HashMap<String, WsdlDefinitions>());
    }

    public WsdlDefinitions parseDefinitions(String locationURL, List<DefinitionSetSource> sources) throws XmlException {
      if (sources == null || sources.isEmpty()) {
        throw new XmlException("There is no WSDL document to read.");
      }
      DefinitionSetSource main = sources.get(0);
      // The first source's own location wins over the argument.
      String location = main.getLocation() != null ? main.getLocation() : locationURL;
      return parse(location, main.getSourceText(), sources, new HashMap<String, WsdlDefinitions>());
    }

    private WsdlDefinitions parse(String locationURL, String text, List<DefinitionSetSource> sources,
                                  Map<String, WsdlDefinitions> read) throws XmlException {
      XmlErrorHandler handler = new XmlErrorHandler();
      Document doc = DomUtils.parse(text, true, false, handler);
      // Only the first reported parse error is thrown.
      if (handler.size() > 0) {
        throw new XmlException(handler.getErrors().get(0));
      }
      Element root = doc.getDocumentElement();
      if (!NS_WSDL.equals(root.getNamespaceURI()) || !"definitions".equals(root.getLocalName())) {
        throw new XmlException("The document at " + locationURL + " is not a WSDL document.");
      }
      WsdlDefinitions defs;
      try {
        defs = new WsdlDefinitions(doc, locationURL, text.getBytes("UTF-8"), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        throw new XmlException(1900016, new Object[] { "UTF-8" }, e);
      }
      // Registered before the children are walked, so an import leading back to this document
      // finds it in the map instead of parsing it again.
      if (locationURL != null) {
        read.put(locationURL, defs);
      }
      for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n.getNodeType() != Node.ELEMENT_NODE || !NS_WSDL.equals(n.getNamespaceURI())) {
          continue;
        }
        Element e = (Element) n;
        if ("types".equals(e.getLocalName())) {
          defs.getTypes().add(readTypes(e, locationURL));
        } else if ("import".equals(e.getLocalName())) {
          String location = e.getAttribute("location");
          String absolute = resolve(locationURL, location);
          WsdlDefinitions imported = read.get(absolute);
          if (imported == null) {
            for (DefinitionSetSource source : sources) {
              // A source is taken when its location resolves to the same absolute location and its
              // text looks like WSDL; an import with no match is left out of getImports().
              if (absolute.equals(resolve(locationURL, source.getLocation())) && isWsdl(source.getSourceText())) {
                imported = parse(absolute, source.getSourceText(), sources, read);
                break;
              }
            }
          }
          if (imported != null) {
            defs.getImports().add(new WsdlImport(e.getAttribute("namespace"), location, imported));
          }
        }
      }
      return defs;
    }

    private static boolean isWsdl(String text) {
      // A substring test on the raw text, not a parse.
      return text != null && text.contains(NS_WSDL) && text.contains("definitions");
    }

    private static String resolve(String base, String location) {
      if (location == null) {
        return "";
      }
      try {
        return base == null || base.length() == 0 ? location
            : new URI(base.replace(" ", "%20")).resolve(location.replace(" ", "%20")).toString();
      } catch (Exception e) {
        return location;
      }
    }

    /** Each inline schema becomes a document of its own, with the namespaces declared around it. */
    private WsdlTypes readTypes(Element typesElement, String locationURL) throws XmlException {
      WsdlTypes types = new WsdlTypes();
      for (Node n = typesElement.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n.getNodeType() != Node.ELEMENT_NODE || !NS_XS.equals(n.getNamespaceURI())
            || !"schema".equals(n.getLocalName())) {
          continue;
        }
        Document doc = DomUtils.newDocument();
        Element schema = (Element) doc.importNode(n, true);
        doc.appendChild(schema);
        // Namespace declarations of the enclosing elements are copied onto the schema, so prefixes
        // used in attribute values such as type="tns:Foo" still resolve in the standalone
        // document. Walking outward and skipping names already present lets the nearest
        // declaration win, and the walk stops at the Document node.
        for (Node p = n.getParentNode(); p != null && p.getNodeType() == Node.ELEMENT_NODE; p = p.getParentNode()) {
          NamedNodeMap attrs = p.getAttributes();
          for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()) && !schema.hasAttribute(a.getName())) {
              schema.setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
            }
          }
        }
        types.getSchemas().add(new XsSchema(doc, locationURL));
      }
      return types;
    }
  }
}
