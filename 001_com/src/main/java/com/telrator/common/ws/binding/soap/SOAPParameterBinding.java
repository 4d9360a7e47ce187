/*
 * Records where one SOAP operation parameter goes: its direction and location (body, header, fault
 * or header fault), the WSDL message and part it maps to, a fault name, an optional MTOM content
 * type and element type, and a cursor binding for cursor parameters. All fields are plain settable
 * values that JAXB marshals through the fields themselves.
 */
package com.telrator.common.ws.binding.soap;

import com.telrator.common.ws.binding.WSParameterDirection;

import javax.xml.namespace.QName;

/**
 * How one parameter is carried in a SOAP message: its direction, where it sits (body, header or
 * fault), the WSDL message, part and fault it is, its MTOM attachment type, and its cursor binding
 * when it is a cursor.
 */
public class SOAPParameterBinding extends SOAPDataBinding {

  private WSParameterDirection direction;
  /**
   * SOAPOperationBinding.getParameterBindings compares this with the requested location using ==,
   * and SOAPProcedureBinding.getHeaderFaultParameterBinding considers only HEADERFAULT entries.
   */
  private SOAPBindingLocation location;
  private QName messageName;
  private String partName;
  private String faultName;
  /**
   * The enum's toString yields the MIME type string, so APPLICATION_OCTET_STREAM prints as
   * application/octet-stream.
   */
  private MTOMContentType mimeContentType;
  private QName mimeElementTypeName;
  private SOAPCursorBinding cursorBinding;

  /**
   * No-argument constructor for JAXB unmarshalling.
   */
  protected SOAPParameterBinding() {
  }

  public SOAPParameterBinding(SOAPOperationBinding operationBinding) {
    super(operationBinding);
  }

  public WSParameterDirection getDirection() {
    return direction;
  }

  public void setDirection(WSParameterDirection direction) {
    this.direction = direction;
  }

  public SOAPBindingLocation getLocation() {
    return location;
  }

  public void setLocation(SOAPBindingLocation location) {
    this.location = location;
  }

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

  public String getFaultName() {
    return faultName;
  }

  public void setFaultName(String faultName) {
    this.faultName = faultName;
  }

  public MTOMContentType getMimeContentType() {
    return mimeContentType;
  }

  public void setMimeContentType(MTOMContentType mimeContentType) {
    this.mimeContentType = mimeContentType;
  }

  public QName getMimeElementTypeName() {
    return mimeElementTypeName;
  }

  public void setMimeElementTypeName(QName mimeElementTypeName) {
    this.mimeElementTypeName = mimeElementTypeName;
  }

  public SOAPCursorBinding getCursorBinding() {
    return cursorBinding;
  }

  public void setCursorBinding(SOAPCursorBinding cursorBinding) {
    adopt(cursorBinding);
    this.cursorBinding = cursorBinding;
  }
}
