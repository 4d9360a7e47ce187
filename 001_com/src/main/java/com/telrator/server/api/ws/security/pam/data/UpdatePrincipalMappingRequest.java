/*
 * Models the updatePrincipalMapping request as an XmlMonoid that is only read: getters read the id
 * and the type, identifier and group text elements, and no setters exist.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class UpdatePrincipalMappingRequest extends XmlMonoid {

   /**
    * Must come before the Element fields, which read it during static initialization in textual
    * order.
    */
   private final static MetaObject meta = new MetaObject(UpdatePrincipalMappingRequest.class, "http://www.telrator.com/services/system/util/security");
   @Override
   public MetaObject getMetaObject() { return meta; }

   public UpdatePrincipalMappingRequest() {
      super();
      setElementName("updatePrincipalMapping");
   }

   /**
    * The only field declared with 1, 1; type, identifier and group pass 0, 1.
    */
   private final static Element id = new Element(UpdatePrincipalMappingRequest.meta, TextElement.meta, "id", 1, 1);
   public String getId() { return id.getTextValue(this); }

   private final static Element type = new Element(UpdatePrincipalMappingRequest.meta, TextElement.meta, "type", 0, 1);
   public String getType() { return type.getTextValue(this); }

   private final static Element identifier = new Element(UpdatePrincipalMappingRequest.meta, TextElement.meta, "identifier", 0, 1);
   public String getIdentifier() { return identifier.getTextValue(this); }

   private final static Element group = new Element(UpdatePrincipalMappingRequest.meta, TextElement.meta, "group", 0, 1);
   public String getGroup() { return group.getTextValue(this); }

}
