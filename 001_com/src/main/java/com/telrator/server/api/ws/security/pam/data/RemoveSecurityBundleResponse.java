/*
 * Defines the empty reply to a security bundle removal: an XmlMonoid named
 * removeSecurityBundleResponse with no children. Its meta is private, so unlike the public meta
 * fields of the request classes, it is reachable from outside only through getMetaObject.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;

public class RemoveSecurityBundleResponse extends XmlMonoid {

	@Override
	public MetaObject getMetaObject() {return meta;}
	private static final MetaObject meta = new MetaObject(RemoveSecurityBundleResponse.class, SecuritySchema.DEFSET_NAMESPACE);
	
	/*************************************************************************************************************
	 *                                          Constructors
	 *************************************************************************************************************/

	public RemoveSecurityBundleResponse() {
		setElementName("removeSecurityBundleResponse");
	}
	
}
