package com.telrator.cdms.datasource.navigational;

/**
 * One item of the select list handed to a Salesforce fetch: the name of the projected field.
 */
public class Projection {
  private final String fieldName;

  public Projection(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getFieldName() {
    return fieldName;
  }
}
