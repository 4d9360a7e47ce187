/*
 * Builds the updateSecurityBundleResponse message as an XmlMonoid with six setters, each writing
 * one child element through the static Element declared beside it. Four of them write text values,
 * and isEnabled and isUpdateable write booleans. All setters return void, so a caller sets them in
 * separate statements.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class UpdateSecurityBundleResponse extends XmlMonoid {

   /**
    * Declared first because every Element below passes it as its owner while static fields
    * initialize in textual order; a later position would hand them null.
    */
   private final static MetaObject meta = new MetaObject(UpdateSecurityBundleResponse.class, "http://www.telrator.com/services/system/util/security");
   @Override
   public MetaObject getMetaObject() { return meta; }

   public UpdateSecurityBundleResponse() {
      super();
      setElementName("updateSecurityBundleResponse");
   }

   private final static Element id = new Element(UpdateSecurityBundleResponse.meta, TextElement.meta, "id");
   public void setId(String value) { id.setTextValue(this, value); }

   private final static Element projectRoot = new Element(UpdateSecurityBundleResponse.meta, TextElement.meta, "projectRoot");
   public void setProjectRoot(String value) { projectRoot.setTextValue(this, value); }

   private final static Element bundleName = new Element(UpdateSecurityBundleResponse.meta, TextElement.meta, "bundleName");
   public void setBundleName(String value) { bundleName.setTextValue(this, value); }

   private final static Element isEnabled = new Element(UpdateSecurityBundleResponse.meta, TextElement.meta, "isEnabled");
   /**
    * Takes a primitive boolean, so this flag can never be written as null through this setter.
    */
   public void setIsEnabled(boolean value) { isEnabled.setBooleanValue(this, value); }

   private final static Element isUpdateable = new Element(UpdateSecurityBundleResponse.meta, TextElement.meta, "isUpdateable");
   public void setIsUpdateable(boolean value) { isUpdateable.setBooleanValue(this, value); }

   private final static Element annotation = new Element(UpdateSecurityBundleResponse.meta, TextElement.meta, "annotation");
   public void setAnnotation(String value) { annotation.setTextValue(this, value); }

}
