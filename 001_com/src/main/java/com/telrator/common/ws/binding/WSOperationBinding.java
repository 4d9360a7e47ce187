package com.telrator.common.ws.binding;

/**
 * How one operation of a port is bound to the resource it runs; the resource name is the name of
 * the operation's link in the web service.
 */
public abstract class WSOperationBinding extends WSBindingObject {

  private String resourceName;

  protected WSOperationBinding() {
  }

  protected WSOperationBinding(WSPortBinding portBinding) {
    super(portBinding);
  }

  public String getResourceName() {
    return resourceName;
  }

  public void setResourceName(String resourceName) {
    this.resourceName = resourceName;
  }
}
