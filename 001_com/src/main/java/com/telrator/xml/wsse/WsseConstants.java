package com.telrator.xml.wsse;

import javax.xml.namespace.QName;

public interface WsseConstants {

  /** The fault code of WS-Security for a security token that could not be authenticated. */
  QName FAULTCODE_FAILED_AUTHENTICATION = new QName(
      "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "FailedAuthentication", "wsse");
}
