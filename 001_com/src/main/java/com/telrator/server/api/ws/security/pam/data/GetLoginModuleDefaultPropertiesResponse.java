/*
 * Response for getLoginModuleDefaultProperties wrapping one nested LoginModuleProperties child.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;

public class GetLoginModuleDefaultPropertiesResponse extends XmlMonoid {

      public static final MetaObject meta = new MetaObject(GetLoginModuleDefaultPropertiesResponse.class,"http://www.telrator.com/services/system/util/security");

      /* (non-Javadoc)
       * @see com.telrator.xml.monoid.XmlMonoid#getMetaObject()
       */
      @Override
      public MetaObject getMetaObject() {
        return meta;
      }

      public GetLoginModuleDefaultPropertiesResponse()
      {
        setElementName("getLoginModuleDefaultPropertiesResponse");
      }

      private static final Element properties = new Element(meta,LoginModuleProperties.meta,"properties");

      public LoginModuleProperties getProperties()
      {
        // Calls getElementValueAdd rather than the getElementValue used in AddLoginModuleRequest,
        // and casts the result; the cast stays valid only while the properties element is declared
        // with LoginModuleProperties.meta.
        return (LoginModuleProperties)properties.getElementValueAdd(this);
      }

}
