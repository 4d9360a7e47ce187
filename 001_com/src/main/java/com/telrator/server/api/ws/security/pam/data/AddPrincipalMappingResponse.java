/*
 * Data object for the addPrincipalMapping response, with one text child id written through either
 * of its two setters.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

/**
 * Use this data object to return the generated ID of a newly added principal mapping
 */
public class AddPrincipalMappingResponse extends XmlMonoid
{

  public static final MetaObject meta = new MetaObject(AddPrincipalMappingResponse.class, "http://www.telrator.com/services/system/util/security");

  @Override
  public MetaObject getMetaObject()
  {
    return meta;
  }

  public AddPrincipalMappingResponse()
  {
    setElementName("addPrincipalMappingResponse");
  }

  private static Element id = new Element(meta, TextElement.meta, "id");

  /**
   * Writes the id element but returns nothing, so it cannot be chained.
   */
  public void setId(String value)
  {
    id.setTextValue(this, value);
  }

  /**
   * Despite its name, this writes the same id element as setId; it differs only by returning this.
   */
  public AddPrincipalMappingResponse setValue(String value)
  {
    id.setTextValue(this, value);
    return this;
  }

}
