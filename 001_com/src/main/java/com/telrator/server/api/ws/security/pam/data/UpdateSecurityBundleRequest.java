/*
 * Models the updateSecurityBundle request as an XmlMonoid read through getters: an id, two flags
 * read with getBooleanValue, and an annotation text element.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class UpdateSecurityBundleRequest extends XmlMonoid {

   private final static MetaObject meta = new MetaObject(UpdateSecurityBundleRequest.class, "http://www.telrator.com/services/system/util/security");
   @Override
   public MetaObject getMetaObject() { return meta; }

   public UpdateSecurityBundleRequest() {
      super();
      setElementName("updateSecurityBundle");
   }

   /**
    * The only field passing 1, 1; the other three pass 0, 1.
    */
   private final static Element id = new Element(UpdateSecurityBundleRequest.meta, TextElement.meta, "id", 1, 1);
   public String getId() { return id.getTextValue(this); }

   private final static Element isEnabled = new Element(UpdateSecurityBundleRequest.meta, TextElement.meta, "isEnabled", 0, 1);
   /**
    * Returns a boxed Boolean, while the matching response setter takes a primitive boolean. The
    * flag is held in a text element, and getBooleanValue reads it out as a Boolean.
    */
   public Boolean getIsEnabled() { return isEnabled.getBooleanValue(this); }

   private final static Element isUpdateable = new Element(UpdateSecurityBundleRequest.meta, TextElement.meta, "isUpdateable", 0, 1);
   public Boolean getIsUpdateable() { return isUpdateable.getBooleanValue(this); }

   private final static Element annotation = new Element(UpdateSecurityBundleRequest.meta, TextElement.meta, "annotation", 0, 1);
   public String getAnnotation() { return annotation.getTextValue(this); }

}
