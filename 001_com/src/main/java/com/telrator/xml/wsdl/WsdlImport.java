package com.telrator.xml.wsdl;

/**
 * An import of another WSDL document, and that document once it is read.
 */
public class WsdlImport {

  private final String namespace;
  private final String location;
  private final WsdlDefinitions definitions;

  public WsdlImport(String namespace, String location, WsdlDefinitions definitions) {
    this.namespace = namespace;
    this.location = location;
    this.definitions = definitions;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getLocation() {
    return location;
  }

  public WsdlDefinitions getDefinitions() {
    return definitions;
  }
}
