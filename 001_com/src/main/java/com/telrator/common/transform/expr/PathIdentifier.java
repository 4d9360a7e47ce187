package com.telrator.common.transform.expr;

import com.telrator.common.xml.NamespacePrefixMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A path in a transform: the names that lead from the transform to a node, a parameter of it and
 * the elements inside that parameter. Its text is the names joined by "/", a name being written as
 * "{namespace}name" or just "name".
 */
public class PathIdentifier implements Expression {

  private final List<Name> elements = new ArrayList<Name>();

  public PathIdentifier(Name... names) {
    Collections.addAll(elements, names);
  }

  public PathIdentifier(PathIdentifier parent, Name... names) {
    elements.addAll(parent.elements);
    Collections.addAll(elements, names);
  }

  /**
   * The path of a text such as "a/p:b/@c": a prefix before a name is taken from the prefixes, a
   * "{namespace}" as it stands. A null text is the empty path.
   */
  public PathIdentifier(String text, NamespacePrefixMapper prefixes) {
    parse(text == null ? "" : text, prefixes);
  }

  /** The path of its text. */
  public static PathIdentifier valueOf(String text) {
    PathIdentifier path = new PathIdentifier();
    path.parse(text, null);
    return path;
  }

  private void parse(String text, NamespacePrefixMapper prefixes) {
    int i = text.startsWith("/") ? 1 : 0;
    while (i < text.length()) {
      String namespace = null;
      if (text.charAt(i) == '{') {
        int close = text.indexOf('}', i);
        namespace = text.substring(i + 1, close);
        i = close + 1;
      }
      int end = text.indexOf('/', i);
      end = end < 0 ? text.length() : end;
      String name = text.substring(i, end);
      int colon = name.indexOf(':');
      if (namespace == null && prefixes != null && colon > 0) {
        String attribute = name.startsWith("@") ? "@" : "";
        namespace = prefixes.getNamespaceURI(name.substring(attribute.length(), colon));
        name = attribute + name.substring(colon + 1);
      }
      elements.add(new Name(namespace, name));
      i = end + 1;
    }
  }

  /** Whether the path begins with all the names of the other. */
  public boolean startsWith(PathIdentifier other) {
    return other.elements.size() <= elements.size() && elements.subList(0, other.elements.size()).equals(other.elements);
  }

  public List<Name> getPathElements() {
    return Collections.unmodifiableList(elements);
  }

  public int size() {
    return elements.size();
  }

  public Name getTailName() {
    return elements.isEmpty() ? null : elements.get(elements.size() - 1);
  }

  /** The path without its last name; null for the empty path. */
  public PathIdentifier getParentPath() {
    if (elements.isEmpty()) {
      return null;
    }
    PathIdentifier parent = new PathIdentifier();
    parent.elements.addAll(elements.subList(0, elements.size() - 1));
    return parent;
  }

  /** The names from the index on. */
  public PathIdentifier subPath(int start) {
    PathIdentifier sub = new PathIdentifier();
    sub.elements.addAll(elements.subList(Math.min(start, elements.size()), elements.size()));
    return sub;
  }

  public PathIdentifier append(Name name) {
    elements.add(name);
    return this;
  }

  public PathIdentifier append(PathIdentifier path) {
    elements.addAll(path.elements);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PathIdentifier && elements.equals(((PathIdentifier) o).elements);
  }

  @Override
  public int hashCode() {
    return elements.hashCode();
  }

  /** The names joined by "/", such as "a/{namespace}b/@c", as the constructors read it. */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < elements.size(); i++) {
      sb.append(i > 0 ? "/" : "").append(elements.get(i));
    }
    return sb.toString();
  }
}
