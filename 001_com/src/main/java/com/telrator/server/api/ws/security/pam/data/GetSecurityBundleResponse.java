/*
 * Builds the reply describing one security bundle under the element getSecurityBundleResponse,
 * with seven children that all use TextElement.meta. Strings go through setTextValue, the two
 * flags through setBooleanValue and the instance count through setIntegerValue, so typed Java
 * values are stored in text-typed elements. Each setter writes one child of this instance and
 * returns void.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class GetSecurityBundleResponse extends XmlMonoid{

	@Override
	public MetaObject getMetaObject() {return meta;}
	/**
	 * Shared by all instances. It must be initialized before the Element fields, whose
	 * initializers take it as owner.
	 */
	public static final MetaObject meta = new MetaObject(GetSecurityBundleResponse.class, SecuritySchema.DEFSET_NAMESPACE);
	
	/*************************************************************************************************************
	 *                                          Constructors
	 *************************************************************************************************************/
	
	public GetSecurityBundleResponse() {
		setElementName("getSecurityBundleResponse");
	}
	
	/*************************************************************************************************************
	 *                                         Meta Elements
	 *************************************************************************************************************/
	
	private static final Element id = new Element(meta, TextElement.meta, "id");
	private static final Element projectRoot = new Element(meta, TextElement.meta, "projectRoot");
	private static final Element bundleName = new Element(meta, TextElement.meta, "bundleName");
	/**
	 * isEnabled and isUpdateable are the element names as well as the field names, so the XML
	 * children carry the is prefix too.
	 */
	private static final Element isEnabled = new Element(meta, TextElement.meta, "isEnabled");
	private static final Element isUpdateable = new Element(meta, TextElement.meta, "isUpdateable");
	/**
	 * Filled from an int by setInstanceCount. Any int, including zero or a negative number, is
	 * passed on here without a range check.
	 */
	private static final Element instanceCount = new Element(meta, TextElement.meta, "instanceCount");
	private static final Element annotation = new Element(meta, TextElement.meta, "annotation");
	
	/*************************************************************************************************************
	 *                                       	Public Methods
	 *************************************************************************************************************/
	
	public void setId(String value) { id.setTextValue(this, value); }
	public void setProjectRoot(String value) { projectRoot.setTextValue(this, value); }
	public void setBundleName(String value ) { bundleName.setTextValue(this, value); }
	public void setIsEnabled(boolean value) { isEnabled.setBooleanValue(this, value); }
	public void setIsUpdateable(boolean value ) { isUpdateable.setBooleanValue(this, value); }
	public void setInstanceCount(int value) { instanceCount.setIntegerValue(this, value); }
	public void setAnnotation(String value) { annotation.setTextValue(this, value); }
	
}
