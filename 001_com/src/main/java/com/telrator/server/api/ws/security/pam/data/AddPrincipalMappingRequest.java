/*
 * Request data for addPrincipalMapping: three text children, type, identifier and group, each read
 * from this instance through a static Element descriptor tied to the class's MetaObject.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class AddPrincipalMappingRequest extends XmlMonoid
{

  public static final MetaObject meta = new MetaObject(AddPrincipalMappingRequest.class, "http://www.telrator.com/services/system/util/security");

  @Override
  public MetaObject getMetaObject()
  {
    return meta;
  }

  public AddPrincipalMappingRequest()
  {
    setElementName("addPrincipalMapping");
  }

  /**
   * All three children pass 1, 1 to the Element constructor, whereas AddLoginModuleRequest passes
   * that only for name.
   */
  private static Element type = new Element(meta, TextElement.meta, "type", 1, 1);
  private static Element identifier = new Element(meta, TextElement.meta, "identifier", 1, 1);
  private static Element group = new Element(meta, TextElement.meta, "group", 1, 1);

  public String getType()
  {
    return type.getTextValue(this);
  }

  public String getIdentifier()
  {
    return identifier.getTextValue(this);
  }

  public String getGroup()
  {
    return group.getTextValue(this);
  }

}
