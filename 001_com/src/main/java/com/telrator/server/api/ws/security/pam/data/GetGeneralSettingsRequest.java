/*
 * Empty request for getGeneralSettings: it defines no children, only its element name and
 * MetaObject.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;

public class GetGeneralSettingsRequest extends XmlMonoid 
{
  public static final MetaObject meta = new MetaObject(GetGeneralSettingsRequest.class,"http://www.telrator.com/services/system/util/security");

  /* (non-Javadoc)
   * @see com.telrator.xml.monoid.XmlMonoid#getMetaObject()
   */
  @Override
  public MetaObject getMetaObject() {
    return meta;
  }

  public GetGeneralSettingsRequest()
  {
    setElementName("getGeneralSettings");
  }

}
