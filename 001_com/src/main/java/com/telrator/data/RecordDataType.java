/*
 * Describes a data type made of named elements kept in order. Each element can be reached by index
 * or by name, and its settings are read and written through index-based accessors or through the
 * RecordElement objects the type iterates over. The shown code relies on that order: RecordData
 * lists names from 0 to getNumElements() minus one. TableData passes createValueArray() arrays to
 * cursors that fill one row each.
 */
package com.telrator.data;

import com.telrator.common.repository.Path;

import java.util.List;

/**
 * A data type made of named elements: a table (4097), a tree (4098) or a procedure (4099).
 */
public interface RecordDataType extends DataType, Iterable<RecordElement>
{
  boolean isCaseSensitive();
  void setCaseSensitive(boolean caseSensitive);
  /**
   * Bounds every index-based accessor below; RecordData.getValues makes a null value from
   * getElementType(i) only below this count, and a NULL-type value past it.
   */
  int getNumElements();
  void setNumElements(int num);
  RecordElement getElement(int num);
  RecordElement getElement(String name);
  RecordElement getElement(String name, boolean caseSensitive);
  RecordElement[] getElements();
  RecordElement[] getPathElements(Path path);
  int getElementIndex(String elementName);
  String getElementName(int num);
  void setElementName(int num, String name);
  DataType getElementType(int num);
  void setElementType(int num, DataType type);
  int getElementDirection(int num);
  void setElementDirection(int num, int direction);
  int getElementId(int num);
  void setElementId(int num, int id);
  byte isElementNullable(int num);
  void setElementNullable(int num, byte nullable);
  int getElementCategory(int num);
  void setElementCategory(int num, int category);
  String getElementNamespace(int num);
  void setElementNamespace(int num, String namespace);
  Value getFixedValue(int num);
  void setFixedValue(int num, Value value);
  Value getDefaultValue(int num);
  void setDefaultValue(int num, Value value);
  int getMinOccurs(int num);
  void setMinOccurs(int num, int minOccurs);
  int getMaxOccurs(int num);
  void setMaxOccurs(int num, int maxOccurs);
  int[] getPrimaryKey();
  void addElement(RecordElement element);
  RecordElement addElement(String name, DataType type, int id);
  RecordElement addElement(String name, DataType type, byte nullable);
  RecordElement addElement(String name, String qualifiedName, DataType type, byte nullable);
  RecordElement addElement(String name, String qualifiedName, DataType type, byte nullable, int category, int minOccurs, int maxOccurs);
  void deleteElement(RecordElement element);
  void deleteElement(int index);
  /** The paths of all leaf elements, nested records flattened. */
  @SuppressWarnings("rawtypes")
  List getAllChildPaths();
  /** The input parameters of a procedure type, else null. */
  RecordDataType getInputType();
  /** The output parameters of a procedure type, else null. */
  RecordDataType getOutputType();
  /**
   * TableData.createValueArray returns this directly and TableCursor.next fills it with one row,
   * so its length and order follow the elements.
   */
  Value[] createValueArray();
}
