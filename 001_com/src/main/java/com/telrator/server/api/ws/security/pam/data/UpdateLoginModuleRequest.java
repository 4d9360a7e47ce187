/*
 * Models the updateLoginModule request as an XmlMonoid that is only read: getters pull id, group,
 * enabled, annotation and a nested LoginModuleProperties block from the message, and no setters
 * are defined.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class UpdateLoginModuleRequest extends XmlMonoid {

   private final static MetaObject meta = new MetaObject(UpdateLoginModuleRequest.class, "http://www.telrator.com/services/system/util/security");
   @Override
   public MetaObject getMetaObject() { return meta; }

   public UpdateLoginModuleRequest() {
      super();
      setElementName("updateLoginModule");
   }

   /**
    * Declared with 1, 1 where every other field here passes 0, 1. The static meta above must
    * already be initialized when this runs, since static fields are set in textual order.
    */
   private final static Element id = new Element(UpdateLoginModuleRequest.meta, TextElement.meta, "id", 1, 1);
   public String getId() { return id.getTextValue(this); }

   private final static Element group = new Element(UpdateLoginModuleRequest.meta, TextElement.meta, "group", 0, 1);
   public String getGroup() { return group.getTextValue(this); }

   private final static Element enabled = new Element(UpdateLoginModuleRequest.meta, TextElement.meta, "enabled", 0, 1);
   public Boolean isEnabled() { return enabled.getBooleanValue(this); }

   private final static Element properties = new Element(UpdateLoginModuleRequest.meta, LoginModuleProperties.meta, "properties", 0, 1);
   /**
    * The cast relies on properties being declared with LoginModuleProperties.meta as its child
    * type.
    */
   public LoginModuleProperties getProperties() { return (LoginModuleProperties) properties.getElementValue(this); }

   private final static Element annotation = new Element(UpdateLoginModuleRequest.meta, TextElement.meta, "annotation", 0, 1);
   public String getAnnotation() { return annotation.getTextValue(this); }

}
