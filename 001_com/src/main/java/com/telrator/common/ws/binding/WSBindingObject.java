package com.telrator.common.ws.binding;

import javax.xml.bind.annotation.XmlTransient;

/**
 * The base of every object of a web service binding model. Each object knows the object it
 * belongs to; WSBindingModel.unmarshal restores these links.
 */
@XmlTransient
public abstract class WSBindingObject {

  @XmlTransient
  protected WSBindingObject parent;

  protected WSBindingObject() {
  }

  protected WSBindingObject(WSBindingObject parent) {
    this.parent = parent;
  }

  public WSBindingObject getParent() {
    return parent;
  }

  void setParent(WSBindingObject parent) {
    this.parent = parent;
  }

  /** Makes this object the parent of child, which may be null. */
  protected void adopt(WSBindingObject child) {
    if (child != null) {
      child.parent = this;
    }
  }
}
