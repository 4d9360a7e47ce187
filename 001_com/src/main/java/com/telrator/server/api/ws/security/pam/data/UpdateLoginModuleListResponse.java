/*
 * Models the updateLoginModuleListResponse message as an XmlMonoid with no child elements; only
 * its element name and namespace metadata are set.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;

public class UpdateLoginModuleListResponse extends XmlMonoid {

   private final static MetaObject meta = new MetaObject(UpdateLoginModuleListResponse.class, "http://www.telrator.com/services/system/util/security");
   @Override
   public MetaObject getMetaObject() { return meta; }

   public UpdateLoginModuleListResponse() {
      super();
      setElementName("updateLoginModuleListResponse");
   }
}
