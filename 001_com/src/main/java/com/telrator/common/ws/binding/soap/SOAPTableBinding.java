package com.telrator.common.ws.binding.soap;

import com.telrator.common.ws.binding.WSTableBinding;

/**
 * A SOAP operation bound to a table: it takes no input and returns the table's rows.
 */
public class SOAPTableBinding extends SOAPOperationBinding implements WSTableBinding {

  protected SOAPTableBinding() {
  }

  public SOAPTableBinding(SOAPPortBinding portBinding) {
    super(portBinding);
  }
}
