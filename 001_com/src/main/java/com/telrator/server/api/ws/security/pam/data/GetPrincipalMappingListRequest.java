/*
 * Defines the request for the list of principal mappings as an XmlMonoid named
 * getPrincipalMappingList with no child elements, so the element name alone identifies the call;
 * its MetaObject is tied to SecuritySchema.DEFSET_NAMESPACE.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;

public class GetPrincipalMappingListRequest extends XmlMonoid {

	@Override
	public MetaObject getMetaObject() {return meta;}
	public static final MetaObject meta = new MetaObject(GetPrincipalMappingListRequest.class, SecuritySchema.DEFSET_NAMESPACE);
	
	/*************************************************************************************************************
	 *                                          Constructors
	 *************************************************************************************************************/
	
	public GetPrincipalMappingListRequest() {
		setElementName("getPrincipalMappingList");
	}
	
}
