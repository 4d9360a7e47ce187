/*
 * Request for getAvailableLoginModuleNames that has no child elements, so its element name and
 * MetaObject are all that identify it.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;

public class GetAvailableLoginModuleNamesRequest extends XmlMonoid {

      public static final MetaObject meta = new MetaObject(GetAvailableLoginModuleNamesRequest.class,"http://www.telrator.com/services/system/util/security");

      /* (non-Javadoc)
       * @see com.telrator.xml.monoid.XmlMonoid#getMetaObject()
       */
      @Override
      public MetaObject getMetaObject() {
        return meta;
      }

      public GetAvailableLoginModuleNamesRequest()
      {
        setElementName("getAvailableLoginModuleNames");
      }

}
