package com.telrator.xml.monoid;

import java.util.List;

/**
 * A child element declared on a MetaObject; its values are XmlMonoids of the value MetaObject,
 * held by the owning instance in document order.
 */
public class Element {

  private final MetaObject owner;
  private final MetaObject valueMeta;
  private final String name;
  private final int minOccurs;
  private final int maxOccurs;

  public Element(MetaObject owner, MetaObject valueMeta, String name) {
    this(owner, valueMeta, name, 0, Integer.MAX_VALUE);
  }

  public Element(MetaObject owner, MetaObject valueMeta, String name, int minOccurs, int maxOccurs) {
    this.owner = owner;
    this.valueMeta = valueMeta;
    this.name = name;
    this.minOccurs = minOccurs;
    this.maxOccurs = maxOccurs;
    owner.addElement(this);
  }

  public String getName() {
    return name;
  }

  public MetaObject getValueMeta() {
    return valueMeta;
  }

  public int getMinOccurs() {
    return minOccurs;
  }

  public int getMaxOccurs() {
    return maxOccurs;
  }

  /** The values of the instance; changes go to the instance. */
  public List<XmlMonoid> getValueList(XmlMonoid inst) {
    return inst.getElementValues(this);
  }

  /** Adds a new value and returns it. */
  public XmlMonoid add(XmlMonoid inst) {
    return add(inst, valueMeta.newInstance());
  }

  public XmlMonoid add(XmlMonoid inst, XmlMonoid value) {
    if (value.getElementName() == null) {
      value.setElementName(name);
      value.setElementNamespace(owner.getNameSpace());
    }
    getValueList(inst).add(value);
    return value;
  }

  public XmlMonoid get(XmlMonoid inst, int index) {
    return getValueList(inst).get(index);
  }

  public void remove(XmlMonoid inst, int index) {
    getValueList(inst).remove(index);
  }

  public void remove(XmlMonoid inst, XmlMonoid value) {
    getValueList(inst).remove(value);
  }

  public void clear(XmlMonoid inst) {
    getValueList(inst).clear();
  }

  /** Replaces the values by those of the list. */
  public void copy(XmlMonoid inst, List<? extends XmlMonoid> values) {
    clear(inst);
    for (XmlMonoid value : values) {
      add(inst, value);
    }
  }

  /** The first value, null if there is none. */
  public XmlMonoid getElementValue(XmlMonoid inst) {
    List<XmlMonoid> list = getValueList(inst);
    return list.isEmpty() ? null : list.get(0);
  }

  /** The first value, added when there is none. */
  public XmlMonoid getElementValueAdd(XmlMonoid inst) {
    XmlMonoid value = getElementValue(inst);
    return value != null ? value : add(inst);
  }

  public void setElementValue(XmlMonoid inst, XmlMonoid value) {
    clear(inst);
    if (value != null) {
      add(inst, value);
    }
  }

  /** The text of the first value, null if there is none. */
  public String getTextValue(XmlMonoid inst) {
    XmlMonoid value = getElementValue(inst);
    return value == null ? null : value.getTextValue();
  }

  /** Sets the text of the single value; null removes the element. */
  public void setTextValue(XmlMonoid inst, String text) {
    if (text == null) {
      clear(inst);
    } else {
      getElementValueAdd(inst).setTextValue(text);
    }
  }

  public Boolean getBooleanValue(XmlMonoid inst) {
    String text = getTextValue(inst);
    if (text == null) {
      return null;
    }
    text = text.trim();
    return Boolean.valueOf("true".equals(text) || "1".equals(text));
  }

  public void setBooleanValue(XmlMonoid inst, boolean value) {
    setTextValue(inst, String.valueOf(value));
  }

  public void setIntegerValue(XmlMonoid inst, int value) {
    setTextValue(inst, String.valueOf(value));
  }
}
