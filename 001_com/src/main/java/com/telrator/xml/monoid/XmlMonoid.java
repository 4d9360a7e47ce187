/*
 * Holds the values of one XML element described by a MetaObject and moves them between XML and
 * memory. Attribute values and child lists sit in maps keyed by the MetaObject's Attribute and
 * Element objects, which reach them through the package-private accessors. read fills them, or the
 * text, from an XmlReader positioned on the element and makes a new child object for each child
 * element; write emits the same shape, with the attributes before the start tag and the children
 * after any text.
 */
package com.telrator.xml.monoid;

import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An object that is read from and written to one XML element: the attributes and child elements
 * declared on its MetaObject, or its text when it declares no elements.
 */
public abstract class XmlMonoid {

  /**
   * A missing key means the object has no value of its own; setAttributeValue removes the key when
   * given null.
   */
  private final Map<Attribute, String> attributeValues = new HashMap<Attribute, String>();
  private final Map<Element, List<XmlMonoid>> elementValues = new HashMap<Element, List<XmlMonoid>>();
  private String textValue;
  private String elementName;
  private String elementNamespace;

  public abstract MetaObject getMetaObject();

  String getAttributeValue(Attribute attribute) {
    return attributeValues.get(attribute);
  }

  void setAttributeValue(Attribute attribute, String value) {
    if (value == null) {
      attributeValues.remove(attribute);
    } else {
      attributeValues.put(attribute, value);
    }
  }

  /**
   * An empty list is created and stored on first access, so callers such as Element.add can add to
   * the returned list directly.
   */
  List<XmlMonoid> getElementValues(Element element) {
    List<XmlMonoid> list = elementValues.get(element);
    if (list == null) {
      list = new ArrayList<XmlMonoid>();
      elementValues.put(element, list);
    }
    return list;
  }

  public String getTextValue() {
    return textValue;
  }

  public XmlMonoid setTextValue(String textValue) {
    this.textValue = textValue;
    return this;
  }

  public String getElementName() {
    return elementName;
  }

  public void setElementName(String elementName) {
    this.elementName = elementName;
  }

  public String getElementNamespace() {
    return elementNamespace != null ? elementNamespace : getMetaObject().getNameSpace();
  }

  public void setElementNamespace(String elementNamespace) {
    this.elementNamespace = elementNamespace;
  }

  /**
   * Reads the element the reader stands on into this object; read-only attributes that have a
   * value keep it, and the child elements replace the ones held.
   */
  public void read(XmlReader reader) throws XmlException {
    MetaObject meta = getMetaObject();
    // Name and namespace come from the reader only when none is set; a child gets both before its
    // read.
    if (elementName == null) {
      elementName = reader.getName();
      elementNamespace = reader.getNamespaceURI();
    }
    for (Attribute a : meta.getAttributes()) {
      // The element's namespace is passed, so an unqualified attribute is taken first and one in
      // that namespace second.
      String v = Attribute.readAttributeValue(reader, a.getName(), reader.getNamespaceURI(), false);
      if (v != null && !(a.isReadOnly() && a.hasValue(this))) {
        a.setValue(this, v);
      }
      // getValue falls back to the default value, so a default satisfies a required attribute.
      if (a.isRequired() && a.getValue(this) == null) {
        throw new XmlException("Attribute " + a.getName() + " is required on element " + reader.getName() + ".");
      }
    }
    // Without declared elements the object holds the element's character content and reads no
    // children.
    if (meta.getElements().isEmpty()) {
      textValue = reader.getAllCharacters();
      return;
    }
    for (Element e : meta.getElements()) {
      e.clear(this);
    }
    for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
      // Children are matched by local name only; their namespace is not checked.
      Element e = meta.getElement(reader.getName());
      if (e == null) {
        throw new XmlException("Element {" + reader.getNamespaceURI() + "}" + reader.getName() + " is not expected in "
            + elementName + ".");
      }
      XmlMonoid child = e.getValueMeta().newInstance();
      child.setElementName(reader.getName());
      child.setElementNamespace(reader.getNamespaceURI());
      child.read(reader);
      e.getValueList(this).add(child);
    }
    // Counts are checked only after all children are read. Example: with minOccurs 1 and maxOccurs
    // 1, two children give "occurs 2 times".
    for (Element e : meta.getElements()) {
      int n = e.getValueList(this).size();
      if (n < e.getMinOccurs() || n > e.getMaxOccurs()) {
        throw new XmlException("Element " + e.getName() + " occurs " + n + " times in " + elementName + ".");
      }
    }
  }

  /** Writes this object as an element, its attributes first. */
  public void write(XmlWriter writer) throws XmlException {
    MetaObject meta = getMetaObject();
    String name = elementName;
    if (name == null) {
      // Without an element name, the class's simple name with a lowercase first letter is used,
      // e.g. OrderItem becomes orderItem.
      String s = meta.getType().getSimpleName();
      name = Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
    String ns = getElementNamespace();
    for (Attribute a : meta.getAttributes()) {
      // getValue includes defaults, so defaulted attributes are written too, always unqualified.
      String v = a.getValue(this);
      if (v != null) {
        writer.writeAttribute(a.getName(), v);
      }
    }
    writer.writeStartElement(name, ns);
    // Text, when set, is written before any children.
    if (textValue != null) {
      writer.writeCharacters(textValue);
    }
    for (Element e : meta.getElements()) {
      for (XmlMonoid child : e.getValueList(this)) {
        if (child.getElementName() == null) { // added to the list itself: named as Element.add names it
          child.setElementName(e.getName());
          child.setElementNamespace(meta.getNameSpace());
        }
        child.write(writer);
      }
    }
    writer.writeEndElement(name, ns);
  }
}
