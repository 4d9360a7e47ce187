/*
 * Response for getLoginModuleList, holding a repeated text child id. Values are appended with
 * addId or setIds and read back as a list of strings with getIds.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

import java.util.ArrayList;
import java.util.List;

public class GetLoginModuleListResponse extends XmlMonoid {

  public static final MetaObject meta = new MetaObject(GetLoginModuleListResponse.class,"http://www.telrator.com/services/system/util/security");

  /* (non-Javadoc)
   * @see com.telrator.xml.monoid.XmlMonoid#getMetaObject()
   */
  @Override
  public MetaObject getMetaObject() {
    return meta;
  }

  public GetLoginModuleListResponse()
  {
    setElementName("getLoginModuleListResponse");
  }

  private static final Element id = new Element(meta,TextElement.meta,"id");

  /**
   * Builds a new ArrayList on every call by copying each id's text in stored order, so changing
   * the returned list does not change the response.
   */
  public List<String> getIds()
  {
    List<String> ids = new ArrayList<String>();
    List<? extends XmlMonoid> xms = id.getValueList(this);
    for (XmlMonoid xm : xms)
      ids.add(xm.getTextValue());
    return ids;
  }

  /**
   * Appends each string as a new id; nothing clears earlier ids, so calling it after addId or a
   * prior setIds keeps those too, while a null list throws NullPointerException.
   */
  public GetLoginModuleListResponse setIds(List<String> ids)
  {
    for (String idVal : ids)
      id.add(this).setTextValue(idVal);
    return this;
  }

  /**
   * Appends one id without returning this, unlike setIds.
   */
  public void addId(String value)
  {
    id.add(this).setTextValue(value);
  }


}
