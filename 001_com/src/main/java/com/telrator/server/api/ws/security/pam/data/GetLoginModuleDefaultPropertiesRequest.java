/*
 * Request for getLoginModuleDefaultProperties with a single text child name, readable through
 * getName and settable through the chainable setName.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class GetLoginModuleDefaultPropertiesRequest extends XmlMonoid {

        public static final MetaObject meta = new MetaObject(GetLoginModuleDefaultPropertiesRequest.class,"http://www.telrator.com/services/system/util/security");

        /* (non-Javadoc)
         * @see com.telrator.xml.monoid.XmlMonoid#getMetaObject()
         */
        @Override
        public MetaObject getMetaObject() {
          return meta;
        }

        public GetLoginModuleDefaultPropertiesRequest()
        {
          setElementName("getLoginModuleDefaultProperties");
        }

        /**
         * Passes 1, 1, the same counts AddLoginModuleRequest uses for its name.
         */
        private static final Element name  = new Element(meta,TextElement.meta,"name",1,1);

        public String getName()
        {
          return name.getTextValue(this);
        }

        /**
         * Returns this so the request can be built in one expression.
         */
        public GetLoginModuleDefaultPropertiesRequest setName(String value)
        {
          name.setTextValue(this,value);
          return this;
        }

}
