package com.telrator.common.ws.binding.soap;

/**
 * How one column of a cursor row is carried in a SOAP message.
 */
public class SOAPColumnBinding extends SOAPDataBinding {

  protected SOAPColumnBinding() {
  }

  public SOAPColumnBinding(SOAPCursorBinding cursorBinding) {
    super(cursorBinding);
  }
}
