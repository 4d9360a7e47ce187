/*
 * Holds the reply describing one principal mapping: four text children, id, type, identifier and
 * group, under the element getPrincipalMappingResponse. Each setter hands its string and this
 * instance to the matching Element. The setters return void, so unlike those in
 * GetLoginModuleResponse the calls cannot be chained.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class GetPrincipalMappingResponse extends XmlMonoid {

	@Override
	public MetaObject getMetaObject() {return meta;}
	/**
	 * Built before the Element fields below because their initializers read it, and Java runs
	 * static initializers in textual order.
	 */
	public static final MetaObject meta = new MetaObject(GetPrincipalMappingResponse.class, SecuritySchema.DEFSET_NAMESPACE);
	
	/*************************************************************************************************************
	 *                                          Constructors
	 *************************************************************************************************************/
	
	public GetPrincipalMappingResponse() {
		setElementName("getPrincipalMappingResponse");
	}

	/*************************************************************************************************************
	 *                                         Meta Elements
	 *************************************************************************************************************/
	
	private static Element id = new Element(meta, TextElement.meta, "id");
	private static Element type = new Element(meta, TextElement.meta, "type");
	private static Element identifier = new Element(meta, TextElement.meta, "identifier");
	private static Element group = new Element(meta, TextElement.meta, "group");
	
	/*************************************************************************************************************
	 *                                       	Public Methods
	 *************************************************************************************************************/
	
	public void setId(String value) { id.setTextValue(this, value);}
	/**
	 * setType takes any String; no set of allowed type values is checked in this class.
	 */
	public void setType(String value) {type.setTextValue(this, value);}
	public void setIdentifier(String value) { identifier.setTextValue(this, value);}
	/**
	 * group is written as plain text, like the other three children.
	 */
	public void setGroup(String value) { group.setTextValue(this, value);}
	
}
