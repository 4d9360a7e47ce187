package com.telrator.common.xml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The namespace prefixes of a document (a model, say), both ways.
 */
public class NamespacePrefixMapper {

  private final Map<String, String> uriByPrefix = new LinkedHashMap<String, String>();
  private final Map<String, String> prefixByUri = new LinkedHashMap<String, String>();

  private void put(String prefix, String namespaceURI) {
    uriByPrefix.put(prefix, namespaceURI);
    prefixByUri.put(namespaceURI, prefix);
  }

  /** The prefix of the namespace; a new one (ns1, ns2, ...) when it has none yet. */
  public String getOrCreatePrefix(String namespaceURI) {
    String prefix = prefixByUri.get(namespaceURI);
    if (prefix == null) {
      int n = uriByPrefix.size() + 1;
      while (uriByPrefix.containsKey("ns" + n)) {
        n++;
      }
      prefix = "ns" + n;
      put(prefix, namespaceURI);
    }
    return prefix;
  }

  public String getNamespaceURI(String prefix) {
    return uriByPrefix.get(prefix);
  }

  public String getPrefix(String namespaceURI) {
    return prefixByUri.get(namespaceURI);
  }
}
