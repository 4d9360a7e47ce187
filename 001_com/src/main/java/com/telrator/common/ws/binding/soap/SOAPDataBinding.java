package com.telrator.common.ws.binding.soap;

import com.telrator.common.ws.binding.WSBindingObject;
import com.telrator.common.ws.binding.WSDataBinding;

/**
 * How one value is carried in a SOAP message.
 */
public abstract class SOAPDataBinding extends WSDataBinding {

  protected SOAPDataBinding() {
  }

  protected SOAPDataBinding(WSBindingObject parent) {
    super(parent);
  }
}
