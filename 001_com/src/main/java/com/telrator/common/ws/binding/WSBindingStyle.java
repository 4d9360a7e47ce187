package com.telrator.common.ws.binding;

/**
 * The protocols a web service port is published with.
 */
public enum WSBindingStyle {
  WSDL11_SOAP11_HTTP, WSDL11_SOAP12_HTTP, REST_XML, REST_JSON
}
