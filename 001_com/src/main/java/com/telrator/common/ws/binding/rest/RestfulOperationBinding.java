/*
 * Models one REST operation as the HTTP method and path template it answers, an input and an
 * output message, and one flat list of parameter bindings told apart by name and direction. Both
 * lookups scan that list in order. One returns the first binding that matches a name and a
 * direction. The other filters by direction and, optionally, by whether the name is an element of
 * a record data type.
 */
package com.telrator.common.ws.binding.rest;

import com.telrator.common.ws.binding.WSOperationBinding;
import com.telrator.common.ws.binding.WSParameterDirection;
import com.telrator.data.RecordDataType;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;

/**
 * A REST operation: the HTTP method and the path template it answers, its input and output
 * messages and its parameter bindings.
 */
public abstract class RestfulOperationBinding extends WSOperationBinding {

  private HTTPMethod httpMethod;
  private String operationPathTemplate;
  private RestfulMessageBinding inputBinding;
  private RestfulMessageBinding outputBinding;
  @XmlElement(name = "parameterBinding")
  private List<RestfulParameterBinding> parameterBindings = new ArrayList<RestfulParameterBinding>();

  /**
   * No-argument constructor for JAXB to create instances when unmarshalling.
   */
  protected RestfulOperationBinding() {
  }

  protected RestfulOperationBinding(RestfulPortBinding portBinding) {
    super(portBinding);
  }

  /**
   * Returns the live list, so adding to or removing from it changes this operation's bindings.
   */
  public List<RestfulParameterBinding> getParameterBindings() {
    return parameterBindings;
  }

  /** The binding of the parameter with the name and direction, or null. */
  public RestfulParameterBinding getParameterBinding(String name, WSParameterDirection direction) {
    for (RestfulParameterBinding binding : parameterBindings) {
      // A null name never matches; the same name may appear once per direction, and the first
      // match in list order is returned.
      if (name != null && name.equals(binding.getName()) && direction == binding.getDirection()) {
        return binding;
      }
    }
    return null;
  }

  /** The bindings with the direction whose parameter is an element of the data type, in binding order. */
  public List<RestfulParameterBinding> getParameterBindings(RecordDataType dataType, WSParameterDirection direction) {
    List<RestfulParameterBinding> result = new ArrayList<RestfulParameterBinding>();
    for (RestfulParameterBinding binding : parameterBindings) {
      // A null data type keeps every binding with the direction; otherwise a binding stays only
      // when getElementIndex gives its name an index of 0 or more, so -1 drops it.
      if (binding.getDirection() == direction
          && (dataType == null || dataType.getElementIndex(binding.getName()) >= 0)) {
        result.add(binding);
      }
    }
    return result;
  }

  public HTTPMethod getHTTPMethod() {
    return httpMethod;
  }

  public void setHTTPMethod(HTTPMethod httpMethod) {
    this.httpMethod = httpMethod;
  }

  public String getOperationPathTemplate() {
    return operationPathTemplate;
  }

  public void setOperationPathTemplate(String operationPathTemplate) {
    this.operationPathTemplate = operationPathTemplate;
  }

  public RestfulMessageBinding getInputBinding() {
    return inputBinding;
  }

  public void setInputBinding(RestfulMessageBinding inputBinding) {
    adopt(inputBinding);
    this.inputBinding = inputBinding;
  }

  public RestfulMessageBinding getOutputBinding() {
    return outputBinding;
  }

  public void setOutputBinding(RestfulMessageBinding outputBinding) {
    adopt(outputBinding);
    this.outputBinding = outputBinding;
  }
}
