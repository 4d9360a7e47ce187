package com.telrator.common.xml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The namespace prefixes of a document (a model, say), both ways.
 */
public class NamespacePrefixMapper {

  private final Map<String, String> uriByPrefix = new LinkedHashMap<String, String>();
  private final Map<String, String> prefixByUri = new LinkedHashMap<String, String>();

  public void put(String prefix, String namespaceURI) {
    uriByPrefix.put(prefix, namespaceURI);
    prefixByUri.put(namespaceURI, prefix);
  }

  public String getNamespaceURI(String prefix) {
    return uriByPrefix.get(prefix);
  }

  public String getPrefix(String namespaceURI) {
    return prefixByUri.get(namespaceURI);
  }
}
