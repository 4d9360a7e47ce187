/*
 * Models an XML element in the security namespace whose text content is read back as the
 * annotation value.
 */
package com.telrator.server.security.api;

import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;

public class Annotation extends XmlMonoid
{

	public static final MetaObject meta = new MetaObject(Annotation.class, "http://www.telrator.com/services/system/util/security");

	@Override
	public MetaObject getMetaObject()
	{
		return meta;
	}

	public String getValue()
	{
		return super.getTextValue();

	}
}
