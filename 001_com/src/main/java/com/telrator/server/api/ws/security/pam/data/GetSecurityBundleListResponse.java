/*
 * Carries the reply that lists security bundle ids, as repeated text children named id under the
 * element getSecurityBundleListResponse. Writers call setIds or addId; each calls id.add(this) and
 * sets the text on the returned child. Readers call getIds, which walks id.getValueList(this) and
 * collects each child's text.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

import java.util.ArrayList;
import java.util.List;

public class GetSecurityBundleListResponse extends XmlMonoid{

	@Override
	public MetaObject getMetaObject() {return meta;}
	public static final MetaObject meta = new MetaObject(GetSecurityBundleListResponse.class, SecuritySchema.DEFSET_NAMESPACE);
	
	/*************************************************************************************************************
	 *                                          Constructors
	 *************************************************************************************************************/
	
	public GetSecurityBundleListResponse() {
		setElementName("getSecurityBundleListResponse");
	}
	
	/*************************************************************************************************************
	 *                                         Meta Elements
	 *************************************************************************************************************/
	
	private static final Element id = new Element(meta, TextElement.meta, "id");
	
	/*************************************************************************************************************
	 *                                       	Public Methods
	 *************************************************************************************************************/
	
	public List<String> getIds() {
		// Copies the texts into a new ArrayList, so changing the returned list does not touch the
		// message.
		List<String> ids = new ArrayList<String>();
		
		for(XmlMonoid xm : id.getValueList(this)) {
			ids.add(xm.getTextValue());
		}
		return ids;
	}
	
	public GetSecurityBundleListResponse setIds(List<String> ids) {
		// Calls add once per entry, in list order, and nothing here removes ids already present. A
		// null list throws NullPointerException in the for-each, and an empty list adds nothing.
		for(String id : ids) {
			// The loop variable id shadows the static field, so the field is named through the
			// class.
			GetSecurityBundleListResponse.id.add(this).setTextValue(id);
		}
		return this;
	}
	
	public void addId(String value) { id.add(this).setTextValue(value); }
	
}
