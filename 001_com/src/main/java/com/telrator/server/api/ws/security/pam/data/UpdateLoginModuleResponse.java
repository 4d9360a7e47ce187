/*
 * Builds the updateLoginModuleResponse message as an XmlMonoid whose setters each write one child
 * element and return this, so a reply can be filled in a single chained expression. Text fields go
 * through setTextValue and the two flags through setBooleanValue. The properties setter embeds a
 * LoginModuleProperties object as a nested element.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class UpdateLoginModuleResponse extends XmlMonoid {

   /**
    * Public, unlike most message classes here. Every Element below passes it as its owner, so it
    * must stay declared first.
    */
   public static final MetaObject meta = new MetaObject(UpdateLoginModuleResponse.class, "http://www.telrator.com/services/system/util/security");
   @Override
   public MetaObject getMetaObject() { return meta; }

   public UpdateLoginModuleResponse() {
      super();
      setElementName("updateLoginModuleResponse");
   }

   private final static Element id = new Element(UpdateLoginModuleResponse.meta, TextElement.meta, "id");
   public UpdateLoginModuleResponse setId(String value) { id.setTextValue(this, value); return this; }

   private final static Element name = new Element(UpdateLoginModuleResponse.meta, TextElement.meta, "name");
   public UpdateLoginModuleResponse setName(String value) { name.setTextValue(this, value); return this; }

   private final static Element bundleName = new Element(UpdateLoginModuleResponse.meta, TextElement.meta, "bundleName");
   public UpdateLoginModuleResponse setBundleName(String value) { bundleName.setTextValue(this, value); return this; }

   /**
    * Has no setter beside it; setGroup at the bottom of the class writes this element.
    */
   private final static Element group = new Element(UpdateLoginModuleResponse.meta, TextElement.meta, "group");

   private final static Element enabled = new Element(UpdateLoginModuleResponse.meta, TextElement.meta, "enabled");
   /**
    * Takes a primitive boolean, so this flag cannot be passed as null through this setter.
    */
   public UpdateLoginModuleResponse setEnabled(boolean value) { enabled.setBooleanValue(this, value); return this; }

   private final static Element bundleEnabled = new Element(UpdateLoginModuleResponse.meta, TextElement.meta, "bundleEnabled");
   public UpdateLoginModuleResponse setBundleEnabled(boolean value) { bundleEnabled.setBooleanValue(this, value); return this; }

   private final static Element properties = new Element(UpdateLoginModuleResponse.meta, LoginModuleProperties.meta, "properties");
   /**
    * Passes the LoginModuleProperties object to setElementValue as a nested child, matching the
    * child type given in the field above.
    */
   public UpdateLoginModuleResponse setProperties(LoginModuleProperties value) { properties.setElementValue(this, value); return this; }

   private final static Element annotation = new Element(UpdateLoginModuleResponse.meta, TextElement.meta, "annotation");
   public UpdateLoginModuleResponse setAnnotation(String value) { annotation.setTextValue(this, value); return this; }

   public UpdateLoginModuleResponse setGroup(String value) { group.setTextValue(this, value); return this; }
}
