package com.telrator.data;

import com.telrator.data.internal.XmlValue;

import java.sql.Types;

import javax.xml.namespace.QName;

/**
 * The XML type (269). It may be bound to a schema: a data type that describes its content
 * (schemaDataType), the schema text, or a type (component type 1) or element (0) of a
 * definition set named by the reference definition set and reference type.
 */
public class XmlDataType extends PrimitiveDataType
{
  private DataType schemaDataType;
  private String schemaString;
  private int componentType;
  private QName componentName;

  public XmlDataType(String name, int id)
  {
    super(name, 269, Types.SQLXML, id);
  }

  /** A copy of other under a new name and id. */
  public XmlDataType(String name, XmlDataType other, int id)
  {
    super(name, other, id);
    schemaDataType = other.schemaDataType;
    schemaString = other.schemaString;
    componentType = other.componentType;
    componentName = other.componentName;
  }

  public DataType getSchemaDataType() { return schemaDataType; }
  public void setSchemaDataType(DataType schemaDataType) { checkWritable(); this.schemaDataType = schemaDataType; }
  public String getSchemaString() { return schemaString; }
  public void setSchemaString(String schema) { checkWritable(); schemaString = schema; }
  /** 1 a schema type, 0 a schema element. */
  public int getComponentType() { return componentType; }
  public void setComponentType(int componentType) { checkWritable(); this.componentType = componentType; }

  /** The component's name; else the qualified name of the schema data type or the reference type. */
  public QName getComponentName()
  {
    if (componentName != null)
      return componentName;
    if (schemaDataType != null && schemaDataType.getName() != null)
      return schemaDataType.getQualifiedName();
    return referenceType == null ? null : new QName(namespace == null ? "" : namespace, referenceType);
  }

  public void setComponentName(QName componentName) { checkWritable(); this.componentName = componentName; }

  /** The component name as set, without the fallbacks: what a comparison sets aside and restores. */
  public QName getComponentNameForComparison()
  {
    return componentName;
  }

  public Value createValue()
  {
    return new XmlValue(this);
  }

  protected String getTypeDisplayName()
  {
    return "XML";
  }
}
