/*
 * Builds the getAvailableLoginModuleNames response as a repeated list of LoginModule children,
 * each carrying a name and a bundleEnabled flag. A service calls addLoginModule once per entry.
 * The nested LoginModule type has its own MetaObject in the same namespace and its own static
 * descriptors.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class GetAvailableLoginModuleNamesResponse extends XmlMonoid {

  public static final MetaObject meta = new MetaObject(GetAvailableLoginModuleNamesResponse.class,"http://www.telrator.com/services/system/util/security");

  /* (non-Javadoc)
   * @see com.telrator.xml.monoid.XmlMonoid#getMetaObject()
   */
  @Override
  public MetaObject getMetaObject() {
    return meta;
  }

  public GetAvailableLoginModuleNamesResponse()
  {
    setElementName("getAvailableLoginModuleNamesResponse");
  }

  /**
   * Declares loginModule as a child whose values are nested LoginModule objects rather than text.
   */
  private static final Element loginModule = new Element(meta,LoginModule.meta,"loginModule");

  public void addLoginModule(String name,boolean bundleEnabled)
  {
    // Each call adds a new child; nothing checks for an existing entry, so repeating a name yields
    // two entries in call order.
    LoginModule lm = (LoginModule)loginModule.add(this);
    lm.setName(name);
    lm.setBundleEnabled(bundleEnabled);
  }

  /**
   * Has no constructor setting an element name; its name comes from the loginModule descriptor in
   * the outer class.
   */
  public static class LoginModule extends XmlMonoid
  {
    public static final MetaObject meta = new MetaObject(LoginModule.class,"http://www.telrator.com/services/system/util/security");

    /* (non-Javadoc)
     * @see com.telrator.xml.monoid.XmlMonoid#getMetaObject()
     */
    @Override
    public MetaObject getMetaObject() {
      return meta;
    }

    private static final Element name = new Element(meta,TextElement.meta,"name");
    /**
     * bundleEnabled is a text element; setBooleanValue and getBooleanValue convert between its
     * text and a boolean.
     */
    private static final Element bundleEnabled = new Element(meta,TextElement.meta,"bundleEnabled");

    public String getName()
    {
      return name.getTextValue(this);
    }

    public Boolean getBundleEnabled()
    {
      return bundleEnabled.getBooleanValue(this);
    }

    public LoginModule setName(String value)
    {
      name.setTextValue(this,value);
      return this;
    }

    public LoginModule setBundleEnabled(boolean value)
    {
      bundleEnabled.setBooleanValue(this,value);
      return this;
    }

  }

}
