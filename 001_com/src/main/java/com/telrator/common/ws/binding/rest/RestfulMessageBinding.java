package com.telrator.common.ws.binding.rest;

import com.telrator.common.ws.binding.WSBindingObject;
import com.telrator.common.ws.binding.WSParameterStyle;

/**
 * The input or output message of a REST operation: its parameter style and its wrapper when
 * wrapped.
 */
public class RestfulMessageBinding extends WSBindingObject {

  private WSParameterStyle parameterStyle;
  private RestfulWrapper wrapper;

  protected RestfulMessageBinding() {
  }

  public RestfulMessageBinding(RestfulOperationBinding operationBinding) {
    super(operationBinding);
  }

  public WSParameterStyle getParameterStyle() {
    return parameterStyle;
  }

  public void setParameterStyle(WSParameterStyle parameterStyle) {
    this.parameterStyle = parameterStyle;
  }

  public RestfulWrapper getWrapper() {
    return wrapper;
  }

  public void setWrapper(RestfulWrapper wrapper) {
    adopt(wrapper);
    this.wrapper = wrapper;
  }
}
