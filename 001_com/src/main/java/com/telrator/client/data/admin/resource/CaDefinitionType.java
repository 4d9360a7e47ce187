package com.telrator.client.data.admin.resource;

/**
 * The kinds of definitions of a SQL definition set; the name is also the definition's subtype.
 */
public enum CaDefinitionType {
  TYPE_DEFINITION, CONSTANT_DEFINITION, EXCEPTION_DEFINITION;

  public String getXmlString() {
    return name();
  }
}
