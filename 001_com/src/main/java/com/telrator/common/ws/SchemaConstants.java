package com.telrator.common.ws;

import javax.xml.namespace.QName;

/**
 * Names of the XML Schema language.
 */
public interface SchemaConstants {

  String NS_URI_XSD = "http://www.w3.org/2001/XMLSchema";

  QName QNAME_SCHEMA = new QName(NS_URI_XSD, "schema");
}
