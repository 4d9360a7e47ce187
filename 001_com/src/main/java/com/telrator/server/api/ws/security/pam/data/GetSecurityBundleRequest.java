/*
 * Models the request to fetch one security bundle: an XmlMonoid named getSecurityBundle with a
 * single text child id, which the handler reads through getId. The id descriptor passes 1, 1 as
 * extra Element arguments, the same pair every single-id lookup or removal request in this package
 * uses, while response ids pass none. No setter is offered, so only reading is exposed.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class GetSecurityBundleRequest extends XmlMonoid {

	@Override
	public MetaObject getMetaObject() {return meta;}
	/**
	 * Public, so other code can reference GetSecurityBundleRequest.meta. The id descriptor takes
	 * it as owner, so it must stay declared before that field.
	 */
	public static final MetaObject meta = new MetaObject(GetSecurityBundleRequest.class, SecuritySchema.DEFSET_NAMESPACE);
	
	/*************************************************************************************************************
	 *                                          Constructors
	 *************************************************************************************************************/
	
	public GetSecurityBundleRequest() {
		setElementName("getSecurityBundle");
	}
	
	/*************************************************************************************************************
	 *                                         Meta Elements
	 *************************************************************************************************************/
	
	private static final Element id = new Element(meta, TextElement.meta, "id", 1, 1);
	
	/*************************************************************************************************************
	 *                                       	Public Methods
	 *************************************************************************************************************/
	
	public String getId() { return id.getTextValue(this); }
	
}
