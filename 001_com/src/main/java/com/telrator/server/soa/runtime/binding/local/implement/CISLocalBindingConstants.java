/*
 * Holds the XML element name, its namespace and QName, and the attribute names used to read and
 * write binding.cis elements.
 */
package com.telrator.server.soa.runtime.binding.local.implement;

import javax.xml.namespace.QName;

public interface CISLocalBindingConstants {

	String BINDING_CIS = "binding.cis";
	String BINDING_CIS_NAMESPACE = "http://www.telrator.com/sca/localbinding";
	/**
	 * Built from the two constants above, so this QName always matches the element that the
	 * processor writes.
	 */
	QName BINDING_CIS_QNAME = new QName(BINDING_CIS_NAMESPACE, BINDING_CIS);
	
	String NAME = "name";
	String URI = "uri";
			 
}
