package com.telrator.common.ws.binding.rest;

import com.telrator.common.ws.binding.WSProcedureBinding;

/**
 * A REST operation bound to a procedure: its parameters are the procedure's.
 */
public class RestfulProcedureBinding extends RestfulOperationBinding implements WSProcedureBinding {

  protected RestfulProcedureBinding() {
  }

  public RestfulProcedureBinding(RestfulPortBinding portBinding) {
    super(portBinding);
  }
}
