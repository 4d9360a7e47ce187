/*
 * Adds the JMS settings of a port to CaPortBindingProperties. These cover the destination type,
 * the reply, target and fault addresses, the message type, the acknowledge and delivery modes,
 * priority, expiry, and per-operation properties. getXsTypeName answers with the local part of
 * XS_TYPE, so the schema type name comes from that one constant.
 */
package com.telrator.client.data.admin.resource;

import java.util.List;
import javax.xml.namespace.QName;

/**
 * The JMS binding of a port.
 */
public class CaJmsPortBindingProperties extends CaPortBindingProperties {

  private String bindingPropertyDestinationType;
  private String bindingPropertyReplyAddress;
  private String bindingPropertyTargetAddress;
  private String bindingPropertyFaultAddress;
  private String bindingPropertyMessageType;
  private String bindingPropertyAckMode;
  private String bindingPropertyDelieveryMode;
  /**
   * Integer, so an unset priority reads as null rather than 0.
   */
  private Integer bindingPropertyPriority;
  /**
   * A Long wrapper that is null when no expiry is set.
   */
  private Long bindingPropertyExpiry;
  private List<CaPortOperationProperty> operations;

  public static final QName XS_TYPE = new QName("http://www.telrator.com/services/system/admin/resource", "jmsPortBindingProperties");

  /**
   * Returns "jmsPortBindingProperties" from XS_TYPE; the namespace part is not included.
   */
  @Override
  public String getXsTypeName() {
    return XS_TYPE.getLocalPart();
  }

  public String getBindingPropertyDestinationType() {
    return bindingPropertyDestinationType;
  }

  public String getBindingPropertyReplyAddress() {
    return bindingPropertyReplyAddress;
  }

  public String getBindingPropertyTargetAddress() {
    return bindingPropertyTargetAddress;
  }

  public String getBindingPropertyFaultAddress() {
    return bindingPropertyFaultAddress;
  }

  public String getBindingPropertyMessageType() {
    return bindingPropertyMessageType;
  }

  public String getBindingPropertyAckMode() {
    return bindingPropertyAckMode;
  }

  public String getBindingPropertyDelieveryMode() {
    return bindingPropertyDelieveryMode;
  }

  public Integer getBindingPropertyPriority() {
    return bindingPropertyPriority;
  }

  public Long getBindingPropertyExpiry() {
    return bindingPropertyExpiry;
  }

  public List<CaPortOperationProperty> getOperations() {
    return operations;
  }
}
