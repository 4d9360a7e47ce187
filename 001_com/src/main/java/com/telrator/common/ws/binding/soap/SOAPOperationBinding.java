package com.telrator.common.ws.binding.soap;

import com.telrator.common.ws.binding.WSOperationBinding;
import com.telrator.common.ws.binding.WSParameterDirection;
import com.telrator.data.RecordDataType;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;

/**
 * A SOAP operation: its SOAP action, policy, input and output messages and parameter bindings.
 */
public abstract class SOAPOperationBinding extends WSOperationBinding {

  private String soapAction;
  private String policyName;
  private SOAPMessageBinding inputBinding;
  private SOAPMessageBinding outputBinding;
  @XmlElement(name = "parameterBinding")
  private List<SOAPParameterBinding> parameterBindings = new ArrayList<SOAPParameterBinding>();

  protected SOAPOperationBinding() {
  }

  protected SOAPOperationBinding(SOAPPortBinding portBinding) {
    super(portBinding);
  }

  public List<SOAPParameterBinding> getParameterBindings() {
    return parameterBindings;
  }

  /** The binding of the parameter with the name and direction, or null. */
  public SOAPParameterBinding getParameterBinding(String name, WSParameterDirection direction) {
    for (SOAPParameterBinding binding : parameterBindings) {
      if (name != null && name.equals(binding.getName()) && direction == binding.getDirection()) {
        return binding;
      }
    }
    return null;
  }

  /** The bindings at the location with the direction, in binding order. */
  public List<SOAPParameterBinding> getParameterBindings(SOAPBindingLocation location, WSParameterDirection direction) {
    return getParameterBindings(location, null, direction);
  }

  /**
   * The bindings at the location with the direction, in binding order; with a data type, only
   * those whose parameter is an element of it.
   */
  public List<SOAPParameterBinding> getParameterBindings(SOAPBindingLocation location, RecordDataType dataType,
                                                         WSParameterDirection direction) {
    List<SOAPParameterBinding> result = new ArrayList<SOAPParameterBinding>();
    for (SOAPParameterBinding binding : parameterBindings) {
      if (binding.getLocation() == location && binding.getDirection() == direction
          && (dataType == null || dataType.getElementIndex(binding.getName()) >= 0)) {
        result.add(binding);
      }
    }
    return result;
  }

  public String getSoapAction() {
    return soapAction;
  }

  public void setSoapAction(String soapAction) {
    this.soapAction = soapAction;
  }

  public String getPolicyName() {
    return policyName;
  }

  public void setPolicyName(String policyName) {
    this.policyName = policyName;
  }

  public SOAPMessageBinding getInputBinding() {
    return inputBinding;
  }

  public void setInputBinding(SOAPMessageBinding inputBinding) {
    adopt(inputBinding);
    this.inputBinding = inputBinding;
  }

  public SOAPMessageBinding getOutputBinding() {
    return outputBinding;
  }

  public void setOutputBinding(SOAPMessageBinding outputBinding) {
    adopt(outputBinding);
    this.outputBinding = outputBinding;
  }
}
