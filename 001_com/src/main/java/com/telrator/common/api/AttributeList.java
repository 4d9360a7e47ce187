package com.telrator.common.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of attributes with at most one attribute of a name.
 */
public class AttributeList implements Iterable<Attribute> {

  static final Comparator<Attribute> BY_NAME = new Comparator<Attribute>() {
    public int compare(Attribute a, Attribute b) {
      return a.getName().compareTo(b.getName());
    }
  };

  private final List<Attribute> attributes = new ArrayList<Attribute>();

  public AttributeList() {
  }

  /** A list of the map's entries, each typed from its value. */
  public AttributeList(Map map) {
    addMap(map);
  }

  /** Adds the attribute, replacing one of the same name. */
  public void add(Attribute attr) {
    int i = indexOf(attr.getName());
    if (i < 0)
      attributes.add(attr);
    else
      attributes.set(i, attr);
  }

  /** Puts the attribute in place of the one of the same name, or adds it. */
  public void replace(Attribute attr) {
    add(attr);
  }

  public void add(String name, int type, Object value) {
    add(new Attribute(name, type, value));
  }

  public void addAll(AttributeList list) {
    for (Attribute a : list.attributes)
      add(a);
  }

  public void addMap(Map map) {
    if (map == null)
      return;
    for (Object o : map.entrySet()) {
      Map.Entry e = (Map.Entry) o;
      add(new Attribute(String.valueOf(e.getKey()), e.getValue()));
    }
  }

  /** Puts the attributes of the list in place of those of the same name and adds the others. */
  public void replaceAll(AttributeList list) {
    addAll(list);
  }

  public Attribute remove(String name) {
    int i = indexOf(name);
    return i < 0 ? null : attributes.remove(i);
  }

  public Attribute get(String name) {
    int i = indexOf(name);
    return i < 0 ? null : attributes.get(i);
  }

  public Attribute get(int index) {
    return attributes.get(index);
  }

  public String getName(int index) {
    return attributes.get(index).getName();
  }

  /** The value of the named attribute, null if there is none. */
  public Object getValue(String name) {
    Attribute a = get(name);
    return a == null ? null : a.getValue();
  }

  public Object getValue(int index) {
    return attributes.get(index).getValue();
  }

  public int size() {
    return attributes.size();
  }

  public Iterator<Attribute> iterator() {
    return attributes.iterator();
  }

  public void sortOnName() {
    Collections.sort(attributes, BY_NAME);
  }

  /** The values by name, in the order of the list. */
  public Map<String, Object> convertToMap() {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    for (Attribute a : attributes)
      map.put(a.getName(), a.getValue());
    return map;
  }

  private int indexOf(String name) {
    for (int i = 0; i < attributes.size(); i++) {
      String n = attributes.get(i).getName();
      if (n == null ? name == null : n.equals(name))
        return i;
    }
    return -1;
  }

  @Override
  public String toString() {
    return attributes.toString();
  }
}
