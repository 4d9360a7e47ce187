/*
 * Extends CaResource with the data type, charset, file location and schema locations of an XML
 * file tree, chosen by CaDerivedTypeFactory for xsi:type treeResource.
 */
package com.telrator.client.data.admin.resource;

import com.telrator.client.data.util.common.CaDataType;

/**
 * An XML file tree.
 */
public class CaTreeResource extends CaResource {

  /**
   * CaDataType has no registered kind, so the factory always builds a CaDataType here.
   */
  private CaDataType dataType;
  private String xmlCharset;
  private String xmlFilePath;
  private String xmlFileUrl;
  private String xmlNoNamespaceSchemaLocation;
  private String xmlSchemaLocation;

  public CaDataType getDataType() {
    return dataType;
  }

  public String getXmlCharset() {
    return xmlCharset;
  }

  public String getXmlFilePath() {
    return xmlFilePath;
  }

  public String getXmlFileUrl() {
    return xmlFileUrl;
  }

  public String getXmlNoNamespaceSchemaLocation() {
    return xmlNoNamespaceSchemaLocation;
  }

  public String getXmlSchemaLocation() {
    return xmlSchemaLocation;
  }
}
