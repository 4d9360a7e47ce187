package com.telrator.client.internal;

/**
 * A value of an enumeration of the admin API schema, kept as the token the XML carries.
 */
public final class CaToken {

  private final String xmlString;

  public CaToken(String xmlString) {
    this.xmlString = xmlString;
  }

  public String getXmlString() {
    return xmlString;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CaToken && ((CaToken) o).xmlString.equals(xmlString);
  }

  @Override
  public int hashCode() {
    return xmlString.hashCode();
  }

  @Override
  public String toString() {
    return xmlString;
  }
}
