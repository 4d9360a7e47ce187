/*
 * Models the updateLoginModuleList request as an XmlMonoid holding a repeated id text element,
 * which setIds writes one string at a time and getIds reads back.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

import java.util.ArrayList;
import java.util.List;

public class UpdateLoginModuleListRequest extends XmlMonoid {

   public static final MetaObject meta = new MetaObject(UpdateLoginModuleListRequest.class, "http://www.telrator.com/services/system/util/security");
   @Override
   public MetaObject getMetaObject() { return meta; }

   public UpdateLoginModuleListRequest() {
      super();
      setElementName("updateLoginModuleList");
   }

   private final static Element id = new Element(UpdateLoginModuleListRequest.meta, TextElement.meta, "id");
   public List<String> getIds() {
      // A fresh list is built, so editing the returned list leaves the message untouched.
      List ids = new ArrayList<>();
      for (XmlMonoid xm : id.getValueList(this))
         ids.add(xm.getTextValue());
      return ids;
   }
   public UpdateLoginModuleListRequest setIds(List<String> ids) {
      // A null list throws NullPointerException here, and an empty list changes nothing.
      for (String _id : ids)
         id.add(this).setTextValue(_id);
      return this;
   }

}
