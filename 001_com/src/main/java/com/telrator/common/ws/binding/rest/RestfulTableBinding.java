package com.telrator.common.ws.binding.rest;

import com.telrator.common.ws.binding.WSTableBinding;

/**
 * A REST operation bound to a table: it takes no input and returns the table's rows.
 */
public class RestfulTableBinding extends RestfulOperationBinding implements WSTableBinding {

  protected RestfulTableBinding() {
  }

  public RestfulTableBinding(RestfulPortBinding portBinding) {
    super(portBinding);
  }
}
