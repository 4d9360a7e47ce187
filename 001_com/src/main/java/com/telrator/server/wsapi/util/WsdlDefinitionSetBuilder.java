/*
 * Contract for the WSDL builders that WsdlDefinitionSetBuilderFactory creates; it mixes in the
 * WSAPI, WSDL and WSDL SOAP constant interfaces so implementations can use those constants
 * unqualified.
 */
package com.telrator.server.wsapi.util;

import com.telrator.server.repository.WsDefinitions;
import com.telrator.server.wsapi.WsapiConstants;
import com.telrator.xml.XmlException;
import com.telrator.xml.wsdl.WsdlConstants;
import com.telrator.xml.wsdl.WsdlSoapConstants;

import java.util.HashSet;
import java.util.Set;

public interface WsdlDefinitionSetBuilder
		extends WsapiConstants, WsdlConstants, WsdlSoapConstants {
	/**
	 * Interface fields are implicitly public, static and final, so this single mutable set is
	 * shared by every implementation.
	 */
	public static Set<String> sql2xml = new HashSet<String>();

	void buildDefinitionSet() throws XmlException;

	String buildDefinitionSet(boolean writeAsText);

	String buildWsdl(String soapAddress, String SOAPAction)
			throws XmlException;

	String buildWsdl(String u, String p, boolean addAllEntities)
			throws XmlException;
	
	void setMdDefinition(WsDefinitions mdDefinition);	

}
