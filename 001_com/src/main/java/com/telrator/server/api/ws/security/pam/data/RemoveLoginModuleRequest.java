/*
 * Models the request to remove a login module: an XmlMonoid named removeLoginModule with one text
 * child id, which the handler reads through getId. The id descriptor passes 1, 1 as extra Element
 * arguments, the pair every single-id request in this package uses. The class has no setter for
 * id.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class RemoveLoginModuleRequest extends XmlMonoid {

	@Override
	public MetaObject getMetaObject() {return meta;}
	/**
	 * Public, so other code can reference RemoveLoginModuleRequest.meta. The id descriptor below
	 * takes it as owner, so it must stay declared first.
	 */
	public static final MetaObject meta = new MetaObject(RemoveLoginModuleRequest.class, SecuritySchema.DEFSET_NAMESPACE);

	/*************************************************************************************************************
	 *                                          Constructors
	 *************************************************************************************************************/
	public RemoveLoginModuleRequest() {
		setElementName("removeLoginModule");
	}
	
	/*************************************************************************************************************
	 *                                         Meta Elements
	 *************************************************************************************************************/

	private static final Element id = new Element(meta, TextElement.meta, "id", 1, 1);
	
	/*************************************************************************************************************
	 *                                       	Public Methods
	 *************************************************************************************************************/
	
	public String getId() {return id.getTextValue(this);	}
}
