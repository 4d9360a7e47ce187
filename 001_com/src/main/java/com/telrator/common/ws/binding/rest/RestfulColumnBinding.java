package com.telrator.common.ws.binding.rest;

/**
 * How one column of a cursor row is carried in a REST message.
 */
public class RestfulColumnBinding extends RestfulDataBinding {

  protected RestfulColumnBinding() {
  }

  public RestfulColumnBinding(RestfulCursorBinding cursorBinding) {
    super(cursorBinding);
  }
}
