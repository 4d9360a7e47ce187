/*
 * Creates a new builder on each call: no argument, null or TYPE_JWSDL give the JWSDL
 * implementation, TYPE_SAX gives the SAX one, and any other string, compared case-sensitively,
 * gives null.
 */
package com.telrator.server.wsapi.util;

public class WsdlDefinitionSetBuilderFactory {
	public final static String TYPE_JWSDL = "JWSDL";
	public final static String TYPE_SAX = "SAX";

	public static WsdlDefinitionSetBuilder newInstance() {
		return new WsdlDefinitionSetBuilderJWSDLImpl();
	}

	public static WsdlDefinitionSetBuilder newInstance(String type) {
		if (type == null)
			return newInstance();
		if (type.equals(TYPE_JWSDL))
			return new WsdlDefinitionSetBuilderJWSDLImpl();
		if (type.equals(TYPE_SAX))
			return new WsdlDefinitionSetBuilderSAXImpl();
		return null;
	}
}
