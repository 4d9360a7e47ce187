package com.telrator.client.data.admin.resource;

/**
 * The types of resources in the admin API; the XML carries the name.
 */
public enum CaResourceType {
  CONTAINER, DATA_SOURCE, DEFINITION_SET, LINK, MODEL, POLICY, PROCEDURE, RELATIONSHIP, TABLE, TREE, TRIGGER;

  public String getXmlString() {
    return name();
  }
}
