package com.telrator.common.ws;

import javax.wsdl.Definition;

/**
 * A WSDL document with the schemas it uses, in the schema model S (an XmlSchemaCollection or a
 * Xerces XSModel). A schema that stands inside a WSDL document has that document's location with
 * a fragment as its location; it is written back as part of the WSDL document.
 */
public class WSDLModel<S> {

  private Definition definition;
  private S schema;

  public Definition getDefinition() {
    return definition;
  }

  public void setDefinition(Definition definition) {
    this.definition = definition;
  }

  public S getSchema() {
    return schema;
  }

  public void setSchema(S schema) {
    this.schema = schema;
  }
}
