package com.telrator.common.ws.binding.rest;

import com.telrator.common.ws.binding.WSBindingObject;
import com.telrator.common.ws.binding.WSDataBinding;

import javax.xml.namespace.QName;

/**
 * How one value is carried in a REST message, with the XML schema type it is written as.
 */
public abstract class RestfulDataBinding extends WSDataBinding {

  private QName typeName;

  protected RestfulDataBinding() {
  }

  protected RestfulDataBinding(WSBindingObject parent) {
    super(parent);
  }

  public QName getTypeName() {
    return typeName;
  }

  public void setTypeName(QName typeName) {
    this.typeName = typeName;
  }
}
