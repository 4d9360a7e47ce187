package com.telrator.xml.wsdl;

import javax.xml.namespace.QName;

/**
 * The WSDL constants together with the product's WSDL extension, which ties bindings,
 * operations and ports to the resources that serve them.
 */
public interface CISWsdlConstants extends WsdlConstants {

  QName CIS_BINDING = new QName("http://www.telrator.com/wsdlext/reference/2008", "binding", "cis");
  QName CIS_OPERATION = new QName("http://www.telrator.com/wsdlext/reference/2008", "operation", "cis");
  QName CIS_PORT = new QName("http://www.telrator.com/wsdlext/reference/2008", "port", "cis");
}
