/*
 * Describes the structure of a table, tree or procedure as an ordered list of elements with names,
 * types, directions and other details, and builds values of that shape with createValue and
 * createValueArray. Each setter, add and delete calls checkWritable before it changes anything,
 * and the per-index accessors reach the element through getElement(int). Name lookups follow the
 * caseSensitive flag. getPathElements, getAllChildPaths, appendTypeString and sizeof all recurse
 * into elements whose type is itself a record type. For a procedure, getInputType and
 * getOutputType build new tree types that share the element objects selected by direction.
 */
package com.telrator.data.internal;

import com.telrator.common.repository.Path;
import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A record data type held as a list of RecordElementImpl: a table (4097), tree (4098) or
 * procedure (4099).
 */
public class RecordDataTypeImpl extends AbstractDataType implements RecordDataType
{
  /**
   * The order matters: the per-index accessors and createValueArray use positions in this list.
   */
  protected final List<RecordElement> elements = new ArrayList<RecordElement>();
  protected boolean caseSensitive;
  /**
   * The array passed to setPrimaryKey is stored as given, and getPrimaryKey returns that same
   * array.
   */
  protected int[] primaryKey;

  public RecordDataTypeImpl(String name, int baseType, int id)
  {
    super(name, baseType, id);
  }

  /** A copy of other: its elements are copied, their types shared. */
  public RecordDataTypeImpl(String name, RecordDataType other, int id)
  {
    // This is a shallow copy: no deep copy and no loop map, with names and details kept.
    this(name, other, id, false, true, true, null);
  }

  /**
   * A copy of other; with deepCopy the record types of its elements are copied as well, each
   * once: loopDetect maps the types already copied to their copies.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public RecordDataTypeImpl(String name, RecordDataType other, int id, boolean deepCopy, boolean keepNames,
                            boolean keepDetails, Map loopDetect)
  {
    super(name, other.getBaseType(), id);
    copyCommon(other);
    caseSensitive = other.isCaseSensitive();
    primaryKey = other.getPrimaryKey();
    // The entry goes in before the elements are copied, so other already maps to this copy while
    // its elements are being copied.
    if (loopDetect != null)
      loopDetect.put(other, this);
    for (int i = 0; i < other.getNumElements(); i++)
    {
      RecordElementImpl element = new RecordElementImpl();
      element.copyFrom(other.getElement(i), deepCopy, keepNames, keepDetails, loopDetect);
      elements.add(element);
    }
  }

  public boolean isCaseSensitive() { return caseSensitive; }
  public void setCaseSensitive(boolean caseSensitive) { checkWritable(); this.caseSensitive = caseSensitive; }
  public int getNumElements() { return elements.size(); }

  /** Adds blank elements or drops the last ones until there are num. */
  public void setNumElements(int num)
  {
    checkWritable();
    // Elements are removed from the end, and new ones are made with the no-argument
    // RecordElementImpl constructor.
    while (elements.size() > num)
      elements.remove(elements.size() - 1);
    while (elements.size() < num)
      elements.add(new RecordElementImpl());
  }

  public RecordElement getElement(int num) { return elements.get(num); }
  public RecordElement[] getElements() { return elements.toArray(new RecordElement[elements.size()]); }
  public Iterator<RecordElement> iterator() { return elements.iterator(); }

  public RecordElement getElement(String name)
  {
    return getElement(name, caseSensitive);
  }

  /** An exact match first; else, when not case-sensitive, the one match that ignores case. */
  public RecordElement getElement(String name, boolean caseSensitive)
  {
    // The exact pass runs first even when case is ignored, so an exact name wins over names that
    // differ only in case.
    for (RecordElement e : elements)
      if (e.getName() != null && e.getName().equals(name))
        return e;
    if (caseSensitive)
      return null;
    RecordElement found = null;
    for (RecordElement e : elements)
    {
      if (e.getName() != null && e.getName().equalsIgnoreCase(name))
      {
        // Names that match only when case is ignored make the lookup ambiguous and raise an error
        // instead of picking one: with elements Id and ID, looking up id throws.
        if (found != null)
          throw new DataRuntimeException(1900057, name, e.getName(), found.getName());
        found = e;
      }
    }
    return found;
  }

