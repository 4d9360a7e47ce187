/*
 * Describes one element of a record data type on its own: the same settings RecordDataType reads
 * and writes by element index, from type, id and nullability to default and fixed values,
 * occurrence bounds, direction and console hints. TreeCursor builds one for its current element
 * from the element's name and the data type of its value.
 */
package com.telrator.data;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * One element (column, field or parameter) of a record data type.
 */
public interface RecordElement
{
  String getName();
  void setName(String name);
  String getQualifiedName();
  DataType getDataType();
  void setDataType(DataType dataType);
  int getId();
  void setId(int id);
  byte isNullable();
  void setNullable(byte isNullable);
  int getCategory();
  void setCategory(int category);
  Value getDefaultValue();
  void setDefaultValue(Value value);
  Value getFixedValue();
  void setFixedValue(Value value);
  int getMinOccurs();
  void setMinOccurs(int min);
  int getMaxOccurs();
  void setMaxOccurs(int max);
  void copyFrom(RecordElement other);
  @SuppressWarnings("rawtypes")
  void copyFrom(RecordElement other, boolean deepCopy, boolean keepNames, boolean keepDetails, Map loopDetect);
  /** 1 input, 2 output, 3 both, 0 none. */
  int getDirection();
  void setDirection(int direction);
  boolean isInput();
  boolean isInputOrNone();
  boolean isOutput();
  boolean isOutputOrNone();
  String getNamespace();
  void setNamespace(String namespace);
  String getConsoleDataHint();
  void setConsoleDataHint(String dataHint);
  int getConsoleDisplayHint();
  void setConsoleDisplayHint(int displayHint);
  String getAnnotation();
  void setAnnotation(String annotation);
  String getDefaultValueExpression();
  void setDefaultValueExpression(String defaultValueExpression);
  /**
   * An IdentityHashMap matches keys by reference, not by equals, so equal but distinct objects
   * count as separate entries.
   */
  @SuppressWarnings("rawtypes")
  int sizeof(IdentityHashMap isVisited);
}
