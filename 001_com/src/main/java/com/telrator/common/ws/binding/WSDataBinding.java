package com.telrator.common.ws.binding;

import javax.xml.namespace.QName;

/**
 * How one value, a parameter or a cursor column, is carried in a message: its name in the
 * resource and the element it is written as.
 */
public abstract class WSDataBinding extends WSBindingObject {

  private String name;
  private QName elementName;

  protected WSDataBinding() {
  }

  protected WSDataBinding(WSBindingObject parent) {
    super(parent);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public QName getElementName() {
    return elementName;
  }

  public void setElementName(QName elementName) {
    this.elementName = elementName;
  }
}