  public int getElementIndex(String elementName)
  {
    RecordElement e = getElement(elementName);
    // The result is -1 when no element matches; an ambiguity error from getElement is passed on.
    return e == null ? -1 : elements.indexOf(e);
  }

  /** The elements along path, one a part; null when a part is not found. */
  public RecordElement[] getPathElements(Path path)
  {
    // Each part is looked up in the record type reached by the part before it, using that type's
    // own case rule.
    RecordElement[] result = new RecordElement[path.getNumParts()];
    RecordDataType type = this;
    for (int i = 0; i < result.length; i++)
    {
      if (type == null)
        return null;
      result[i] = type.getElement(path.getPart(i));
      if (result[i] == null)
        return null;
      // When an element's type is not a record type, any part after it makes the whole result
      // null.
      type = result[i].getDataType() instanceof RecordDataType ? (RecordDataType) result[i].getDataType() : null;
    }
    return result;
  }

  public String getElementName(int num) { return getElement(num).getName(); }
  public void setElementName(int num, String name) { checkWritable(); getElement(num).setName(name); }
  public DataType getElementType(int num) { return getElement(num).getDataType(); }
  public void setElementType(int num, DataType type) { checkWritable(); getElement(num).setDataType(type); }
  public int getElementDirection(int num) { return getElement(num).getDirection(); }
  public void setElementDirection(int num, int direction) { checkWritable(); getElement(num).setDirection(direction); }
  public int getElementId(int num) { return getElement(num).getId(); }
  public void setElementId(int num, int id) { checkWritable(); getElement(num).setId(id); }
  public byte isElementNullable(int num) { return getElement(num).isNullable(); }
  public void setElementNullable(int num, byte nullable) { checkWritable(); getElement(num).setNullable(nullable); }
  public int getElementCategory(int num) { return getElement(num).getCategory(); }
  public void setElementCategory(int num, int category) { checkWritable(); getElement(num).setCategory(category); }
  public String getElementNamespace(int num) { return getElement(num).getNamespace(); }
  public void setElementNamespace(int num, String ns) { checkWritable(); getElement(num).setNamespace(ns); }
  public Value getFixedValue(int num) { return getElement(num).getFixedValue(); }
  public void setFixedValue(int num, Value value) { checkWritable(); getElement(num).setFixedValue(value); }
  public Value getDefaultValue(int num) { return getElement(num).getDefaultValue(); }
  public void setDefaultValue(int num, Value value) { checkWritable(); getElement(num).setDefaultValue(value); }
  public int getMinOccurs(int num) { return getElement(num).getMinOccurs(); }
  public void setMinOccurs(int num, int minOccurs) { checkWritable(); getElement(num).setMinOccurs(minOccurs); }
  public int getMaxOccurs(int num) { return getElement(num).getMaxOccurs(); }
  public void setMaxOccurs(int num, int maxOccurs) { checkWritable(); getElement(num).setMaxOccurs(maxOccurs); }
  public int[] getPrimaryKey() { return primaryKey; }
  public void setPrimaryKey(int[] primaryKey) { checkWritable(); this.primaryKey = primaryKey; }

  public void addElement(RecordElement element)
  {
    checkWritable();
    elements.add(element);
  }

  public RecordElement addElement(String name, DataType type, int id)
  {
    RecordElement e = addElement(name, null, type, (byte) 1);
    e.setId(id);
    return e;
  }

  public RecordElement addElement(String name, DataType type, byte nullable)
  {
    return addElement(name, null, type, nullable);
  }

  public RecordElement addElement(String name, String qualifiedName, DataType type, byte nullable)
  {
    RecordElementImpl e = new RecordElementImpl(name, qualifiedName, type, nullable);
    addElement(e);
    return e;
  }

  public RecordElement addElement(String name, String qualifiedName, DataType type, byte nullable, int category,
                                  int minOccurs, int maxOccurs)
  {
    RecordElement e = addElement(name, qualifiedName, type, nullable);
    e.setCategory(category);
    e.setMinOccurs(minOccurs);
    e.setMaxOccurs(maxOccurs);
    return e;
  }

  public void deleteElement(RecordElement element)
  {
    checkWritable();
    elements.remove(element);
  }

