/*
 * Interface that every data type implements. It exposes the base type and subtype codes, names,
 * the schema reference an XML type points at, read-only state, kind tests and value creation.
 * DataTypeComparator and DataTypeFactory work with types through this interface and its
 * implementing classes.
 */
package com.telrator.data;

import java.util.IdentityHashMap;

import javax.xml.namespace.QName;

/**
 * A data type: its base type code (257 binary ... 272 interval day to second, 4097 table,
 * 4098 tree, 4099 procedure, 4100 array), its subtype, names and the values it creates.
 */
public interface DataType extends com.telrator.common.Sizeof
{
  int getBaseType();
  int getSubType();
  void setSubType(int subType);
  int getId();
  String getName();
  void setName(String name);
  String getNamespace();
  void setNamespace(String namespace);
  QName getQualifiedName();
  String getQualifiedNameString();
  String getExtendedName();
  void setExtendedName(String extendedName);
  String getSuperTypeName();
  void setSuperTypeName(String superType);
  String getSuperTypeNamespace();
  void setSuperTypeNamespace(String namespace);
  String getReferenceDefinitionSet();
  void setReferenceDefinitionSet(String path);
  String getReferenceType();
  void setReferenceType(String typeName);
  Value getFixedValue();
  void setFixedValue(Value value);
  boolean isReadOnly();
  /**
   * Takes no argument and has no counterpart that clears it, so marking a type read-only cannot be
   * undone through this interface.
   */
  void setReadOnly();
  boolean isSimple();
  boolean isNumeric();
  boolean isComplex();
  boolean isTable();
  boolean isArray();
  DataTypeKey getKey();
  void setKey(DataTypeKey key);
  Value createValue();
  Value createDefaultValue();
  @SuppressWarnings("rawtypes")
  int sizeof(IdentityHashMap isVisited);
}
