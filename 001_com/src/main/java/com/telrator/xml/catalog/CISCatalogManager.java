/*
 * Loads an OASIS XML catalog from a URL into one ordered map from names to absolute locations.
 * parseCatalog parses the document into DOM, and read walks the root's children. read descends
 * into groups, records uri, system and public entries, and calls parseCatalog again for each
 * nextCatalog, so all catalogs fill the same map.
 */
package com.telrator.xml.catalog;

import com.telrator.xml.XmlException;
import com.telrator.xml.dom.DomUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An OASIS XML catalog of a deployed bundle: the uri, system and public entries map names to
 * locations, which resolve against the catalog's own location.
 */
public class CISCatalogManager {

  private static final String NS_CATALOG = "urn:oasis:names:tc:entity:xmlns:xml:catalog";

  /**
   * Insertion order is kept. A name met again replaces its location but keeps its first position.
   */
  private final Map<String, String> entries = new LinkedHashMap<String, String>();

  /** Reads the entries of the catalog and of the catalogs it names as next catalogs. */
  public void parseCatalog(URL catalogURL) throws XmlException {
    Document doc;
    try {
      InputStream in = catalogURL.openStream();
      try {
        InputSource source = new InputSource(in);
        // The system id gives the parser the catalog's own location as its base.
        source.setSystemId(catalogURL.toString());
        doc = DomUtils.parse(source, true, false, null);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new XmlException(e);
    } catch (SAXException e) {
      throw new XmlException(e);
    }
    read(doc.getDocumentElement(), catalogURL);
  }

  private void read(Element element, URL base) throws XmlException {
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Elements outside the catalog namespace, text and comments are skipped, and so are unknown
      // catalog elements below.
      if (n.getNodeType() != Node.ELEMENT_NODE || !NS_CATALOG.equals(n.getNamespaceURI())) {
        continue;
      }
      Element e = (Element) n;
      String name = e.getLocalName();
      try {
        if ("group".equals(name)) {
          read(e, base);
        } else if ("uri".equals(name)) {
          entries.put(e.getAttribute("name"), resolve(base, e.getAttribute("uri")));
        } else if ("system".equals(name)) {
          entries.put(e.getAttribute("systemId"), resolve(base, e.getAttribute("uri")));
        } else if ("public".equals(name)) {
          entries.put(e.getAttribute("publicId"), resolve(base, e.getAttribute("uri")));
        } else if ("nextCatalog".equals(name)) {
          parseCatalog(new URL(resolve(base, e.getAttribute("catalog"))));
        }
      } catch (IOException ex) {
        throw new XmlException(ex);
      }
    }
  }

  private static String resolve(URL base, String location) throws IOException {
    try {
      URI baseUri = base.toURI();
      // An opaque base such as a jar: URL cannot go through URI.resolve, which would return the
      // location unchanged, so URL resolution is used instead.
      if (baseUri.isOpaque()) {
        return new URL(base, location.replace(" ", "%20")).toString();
      }
      // For example, base file:/app/cat/catalog.xml and location "my schema.xsd" give
      // file:/app/cat/my%20schema.xsd. Spaces are encoded first because the URI constructor
      // rejects them.
      return baseUri.resolve(new URI(location.replace(" ", "%20"))).toString();
    } catch (java.net.URISyntaxException e) {
      throw new IOException(e);
    }
  }
}