  public void deleteElement(int index)
  {
    checkWritable();
    elements.remove(index);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public List getAllChildPaths()
  {
    // Only leaf paths are collected. A leaf element gives a one-part path, and a record element
    // gives its children's paths with its own name put in front, so a record a with leaves b and c
    // gives [a, b] and [a, c].
    List paths = new ArrayList();
    for (RecordElement element : elements)
    {
      if (element.getDataType() instanceof RecordDataType)
      {
        List childPaths = ((RecordDataType) element.getDataType()).getAllChildPaths();
        Path.prependAllPathsWithPart(childPaths, element.getName());
        paths.addAll(childPaths);
      }
      else
        paths.add(new Path(element.getName()));
    }
    return paths;
  }

  /** For a procedure, a tree of its parameters that are input: directions 1 IN and 2 INOUT. */
  public RecordDataType getInputType()
  {
    // Any base type other than a procedure has no input type and gives null.
    return baseType == 4099 ? directionType(3) : null;
  }

  /** For a procedure, a tree of its parameters that are output: directions 2 INOUT, 4 OUT and 8 RETURN. */
  public RecordDataType getOutputType()
  {
    return baseType == 4099 ? directionType(0xe) : null;
  }

  private RecordDataType directionType(int directions)
  {
    // The new tree type has no name and a fresh id, and it holds the same element objects as this
    // type, so changing one of them also changes this procedure.
    RecordDataTypeImpl type = new RecordDataTypeImpl(null, 4098, DataTypeFactory.getNewId());
    for (RecordElement e : elements)
      if ((e.getDirection() & directions) != 0)
        type.elements.add(e);
    return type;
  }

  public boolean isSimple() { return false; }

  public Value createValue()
  {
    // Only a table gets a TableValue; a tree, a procedure or any other base type gets a TreeValue.
    if (baseType == 4097)
      return new TableValue(this, null);
    return new TreeValue(this);
  }

  public Value[] createValueArray()
  {
    Value[] values = new Value[elements.size()];
    // Each element gets one new value from its own type, in element order.
    for (int i = 0; i < values.length; i++)
      values[i] = elements.get(i).getDataType().createValue();
    return values;
  }

  protected String getTypeDisplayName()
  {
    switch (baseType)
    {
      case 4097: return "TABLE";
      case 4099: return "PROCEDURE";
      default: return "ROW";
    }
  }

  /** Writes the type and, indented one level deeper, each element with its type. */
  public void appendTypeString(StringBuffer buf, int indent)
  {
    buf.append(getTypeDisplayName());
    if (name != null)
      buf.append(' ').append(name);
    buf.append(" {");
    for (RecordElement e : elements)
    {
      buf.append('\n');
      // Element lines sit one level deeper than their type's braces: at indent 0, each element
      // line starts with two spaces and the closing brace with none.
      for (int i = 0; i <= indent; i++)
        buf.append("  ");
      buf.append(e.getName()).append(' ');
      // Direction 1 prints IN, 2 prints INOUT, and any other non-zero direction, 8 included,
      // prints OUT.
      if (e.getDirection() != 0)
        buf.append(e.getDirection() == 1 ? "IN " : e.getDirection() == 2 ? "INOUT " : "OUT ");
      // Nested record types are written in place and indented one level further.
      if (e.getDataType() instanceof RecordDataTypeImpl)
        ((RecordDataTypeImpl) e.getDataType()).appendTypeString(buf, indent + 1);
      else
        buf.append(e.getDataType() == null ? "null" : JdbcDataTypes.getBestJdbcDataTypeName(e.getDataType()));
    }
    buf.append('\n');
    for (int i = 0; i < indent; i++)
      buf.append("  ");
    buf.append('}');
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public int sizeof(IdentityHashMap isVisited)
  {
    // A type already in the map counts 0; with a null map nothing is skipped.
    if (isVisited != null && isVisited.containsKey(this))
      return 0;
    int size = super.sizeof(isVisited);
    for (RecordElement e : elements)
      size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize") + e.sizeof(isVisited);
    // The total is rounded up to a multiple of 8, so 52 becomes 56.
    return MemorySizeInfo.align8(size);
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    appendTypeString(buf, 0);
    return buf.toString();
  }
}
