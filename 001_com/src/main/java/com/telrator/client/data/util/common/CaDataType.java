package com.telrator.client.data.util.common;

import com.telrator.client.internal.CaJavaXmlCoder;

/**
 * A data type of the admin API: a SQL type or an XML type, each either given by its parts or as
 * its proprietary model.
 */
public class CaDataType extends CaJavaXmlCoder {

  /** A SQL type: its definition text (or model) with name, native type and reference. */
  public static class SqlType extends CaJavaXmlCoder {
    private String name;
    private String definition;
    private String nativeType;
    private Boolean trailingSpaces;
    private String referencePath;
    private String referenceTypeName;
    private byte[] proprietaryModel;

    public String getName() {
      return name;
    }

    public String getDefinition() {
      return definition;
    }

    public String getNativeType() {
      return nativeType;
    }

    public Boolean getTrailingSpaces() {
      return trailingSpaces;
    }

    public String getReferencePath() {
      return referencePath;
    }

    public String getReferenceTypeName() {
      return referenceTypeName;
    }

    public byte[] getProprietaryModel() {
      return proprietaryModel;
    }
  }

  /** An XML type: its element name, namespace and schema (or model), with a reference. */
  public static class XmlType extends CaJavaXmlCoder {
    private String name;
    private String namespace;
    private String schema;
    private String referencePath;
    private byte[] proprietaryModel;

    public String getName() {
      return name;
    }

    public String getNamespace() {
      return namespace;
    }

    public String getSchema() {
      return schema;
    }

    public String getReferencePath() {
      return referencePath;
    }

    public byte[] getProprietaryModel() {
      return proprietaryModel;
    }
  }

  private SqlType sqlType;
  private XmlType xmlType;

  public SqlType getSqlType() {
    return sqlType;
  }

  public XmlType getXmlType() {
    return xmlType;
  }
}
