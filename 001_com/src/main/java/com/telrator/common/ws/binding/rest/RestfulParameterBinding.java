package com.telrator.common.ws.binding.rest;

import com.telrator.common.ws.binding.WSParameterDirection;

/**
 * How one parameter is carried in a REST message: its direction, whether it comes in the entity or
 * the query string (and under which query name), whether it may be null, whether it holds XML,
 * and its cursor binding when it is a cursor.
 */
public class RestfulParameterBinding extends RestfulDataBinding {

  private WSParameterDirection direction;
  private RestfulBindingLocation bindingLocation;
  private String queryName;
  private boolean nullable;
  private boolean xml;
  private RestfulCursorBinding cursorBinding;

  protected RestfulParameterBinding() {
  }

  public RestfulParameterBinding(RestfulOperationBinding operationBinding) {
    super(operationBinding);
  }

  public WSParameterDirection getDirection() {
    return direction;
  }

  public void setDirection(WSParameterDirection direction) {
    this.direction = direction;
  }

  public RestfulBindingLocation getBindingLocation() {
    return bindingLocation;
  }

  public void setBindingLocation(RestfulBindingLocation bindingLocation) {
    this.bindingLocation = bindingLocation;
  }

  public String getQueryName() {
    return queryName;
  }

  public void setQueryName(String queryName) {
    this.queryName = queryName;
  }

  public boolean isNULLable() {
    return nullable;
  }

  public void setNULLable(boolean nullable) {
    this.nullable = nullable;
  }

  public boolean isXML() {
    return xml;
  }

  public void setXML(boolean xml) {
    this.xml = xml;
  }

  public RestfulCursorBinding getCursorBinding() {
    return cursorBinding;
  }

  public void setCursorBinding(RestfulCursorBinding cursorBinding) {
    adopt(cursorBinding);
    this.cursorBinding = cursorBinding;
  }
}
