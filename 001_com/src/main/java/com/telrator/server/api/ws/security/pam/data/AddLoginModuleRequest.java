/*
 * Parses the addLoginModule request. Five static Element descriptors, each bound to this class's
 * MetaObject, define the child elements. The getters read those children from the current instance
 * through its descriptor. Only getters appear here, so values come from reading XML rather than
 * being set in code.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class AddLoginModuleRequest extends XmlMonoid
{
  public static final MetaObject meta = new MetaObject(AddLoginModuleRequest.class, "http://www.telrator.com/services/system/util/security");

  @Override
  public MetaObject getMetaObject()
  {
    return meta;
  }

  public AddLoginModuleRequest()
  {
    setElementName("addLoginModule");
  }

  /**
   * name passes 1, 1 to the Element constructor while the other four children pass 0, 1.
   */
  private static Element name = new Element(meta, TextElement.meta, "name", 1, 1);
  private static Element group = new Element(meta, TextElement.meta, "group", 0, 1);
  private static Element enabled = new Element(meta, TextElement.meta, "enabled", 0, 1);
  /**
   * Unlike its text siblings, properties holds a nested LoginModuleProperties object, which is why
   * its getter casts the element value.
   */
  private static Element properties = new Element(meta, LoginModuleProperties.meta, "properties", 0, 1);
  private static Element annotation = new Element(meta, TextElement.meta, "annotation", 0, 1);

  public String getName()
  {
    return name.getTextValue(this);
  }

  public String getGroup()
  {
    return group.getTextValue(this);
  }

  /**
   * enabled is text on the wire and is converted by getBooleanValue.
   */
  public Boolean getEnabled()
  {
    return enabled.getBooleanValue(this);
  }

  public LoginModuleProperties getProperties()
  {
    return (LoginModuleProperties) properties.getElementValue(this);
  }

  public String getAnnotation()
  {
    return annotation.getTextValue(this);
  }

}
