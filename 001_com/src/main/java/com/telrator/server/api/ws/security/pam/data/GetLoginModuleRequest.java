/*
 * Request for getLoginModule naming one module by its text child id, with a getter and no setter.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class GetLoginModuleRequest extends XmlMonoid {

  public static final MetaObject meta = new MetaObject(GetLoginModuleRequest.class,"http://www.telrator.com/services/system/util/security");

  /* (non-Javadoc)
   * @see com.telrator.xml.monoid.XmlMonoid#getMetaObject()
   */
  @Override
  public MetaObject getMetaObject() {
    return meta;
  }

  public GetLoginModuleRequest()
  {
    setElementName("getLoginModule");
  }

  /**
   * Declared with 1, 1, like the name element of GetLoginModuleDefaultPropertiesRequest.
   */
  private static final Element id  = new Element(meta,TextElement.meta,"id",1,1);

  public String getId()
  {
    return id.getTextValue(this);
  }

}
