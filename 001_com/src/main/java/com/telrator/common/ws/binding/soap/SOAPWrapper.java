package com.telrator.common.ws.binding.soap;

import com.telrator.common.ws.binding.WSBindingObject;

import javax.xml.namespace.QName;

/**
 * The wrapper element of a wrapped SOAP message: the WSDL message and part it is, and its element
 * and element type.
 */
public class SOAPWrapper extends WSBindingObject {

  private QName messageName;
  private String partName;
  private QName elementName;
  private QName elementTypeName;

  public QName getMessageName() {
    return messageName;
  }

  public void setMessageName(QName messageName) {
    this.messageName = messageName;
  }

  public String getPartName() {
    return partName;
  }

  public void setPartName(String partName) {
    this.partName = partName;
  }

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
