package com.telrator.common.ws.binding.soap;

import com.telrator.common.ws.binding.WSProcedureBinding;

/**
 * A SOAP operation bound to a procedure: its parameters are the procedure's.
 */
public class SOAPProcedureBinding extends SOAPOperationBinding implements WSProcedureBinding {

  protected SOAPProcedureBinding() {
  }

  public SOAPProcedureBinding(SOAPPortBinding portBinding) {
    super(portBinding);
  }

  /** The header fault binding of the header parameter with the name, or null. */
  public SOAPParameterBinding getHeaderFaultParameterBinding(String name) {
    for (SOAPParameterBinding binding : getParameterBindings()) {
      if (binding.getLocation() == SOAPBindingLocation.HEADERFAULT && name != null && name.equals(binding.getName())) {
        return binding;
      }
    }
    return null;
  }
}
