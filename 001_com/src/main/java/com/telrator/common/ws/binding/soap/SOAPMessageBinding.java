/*
 * Carries the per-message settings of a SOAP operation's input or output: its parameter style, an
 * optional wrapper and a policy name.
 */
package com.telrator.common.ws.binding.soap;

import com.telrator.common.ws.binding.WSBindingObject;
import com.telrator.common.ws.binding.WSParameterStyle;

/**
 * The input or output message of a SOAP operation: its parameter style, its wrapper when wrapped,
 * and its policy.
 */
public class SOAPMessageBinding extends WSBindingObject {

  private WSParameterStyle parameterStyle;
  private SOAPWrapper wrapper;
  /**
   * SOAPPortBinding reads this in getDependentPolicyNames and rewrites it in replacePolicyName,
   * along with the operation's and the port's policy names.
   */
  private String policyName;

  /**
   * No-argument constructor for JAXB unmarshalling.
   */
  protected SOAPMessageBinding() {
  }

  public SOAPMessageBinding(SOAPOperationBinding operationBinding) {
    super(operationBinding);
  }

  public WSParameterStyle getParameterStyle() {
    return parameterStyle;
  }

  public void setParameterStyle(WSParameterStyle parameterStyle) {
    this.parameterStyle = parameterStyle;
  }

  public SOAPWrapper getWrapper() {
    return wrapper;
  }

  public void setWrapper(SOAPWrapper wrapper) {
    adopt(wrapper);
    this.wrapper = wrapper;
  }

  public String getPolicyName() {
    return policyName;
  }

  public void setPolicyName(String policyName) {
    this.policyName = policyName;
  }
}
