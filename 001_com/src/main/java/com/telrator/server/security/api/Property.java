/*
 * Models a named configuration value as an XML element in the security namespace, with the key in
 * a name attribute and the value as text content.
 */
package com.telrator.server.security.api;

import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.StringAttribute;

public class Property extends XmlMonoid
{
	private static final String	ATTR_NAME	= "name";

	public static final MetaObject meta = new MetaObject(Property.class, "http://www.telrator.com/services/system/util/security");

	static StringAttribute name = new StringAttribute(meta, ATTR_NAME);

	public Property() {}

	public Property(String name, String value)
	{
		Property.name.setStringValue(this, name);
		// The value goes into the element text, not into an attribute.
		setTextValue(value);
	}

	@Override
	public MetaObject getMetaObject()
	{
		return meta;
	}

	//---getters

	public String getName()
	{
		return name.getValue(this);
	}

}
