/*
 * Describes one named element of a transform signature: its path, value type and occurrence
 * bounds. Children are not stored; getChildElements builds them fresh from the record fields of
 * the element's data type on every call. findElement uses those children to search a tree of
 * elements depth-first by path.
 */
package com.telrator.common.transform.model;

import com.telrator.common.transform.expr.Name;
import com.telrator.common.transform.expr.PathIdentifier;
import com.telrator.common.transform.expr.types.canonical.ProjectedValueType;
import com.telrator.common.transform.expr.types.canonical.ValueType;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.wrapper.ElementWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a transform signature: its name, path, item type and occurrence bounds
 * (Integer.MAX_VALUE is unbounded). The elements of a record type are its children, an attribute
 * (category 1) named "@name".
 */
public class TmElement implements ElementWrapper {

  private final Name name;
  private final PathIdentifier path;
  /**
   * This is the only mutable field, so setDataType changes the children built by later
   * getChildElements calls.
   */
  private ValueType dataType;
  private final int minOccurs;
  private final int maxOccurs;

  public TmElement(PathIdentifier path, Name name, ValueType dataType, int minOccurs, int maxOccurs) {
    this.path = path;
    this.name = name;
    this.dataType = dataType;
    this.minOccurs = minOccurs;
    this.maxOccurs = maxOccurs;
  }

  public Name getName() {
    return name;
  }

  public PathIdentifier getPath() {
    return path;
  }

  public ValueType getDataType() {
    return dataType;
  }

  public void setDataType(ValueType dataType) {
    this.dataType = dataType;
  }

  public ProjectedValueType getAsProjectedValueType() {
    return new ProjectedValueType(dataType);
  }

  public int getMinOccurs() {
    return minOccurs;
  }

  public int getMaxOccurs() {
    return maxOccurs;
  }

  /**
   * Only a maximum of exactly 1 counts, so an optional element with bounds 0..1 is still a
   * singleton.
   */
  public boolean isSingleton() {
    return maxOccurs == 1;
  }

  /** The element at the path: the root itself or one below it; null when the path leads elsewhere. */
  public static ElementWrapper findElement(ElementWrapper root, PathIdentifier path) {
    if (root.getPath().equals(path)) {
      return root;
    }
    // Stops the search early when the path does not start with this element's path, so no children
    // are built for it.
    if (!path.startsWith(root.getPath())) {
      return null;
    }
    for (ElementWrapper child : root.getChildElements()) {
      ElementWrapper found = findElement(child, path);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  public List<ElementWrapper> getChildElements() {
    // Returns new TmElement objects on each call. A null data type or one that is not a record
    // gives an empty list.
    List<ElementWrapper> children = new ArrayList<ElementWrapper>();
    DataType type = dataType != null ? dataType.getDataType() : null;
    if (type instanceof RecordDataType) {
      RecordDataType record = (RecordDataType) type;
      for (int i = 0; i < record.getNumElements(); i++) {
        RecordElement element = record.getElement(i);
        // A field of category 1 gets an "@" prefix, so field "id" under "/p" gets the path
        // "/p/@id".
        Name childName = new Name(element.getNamespace(), element.getCategory() == 1 ? "@" + element.getName() : element.getName());
        children.add(new TmElement(new PathIdentifier(getPath(), childName), childName,
            new ValueType(element.getDataType()), element.getMinOccurs(), element.getMaxOccurs()));
      }
    }
    return children;
  }
}
