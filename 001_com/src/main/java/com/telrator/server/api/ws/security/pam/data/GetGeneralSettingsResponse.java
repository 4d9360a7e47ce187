package com.telrator.server.api.ws.security.pam.data;

import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

/**
 * Response carrying five boolean settings, each stored as a text child through setBooleanValue.
 * Every setter returns this, so a service can chain all five before the response is written. No
 * getters are defined, so this object is only filled and serialized.
 */
public class GetGeneralSettingsResponse extends XmlMonoid {

  public static final MetaObject meta = new MetaObject(GetGeneralSettingsResponse.class,"http://www.telrator.com/services/system/util/security"); 

 @Override
  public MetaObject getMetaObject() {
    return meta;
  }

 public GetGeneralSettingsResponse()
 {
   setElementName("getGeneralSettingsResponse");
 }

 /**
  * The XML element name is the string "enablePAM", not the Java field name, so renaming the field
  * does not change the output.
  */
 private static final Element enablePam = new Element(meta,TextElement.meta,"enablePAM");
 private static final Element mayDisallowUser = new Element(meta,TextElement.meta,"mayDisallowUser");
 private static final Element logAuthFailures = new Element(meta,TextElement.meta,"logAuthFailures");
 private static final Element logPerformance = new Element(meta,TextElement.meta,"logPerformance");
 private static final Element assignModuleGroups = new Element(meta,TextElement.meta,"assignModuleGroups");    
 
    /**
     * Each setter writes its flag as text on this instance; the five setters are independent, and
     * unset flags are simply not filled by this class.
     */
    public GetGeneralSettingsResponse setEnablePam(boolean y)
    {
      enablePam.setBooleanValue(this, y);
      return this;
    }
    
    public GetGeneralSettingsResponse setmayDisallowUser(boolean y)
    {
      mayDisallowUser.setBooleanValue(this,y);
      return this;
    }

    public GetGeneralSettingsResponse setlogAuthFailures(boolean y)
    {
      logAuthFailures.setBooleanValue(this,y);
      return this;
    }
    
    public GetGeneralSettingsResponse setlogPerformance(boolean y)
    {
      logPerformance.setBooleanValue(this,y);
      return this;
    }        
 
    public GetGeneralSettingsResponse setassignModuleGroups(boolean y)
    {
      assignModuleGroups.setBooleanValue(this,y);
      return this;
    }
 
}
