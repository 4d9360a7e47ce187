/*
 * Response to addLoginModule, holding a single text child id that the service sets before the
 * object is written.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class AddLoginModuleResponse extends XmlMonoid {

    public static final MetaObject meta = new MetaObject(AddLoginModuleResponse.class,"http://www.telrator.com/services/system/util/security");

    @Override
    public MetaObject getMetaObject() {
      return meta;
    }

    public AddLoginModuleResponse()
    {
      setElementName("addLoginModuleResponse");
    }

    /**
     * Declared without the count arguments that request elements pass.
     */
    private static Element id = new Element(meta, TextElement.meta, "id");

    public String getId()
    {
      return id.getTextValue(this);
    }
    
    /**
     * Returns this so a caller can set the id and chain the next call.
     */
    public AddLoginModuleResponse setId(String idValue)
    {
      id.setTextValue(this, idValue);
      return this;
    }
    
}
