/*
 * Builds the updatePrincipalMappingResponse message as an XmlMonoid whose four setters each write
 * one text element: id, type, identifier and group. Unlike some responses in this package, these
 * setters return void, so calls cannot be chained.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class UpdatePrincipalMappingResponse extends XmlMonoid {

   /**
    * Declared before the Element fields because they read it while the class initializes, in
    * textual order.
    */
   private final static MetaObject meta = new MetaObject(UpdatePrincipalMappingResponse.class, "http://www.telrator.com/services/system/util/security");
   @Override
   public MetaObject getMetaObject() { return meta; }

   public UpdatePrincipalMappingResponse() {
      super();
      setElementName("updatePrincipalMappingResponse");
   }

   /**
    * Unlike the request's id field, this one passes no trailing numbers to Element.
    */
   private final static Element id = new Element(UpdatePrincipalMappingResponse.meta, TextElement.meta, "id");
   public void setId(String value) { id.setTextValue(this, value); }

   private final static Element type = new Element(UpdatePrincipalMappingResponse.meta, TextElement.meta, "type");
   public void setType(String value) { type.setTextValue(this, value); }

   private final static Element identifier = new Element(UpdatePrincipalMappingResponse.meta, TextElement.meta, "identifier");
   public void setIdentifier(String value) { identifier.setTextValue(this, value); }

   private final static Element group = new Element(UpdatePrincipalMappingResponse.meta, TextElement.meta, "group");
   public void setGroup(String value) { group.setTextValue(this, value); }
}
