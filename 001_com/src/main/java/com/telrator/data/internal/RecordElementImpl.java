/*
 * Describes one element of a record type, with its name, data type, nullability, occurrence
 * bounds, direction, default and fixed values and hints. These are set through the setters or
 * copied from another RecordElement. copyFrom shares the other element's data type or, with
 * deepCopy, builds a new RecordDataTypeImpl for a record-typed element, reusing any type already
 * found in loopDetect. sizeof estimates the memory of the element and its data type, and an
 * identity map keeps it from counting an object twice.
 */
package com.telrator.data.internal;

import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * An element of a RecordDataTypeImpl.
 */
public class RecordElementImpl implements RecordElement
{
  private String name;
  private String qualifiedName;
  private DataType dataType;
  private int id;
  private byte nullable = 1;
  private int category;
  private Value defaultValue;
  private Value fixedValue;
  /**
   * Both occurrence bounds start at 1, so a new element occurs exactly once until set otherwise.
   */
  private int minOccurs = 1;
  private int maxOccurs = 1;
  /**
   * Bit set read by isInput and isOutput; 0 means no direction, which the OrNone checks also
   * accept.
   */
  private int direction;
  private String namespace;
  private String consoleDataHint;
  private int consoleDisplayHint;
  private String annotation;
  private String defaultValueExpression;

  public RecordElementImpl()
  {
  }

  /**
   * Only these four fields are set and the rest keep their defaults; qualifiedName may be null,
   * and getQualifiedName then falls back to name.
   */
  public RecordElementImpl(String name, String qualifiedName, DataType dataType, byte nullable)
  {
    this.name = name;
    this.qualifiedName = qualifiedName;
    this.dataType = dataType;
    this.nullable = nullable;
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  /** The qualified name, or the plain name when none was given. */
  public String getQualifiedName() { return qualifiedName != null ? qualifiedName : name; }
  public void setQualifiedName(String qualifiedName) { this.qualifiedName = qualifiedName; }
  public DataType getDataType() { return dataType; }
  public void setDataType(DataType dataType) { this.dataType = dataType; }
  public int getId() { return id; }
  public void setId(int id) { this.id = id; }
  /** 0 unknown, 1 nullable, 2 not null. */
  public byte isNullable() { return nullable; }
  public void setNullable(byte nullable) { this.nullable = nullable; }
  public int getCategory() { return category; }
  public void setCategory(int category) { this.category = category; }
  public Value getDefaultValue() { return defaultValue; }
  public void setDefaultValue(Value value) { defaultValue = value; }
  public Value getFixedValue() { return fixedValue; }
  public void setFixedValue(Value value) { fixedValue = value; }
  public int getMinOccurs() { return minOccurs; }
  public void setMinOccurs(int min) { minOccurs = min; }
  public int getMaxOccurs() { return maxOccurs; }
  public void setMaxOccurs(int max) { maxOccurs = max; }
  public int getDirection() { return direction; }
  public void setDirection(int direction) { this.direction = direction; }
  /**
   * Input tests bits 0x1 and 0x2, output tests 0x2, 0x4 and 0x8. So direction 2 counts as both, 1
   * only as input, and 4 or 8 only as output.
   */
  public boolean isInput() { return (direction & 3) != 0; }
  public boolean isInputOrNone() { return direction == 0 || isInput(); }
  public boolean isOutput() { return (direction & 0xe) != 0; }
  public boolean isOutputOrNone() { return direction == 0 || isOutput(); }
  public String getNamespace() { return namespace; }
  public void setNamespace(String namespace) { this.namespace = namespace; }
  public String getConsoleDataHint() { return consoleDataHint; }
  public void setConsoleDataHint(String dataHint) { consoleDataHint = dataHint; }
  public int getConsoleDisplayHint() { return consoleDisplayHint; }
  public void setConsoleDisplayHint(int displayHint) { consoleDisplayHint = displayHint; }
  public String getAnnotation() { return annotation; }
  public void setAnnotation(String annotation) { this.annotation = annotation; }
  public String getDefaultValueExpression() { return defaultValueExpression; }
  public void setDefaultValueExpression(String expression) { defaultValueExpression = expression; }

  public void copyFrom(RecordElement other)
  {
    copyFrom(other, false, true, true, null);
  }

  /**
   * Copies other into this element. With deepCopy the data type is cloned too (a record type
   * met again through loopDetect is shared, not cloned twice); keepNames copies the names and
   * keepDetails the default and fixed values, console hints and annotation.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public void copyFrom(RecordElement other, boolean deepCopy, boolean keepNames, boolean keepDetails, Map loopDetect)
  {
    if (keepNames)
    {
      name = other.getName();
      // This is read through getQualifiedName, so from a RecordElementImpl with no qualified name
      // the copy stores the plain name in qualifiedName.
      qualifiedName = other.getQualifiedName();
      namespace = other.getNamespace();
    }
    DataType type = other.getDataType();
    // Only record types are cloned; any other type stays shared even with deepCopy.
    if (deepCopy && type instanceof RecordDataType)
    {
      // With a null map nothing is looked up, so every record type met is cloned afresh.
      Object seen = loopDetect == null ? null : loopDetect.get(type);
      if (seen != null)
        type = (DataType) seen;
      else
      {
        // The clone gets a fresh id from DataTypeFactory and is handed keepNames, keepDetails and
        // loopDetect.
        RecordDataTypeImpl copy = new RecordDataTypeImpl(type.getName(), (RecordDataType) type, DataTypeFactory.getNewId(),
                                                         true, keepNames, keepDetails, loopDetect);
        type = copy;
      }
    }
    dataType = type;
    // These fields are copied whatever the flags, the id included, so the copy reports the same id
    // as other.
    id = other.getId();
    nullable = other.isNullable();
    category = other.getCategory();
    minOccurs = other.getMinOccurs();
    maxOccurs = other.getMaxOccurs();
    direction = other.getDirection();
    if (keepDetails)
    {
      // A null value stays null; only a present one goes through ValueFactory.copyValue.
      defaultValue = other.getDefaultValue() == null ? null : ValueFactory.copyValue(other.getDefaultValue());
      fixedValue = other.getFixedValue() == null ? null : ValueFactory.copyValue(other.getFixedValue());
      consoleDataHint = other.getConsoleDataHint();
      consoleDisplayHint = other.getConsoleDisplayHint();
      annotation = other.getAnnotation();
      defaultValueExpression = other.getDefaultValueExpression();
    }
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public int sizeof(IdentityHashMap isVisited)
  {
    // IdentityHashMap.put returns the previous mapping, so an element already visited adds 0 and
    // is not summed twice; with a null map there is no such check.
    if (isVisited != null && isVisited.put(this, 1) != null)
      return 0;
    // A fixed allowance for the object header, 7 int slots and 10 references. Only name and
    // annotation add their string contents; the other strings and the values add nothing here.
    int size = MemorySizeInfo.getMemorySize("Size.ObjectSize") + 7 * MemorySizeInfo.getMemorySize("Size.int")
      + 10 * MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize")
      + MemorySizeInfo.getMemorySizeOfString(name) + MemorySizeInfo.getMemorySizeOfString(annotation);
    if (dataType != null)
      size += dataType.sizeof(isVisited);
    return MemorySizeInfo.align8(size);
  }

  public String toString()
  {
    return name + " " + dataType;
  }
}
