/*
 * Returns a new JWSDL implementation for no argument, a null type or TYPE_JWSDL; any other type
 * string, compared case-sensitively, yields null.
 */
package com.telrator.server.wsapi.util;

public class WsdlDefinitionSetBuilder4AbstractFactory {
	public final static String TYPE_JWSDL = "JWSDL";

	public static WsdlDefinitionSetBuilder4Abstract newInstance() {
		return new WsdlDefinitionSetBuilder4AbstractJWSDLImpl();
	}

	public static WsdlDefinitionSetBuilder4Abstract newInstance(String type) {
		if (type == null)
			return newInstance();
		if (type.equals(TYPE_JWSDL))
			return new WsdlDefinitionSetBuilder4AbstractJWSDLImpl();

		return null;
	}
}
