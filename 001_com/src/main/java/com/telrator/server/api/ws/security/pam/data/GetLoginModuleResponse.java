/*
 * Describes the reply to a request for one login module: an XmlMonoid whose element name is
 * getLoginModuleResponse and whose children are static Element descriptors bound to the shared
 * meta. A caller builds a reply with new GetLoginModuleResponse() and chains the setters. Each
 * setter passes its value and this instance to the matching Element, then returns this. String,
 * boolean and nested values all go through Element, and the properties child carries a whole
 * LoginModuleProperties object instead of text.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class GetLoginModuleResponse extends XmlMonoid{
	
	@Override
	public MetaObject getMetaObject() {return meta;}
	/**
	 * One MetaObject per class, shared by every instance through getMetaObject. The Element
	 * initializers below pass it as their owner, and Java runs static initializers in textual
	 * order, so it must stay declared above them.
	 */
	public static final MetaObject meta = new MetaObject(GetLoginModuleResponse.class, SecuritySchema.DEFSET_NAMESPACE);

	/*************************************************************************************************************
	 *                                          Constructors
	 *************************************************************************************************************/
	
	public GetLoginModuleResponse() {
		setElementName("getLoginModuleResponse");
	}

	/*************************************************************************************************************
	 *                                         Meta Elements
	 *************************************************************************************************************/
	
	private static final Element id = new Element(meta, TextElement.meta, "id");
	private static final Element name = new Element(meta, TextElement.meta, "name");
	private static final Element bundleName = new Element(meta, TextElement.meta, "bundleName");
	private static final Element group = new Element(meta, TextElement.meta, "group");
	/**
	 * enabled and bundleEnabled are declared with TextElement.meta, like the string children, yet
	 * their setters write them through setBooleanValue.
	 */
	private static final Element enabled = new Element(meta, TextElement.meta, "enabled");
	private static final Element bundleEnabled = new Element(meta, TextElement.meta, "bundleEnabled");
	/**
	 * Typed with LoginModuleProperties.meta, so this child holds a property list built by that
	 * class, not a text value.
	 */
	private static final Element properties = new Element(meta, LoginModuleProperties.meta, "properties");
	private static final Element annotation = new Element(meta, TextElement.meta, "annotation");
	
	/*************************************************************************************************************
	 *                                       	Public Methods
	 *************************************************************************************************************/
	
	public GetLoginModuleResponse setId(String value) { id.setTextValue(this, value); return this; }
	public GetLoginModuleResponse setName(String value) { name.setTextValue(this, value ); return this; }
	public GetLoginModuleResponse setBundleName(String value) { bundleName.setTextValue(this, value); return this;}
	public GetLoginModuleResponse setEnabled(boolean value) {enabled.setBooleanValue(this, value); return this;}
	public GetLoginModuleResponse setBundleEnabled(boolean value) { bundleEnabled.setBooleanValue(this, value);return this;}
	public GetLoginModuleResponse setProperties(LoginModuleProperties value) { properties.setElementValue(this, value);return this;}
	public GetLoginModuleResponse setAnnotation(String value) { annotation.setTextValue(this, value); return this;}
	public GetLoginModuleResponse setGroup(String value) { group.setTextValue(this, value); return this;}
}
