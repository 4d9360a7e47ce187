package com.telrator.common.ws;

import com.telrator.common.repository.DefinitionSetSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ws.commons.schema.resolver.URIResolver;
import org.apache.xerces.dom.DOMInputImpl;
import org.w3c.dom.Document;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves the schema documents a schema imports or includes among the sources of a definition
 * set, never from the network: by location (as written, or resolved against the importing
 * document), else by target namespace. It serves both XmlSchema and Xerces. External entities and
 * DTDs read as empty.
 */
public class SchemaResolver implements URIResolver, LSResourceResolver, EntityResolver {

  private static final String[] BUILT_IN_NAMESPACES = {
    SchemaConstants.NS_URI_XSD,
    "http://www.w3.org/2001/XMLSchema-instance",
    "http://www.w3.org/XML/1998/namespace"
  };

  private final List<DefinitionSetSource> sources = new ArrayList<DefinitionSetSource>();
  private final Map<String, DefinitionSetSource> byNamespace = new HashMap<String, DefinitionSetSource>();

  public SchemaResolver(List<DefinitionSetSource> schemaSources) throws Exception {
    for (DefinitionSetSource source : schemaSources) {
      add(source);
    }
  }

  /** Adds a schema document; the first one of a target namespace answers for that namespace. */
  void add(DefinitionSetSource source) throws Exception {
    sources.add(source);
    Document document = ImportUtils.parse(source);
    String namespace = document.getDocumentElement().getAttribute("targetNamespace");
    if (!byNamespace.containsKey(namespace)) {
      byNamespace.put(namespace, source);
    }
  }

  List<DefinitionSetSource> getSources() {
    return sources;
  }

  public static boolean isBuiltInNamespace(String namespace) {
    for (String builtIn : BUILT_IN_NAMESPACES) {
      if (builtIn.equals(namespace)) {
        return true;
      }
    }
    return false;
  }

  /** The source of the document, or null. */
  public DefinitionSetSource find(String namespace, String location, String baseLocation) {
    if (location != null && location.length() > 0) {
      String resolved = withoutFileScheme(ImportUtils.resolveLocation(baseLocation, location));
      for (DefinitionSetSource source : sources) {
        if (location.equals(source.getLocation()) || resolved.equals(withoutFileScheme(source.getLocation()))) {
          return source;
        }
      }
    }
    return namespace != null ? byNamespace.get(namespace) : null;
  }

  /** Xerces makes a location such as /a/b.xsd into file:///a/b.xsd; this undoes it. */
  private static String withoutFileScheme(String location) {
    return location != null && location.startsWith("file:") ? location.substring(5).replaceFirst("^//+", "/") : location;
  }

  public InputSource resolveEntity(String namespace, String schemaLocation, String baseUri) {
    DefinitionSetSource source = find(namespace, schemaLocation, baseUri);
    if (source == null) {
      return null;
    }
    InputSource is = new InputSource(new StringReader(source.getSourceText()));
    is.setSystemId(source.getLocation());
    return is;
  }

  public InputSource resolveEntity(String publicId, String systemId) {
    return new InputSource(new StringReader(""));
  }

  public LSInput resolveResource(String type, String namespace, String publicId, String systemId, String baseURI) {
    if (!SchemaConstants.NS_URI_XSD.equals(type)) {
      return new DOMInputImpl(publicId, systemId, baseURI, new StringReader(""), null);
    }
    DefinitionSetSource source = find(namespace, systemId, baseURI);
    if (source == null) {
      return null;
    }
    return new DOMInputImpl(publicId, source.getLocation(), null, source.getSourceText(), null);
  }
}
