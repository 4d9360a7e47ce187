/*
 * Gives Saxon the schema sources for an imported namespace by parsing each location as a DOM
 * document. A location whose root is an XML Schema schema element is returned whole; in any other
 * document, such as a WSDL file, each nested schema element whose targetNamespace matches is
 * returned after the namespace declarations of its ancestors are copied onto it. Every source
 * keeps the resolved location as its system id, and any failure on any location ends the call with
 * an XPathException.
 */
package com.telrator.server.soa.runtime.implementation.xquery;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Resolves the schemas that an XQuery imports from WSDL files: the schemas of the target
 * namespace in the types of each WSDL location; a location that is a schema document itself is
 * taken whole.
 */
public class WSDLSchemaURIResolver implements SchemaURIResolver {

    private static final long serialVersionUID = 1L;
    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    /**
     * Not serialized; setConfiguration can supply it again.
     */
    private transient Configuration config;

    public WSDLSchemaURIResolver(Configuration config) {
        this.config = config;
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
        List<Source> sources = new ArrayList<Source>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Needed for getNamespaceURI, getLocalName and getElementsByTagNameNS to see
            // namespaces; without it the root test and the schema search below would find nothing.
            factory.setNamespaceAware(true);
            for (String location : locations) {
                // A relative location is resolved against the base URI: base "file:/a/q.xq" and
                // location "types.wsdl" give "file:/a/types.wsdl"; with no base the location is
                // parsed as given.
                String systemId = baseURI == null ? location : new URI(baseURI).resolve(location).toString();
                Document doc = factory.newDocumentBuilder().parse(systemId);
                Element root = doc.getDocumentElement();
                // A standalone schema is taken without checking its targetNamespace against the
                // one requested.
                if (XSD_NS.equals(root.getNamespaceURI()) && "schema".equals(root.getLocalName())) {
                    sources.add(new DOMSource(root, systemId));
                    continue;
                }
                // Finds schema elements at any depth, in document order, so every matching schema
                // of a WSDL types section is returned.
                NodeList schemas = doc.getElementsByTagNameNS(XSD_NS, "schema");
                for (int i = 0; i < schemas.getLength(); i++) {
                    Element schema = (Element) schemas.item(i);
                    String ns = schema.getAttribute("targetNamespace");
                    // A missing attribute reads as the empty string, so a null requested namespace
                    // matches only schemas without a targetNamespace.
                    if (targetNamespace == null ? ns.length() == 0 : targetNamespace.equals(ns)) {
                        // The declarations are copied in place, so the prefixes the schema uses
                        // from the enclosing WSDL still resolve once it is read on its own.
                        sources.add(new DOMSource(inheritNamespaces(schema), systemId));
                    }
                }
            }
        } catch (Exception e) {
            // One bad URI, unreadable location or parse error drops the sources gathered so far.
            throw new XPathException("Unable to read the schema of " + targetNamespace + ": " + e.getMessage(), e);
        }
        // Empty when no location held a matching schema.
        return sources.toArray(new Source[sources.size()]);
    }

    /** The schema element with the namespace declarations of the WSDL elements around it. */
    private static Element inheritNamespaces(Element schema) {
        // Walks from the parent up to the document element, stopping when the parent is the
        // Document node.
        for (Node n = schema.getParentNode(); n instanceof Element; n = n.getParentNode()) {
            org.w3c.dom.NamedNodeMap attrs = n.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node a = attrs.item(i);
                // Only xmlns declarations are copied, and a prefix already declared on the schema
                // is kept, so the schema's own or the nearest ancestor's declaration wins, as
                // ancestors are visited nearest first.
                if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())
                    && !schema.hasAttributeNS(a.getNamespaceURI(), a.getLocalName())) {
                    schema.setAttributeNS(a.getNamespaceURI(), a.getNodeName(), a.getNodeValue());
                }
            }
        }
        return schema;
    }
}
