package com.telrator.common.ws;

import javax.xml.namespace.QName;

/**
 * Names of WS-Policy (2004/09) used in published WSDL documents.
 */
public interface WSPolicyConstants {

  String NS_URI_POLICY = "http://schemas.xmlsoap.org/ws/2004/09/policy";

  QName QNAME_POLICY_REFERENCE = new QName(NS_URI_POLICY, "PolicyReference");
}
