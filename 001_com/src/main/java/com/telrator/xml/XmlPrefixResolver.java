package com.telrator.xml;

import org.apache.xml.utils.PrefixResolverDefault;
import org.w3c.dom.Node;

/**
 * Resolves the given prefixes to their namespaces first, and any other prefix through the
 * declarations in scope at the node.
 */
public class XmlPrefixResolver extends PrefixResolverDefault {

  private final String[] prefixes;
  private final String[] namespaces;

  public XmlPrefixResolver(Node node, String[] prefixes, String[] namespaces) {
    super(node);
    this.prefixes = prefixes;
    this.namespaces = namespaces;
  }

  public String getNamespaceForPrefix(String prefix) {
    for (int i = 0; i < prefixes.length; i++) {
      if (prefixes[i].equals(prefix)) {
        return namespaces[i];
      }
    }
    return super.getNamespaceForPrefix(prefix);
  }

  public String getNamespaceForPrefix(String prefix, Node context) {
    for (int i = 0; i < prefixes.length; i++) {
      if (prefixes[i].equals(prefix)) {
        return namespaces[i];
      }
    }
    return super.getNamespaceForPrefix(prefix, context);
  }
}
