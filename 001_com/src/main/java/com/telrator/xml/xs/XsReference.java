package com.telrator.xml.xs;

import org.w3c.dom.Element;

/**
 * An import, include or redefine of a schema, and the schema it refers to once that is read.
 */
public abstract class XsReference {

  private final XsSchema schema;
  private final Element element;
  private XsSchema referenceSchema;

  protected XsReference(XsSchema schema, Element element) {
    this.schema = schema;
    this.element = element;
  }

  /** The schema that holds this reference. */
  public XsSchema getSchema() {
    return schema;
  }

  Element getElement() {
    return element;
  }

  public String getSchemaLocation() {
    return element.hasAttribute("schemaLocation") ? element.getAttribute("schemaLocation") : null;
  }

  /** Sets the location; null removes it. */
  public void setSchemaLocation(String schemaLocation) {
    if (schemaLocation == null) {
      element.removeAttribute("schemaLocation");
    } else {
      element.setAttribute("schemaLocation", schemaLocation);
    }
  }

  /** The namespace of the schema referred to. */
  public String getNamespace() {
    return schema.getTargetNamespace();
  }

  /** The schema referred to, null while it is not read. */
  public XsSchema getReferenceSchema() {
    return referenceSchema;
  }

  public void setReferenceSchema(XsSchema referenceSchema) {
    this.referenceSchema = referenceSchema;
  }
}
