/*
 * Holds the JMS settings of one port operation, each field set by parseXml from the child element
 * of the same name and left null when that element is absent.
 */
package com.telrator.client.data.admin.resource;

import com.telrator.client.internal.CaJavaXmlCoder;

/**
 * The JMS settings of one operation of a port.
 */
public class CaPortOperationProperty extends CaJavaXmlCoder {

  private String operationName;
  private String operationSoapAction;
  private String operationStyle;
  private String operationMessageType;
  private String operationAckMode;
  /**
   * The field name is the element name the parser matches, so it must stay as spelled.
   */
  private String operationDelieveryMode;
  /**
   * The trimmed text is parsed as an integer; text that does not parse ends parseXml with an
   * XmlException.
   */
  private Integer operationPriority;
  private Long operationExpiry;
  private Long operationTimeout;

  public String getOperationName() {
    return operationName;
  }

  public String getOperationSoapAction() {
    return operationSoapAction;
  }

  public String getOperationStyle() {
    return operationStyle;
  }

  public String getOperationMessageType() {
    return operationMessageType;
  }

  public String getOperationAckMode() {
    return operationAckMode;
  }

  public String getOperationDelieveryMode() {
    return operationDelieveryMode;
  }

  public Integer getOperationPriority() {
    return operationPriority;
  }

  public Long getOperationExpiry() {
    return operationExpiry;
  }

  public Long getOperationTimeout() {
    return operationTimeout;
  }
}
