/*
 * Contract for the builders that WsdlDefinitionSetBuilder4AbstractFactory creates; each
 * generateWSDL returns a String from an array of PathTypeSubtype entries, one overload also taking
 * a filter and a location.
 */
package com.telrator.server.wsapi.util;

import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.server.wsapi.WsapiConstants;
import com.telrator.xml.XmlException;
import com.telrator.xml.wsdl.CISWsdlConstants;
import com.telrator.xml.wsdl.WsdlSoapConstants;
import com.telrator.xml.xs.CISXsConstants;

import java.util.HashSet;
import java.util.Set;

public interface WsdlDefinitionSetBuilder4Abstract
		extends WsapiConstants, CISWsdlConstants, WsdlSoapConstants, CISXsConstants {
	/**
	 * Although declared without public, an interface field is implicitly public, static and final,
	 * so one mutable set is shared.
	 */
	static Set<String> sql2xml = new HashSet<String>();
	
	String generateWSDL(PathTypeSubtype[] abstrInfo) throws XmlException,IllegalArgumentException;
	String generateWSDL(PathTypeSubtype[] abstrInfo, String filter, String location) throws XmlException,IllegalArgumentException;

}
