package com.telrator.xml.monoid;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes a kind of XmlMonoid: its class, its namespace and the attributes and elements that
 * are declared on it.
 */
public class MetaObject {

  private final Class<? extends XmlMonoid> type;
  private final String nameSpace;
  private final List<Attribute> attributes = new ArrayList<Attribute>();
  private final List<Element> elements = new ArrayList<Element>();

  public MetaObject(Class<? extends XmlMonoid> type, String nameSpace) {
    this.type = type;
    this.nameSpace = nameSpace;
  }

  public String getNameSpace() {
    return nameSpace;
  }

  public Class<? extends XmlMonoid> getType() {
    return type;
  }

  /** A new instance of the class, through its constructor without arguments. */
  public XmlMonoid newInstance() {
    try {
      Constructor<? extends XmlMonoid> c = type.getDeclaredConstructor();
      c.setAccessible(true);
      return c.newInstance();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot create an instance of " + type.getName(), e);
    }
  }

  void addAttribute(Attribute attribute) {
    attributes.add(attribute);
  }

  void addElement(Element element) {
    elements.add(element);
  }

  public List<Attribute> getAttributes() {
    return attributes;
  }

  public List<Element> getElements() {
    return elements;
  }

  /** The element declared under the local name, null if there is none. */
  public Element getElement(String name) {
    for (Element e : elements) {
      if (e.getName().equals(name)) {
        return e;
      }
    }
    return null;
  }
}
