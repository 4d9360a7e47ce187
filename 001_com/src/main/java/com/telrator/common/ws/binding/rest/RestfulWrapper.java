/*
 * Holds the qualified name of the element that wraps a wrapped REST message and the qualified name
 * of that element's schema type; each is set on its own and stays null until set.
 */
package com.telrator.common.ws.binding.rest;

import com.telrator.common.ws.binding.WSBindingObject;

import javax.xml.namespace.QName;

/**
 * The wrapper element of a wrapped REST message and its type.
 */
public class RestfulWrapper extends WSBindingObject {

  private QName elementName;
  private QName elementTypeName;

  public QName getElementName() {
    return elementName;
  }

  public void setElementName(QName elementName) {
    this.elementName = elementName;
  }

  public QName getElementTypeName() {
    return elementTypeName;
  }

  public void setElementTypeName(QName elementTypeName) {
    this.elementTypeName = elementTypeName;
  }
}
